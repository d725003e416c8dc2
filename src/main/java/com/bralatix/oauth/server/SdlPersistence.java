package com.bralatix.oauth.server;

import java.time.Instant;

/**
 * Housekeeping of the {@link TokenStore}: drops the consent tickets, authorization
 * codes and Bearer tokens whose lifetime has run out.
 */
public final class SdlPersistence {

    private SdlPersistence() {}

    public static void expireCodes() {
        Instant now = Instant.now();
        TokenStore.getInstance().consents.values().removeIf(ticket -> ticket.isExpired(now));
        TokenStore.getInstance().codes.values().removeIf(code -> code.isExpired(now));
    }

    public static void expireTokens() {
        Instant now = Instant.now();
        TokenStore.getInstance().tokens.values().removeIf(token -> token.isExpired(now));
    }
}
