package com.bralatix.oauth.server;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory store behind {@link OAuthServlet}: registered clients, consent tickets,
 * authorization codes and issued Bearer tokens.
 *
 * <p>Codes are single-use and short-lived ({@link #CODE_TTL}); each is bound to
 * its client, redirect URI, PKCE challenge, user, captured session cookie and
 * scope. A consent ticket is single-use and lives as long as a code; it is bound to
 * the user who was shown the consent page and to the request they were asked about.
 * Tokens expire after the TTL given when they are issued.
 * {@link SdlPersistence} sweeps expired tickets, codes and tokens.
 */
public final class TokenStore {

    /** How long an authorization code can be exchanged (RFC 6749 §4.1.2 recommends at most 10 minutes). */
    static final Duration CODE_TTL = Duration.ofMinutes(10);

    private static final TokenStore INSTANCE = new TokenStore();

    private final SecureRandom random = new SecureRandom();
    private final Map<String, ClientRecord> clients = new ConcurrentHashMap<>();
    final Map<String, CodeRecord> consents = new ConcurrentHashMap<>();
    final Map<String, CodeRecord> codes = new ConcurrentHashMap<>();
    final Map<String, TokenRecord> tokens = new ConcurrentHashMap<>();

    private TokenStore() {}

    public static TokenStore getInstance() {
        return INSTANCE;
    }

    public ClientRecord registerClient(String clientName, List<String> redirectUris) {
        ClientRecord rec = new ClientRecord(UUID.randomUUID().toString(), clientName,
                                            List.copyOf(redirectUris), Instant.now());
        clients.put(rec.clientId, rec);
        return rec;
    }

    /** The registered client, or null when the id is unknown. */
    public ClientRecord getClient(String clientId) {
        return clients.get(clientId);
    }

    /** Records that {@code username} is asked to let the client in for this request; the ticket goes in the consent form. */
    public String issueConsent(String clientId, String username, String redirectUri, String codeChallenge, String scope) {
        String ticket = newSecret();
        consents.put(ticket, new CodeRecord(clientId, username, null, redirectUri, codeChallenge, "S256", scope,
                                            Instant.now().plus(CODE_TTL)));
        return ticket;
    }

    /** Takes the ticket out of the store: true when it is unexpired and was issued to this user for this request. */
    public boolean consumeConsent(String ticket, String clientId, String username, String redirectUri,
                                  String codeChallenge, String scope) {
        CodeRecord rec = ticket == null ? null : consents.remove(ticket);
        return rec != null && !rec.isExpired(Instant.now()) && rec.clientId.equals(clientId)
               && rec.username.equals(username) && rec.redirectUri.equals(redirectUri)
               && rec.codeChallenge.equals(codeChallenge) && Objects.equals(rec.scope, scope);
    }

    public String issueCode(String clientId, String username, String sessionCookieHeader, String redirectUri,
                            String codeChallenge, String codeChallengeMethod, String scope) {
        String code = newSecret();
        codes.put(code, new CodeRecord(clientId, username, sessionCookieHeader, redirectUri, codeChallenge,
                                       codeChallengeMethod, scope, Instant.now().plus(CODE_TTL)));
        return code;
    }

    /** Takes the code out of the store: its record, or null when it is unknown, already used or expired. */
    public CodeRecord consumeCode(String code) {
        CodeRecord rec = codes.remove(code);
        if (rec == null || rec.isExpired(Instant.now())) return null;
        return rec;
    }

    public String issueToken(String clientId, String username, String sessionCookieHeader, String scope,
                             Duration ttl) {
        String token = newSecret();
        tokens.put(token, new TokenRecord(clientId, username, sessionCookieHeader, scope, Instant.now().plus(ttl)));
        return token;
    }

    private String newSecret() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A client registered through RFC 7591 dynamic registration. */
    public static final class ClientRecord {
        public final String clientId;
        public final String clientName;
        public final List<String> redirectUris;
        public final Instant createdAt;

        ClientRecord(String clientId, String clientName, List<String> redirectUris, Instant createdAt) {
            this.clientId = clientId;
            this.clientName = clientName;
            this.redirectUris = redirectUris;
            this.createdAt = createdAt;
        }
    }

    /** An authorization code and what it was issued for. */
    public static final class CodeRecord {
        public final String clientId;
        public final String username;
        public final String sessionCookieHeader;
        public final String redirectUri;
        public final String codeChallenge;
        public final String codeChallengeMethod;
        public final String scope;
        public final Instant expiresAt;

        CodeRecord(String clientId, String username, String sessionCookieHeader, String redirectUri,
                   String codeChallenge, String codeChallengeMethod, String scope, Instant expiresAt) {
            this.clientId = clientId;
            this.username = username;
            this.sessionCookieHeader = sessionCookieHeader;
            this.redirectUri = redirectUri;
            this.codeChallenge = codeChallenge;
            this.codeChallengeMethod = codeChallengeMethod;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }

        boolean isExpired(Instant now) {
            return !now.isBefore(expiresAt);
        }
    }

    /** An issued Bearer token, bound to the session cookie captured with its code. */
    public static final class TokenRecord {
        public final String clientId;
        public final String username;
        public final String sessionCookieHeader;
        public final String scope;
        public final Instant expiresAt;

        TokenRecord(String clientId, String username, String sessionCookieHeader, String scope, Instant expiresAt) {
            this.clientId = clientId;
            this.username = username;
            this.sessionCookieHeader = sessionCookieHeader;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }

        boolean isExpired(Instant now) {
            return !now.isBefore(expiresAt);
        }
    }
}
