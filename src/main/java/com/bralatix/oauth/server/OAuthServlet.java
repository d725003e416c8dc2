package com.bralatix.oauth.server;

import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.journal.atom.User_;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;

/**
 * OAuth provider for MCP clients. One servlet handles the whole suite,
 * dispatching to internal methods by the request's path-suffix:
 *
 * <ul>
 *   <li>{@code GET /.well-known/oauth-authorization-server} — RFC 8414 metadata.</li>
 *   <li>{@code GET /.well-known/oauth-protected-resource} — RFC 9728 metadata
 *       advertising the MCP path as the protected resource.</li>
 *   <li>{@code POST /register} — RFC 7591 Dynamic Client Registration. Open,
 *       unauthenticated registration.</li>
 *   <li>{@code GET /authorize} — Authorization-code grant with PKCE. Requires a
 *       Traction-authenticated session. If absent, 302s to
 *       {@code /traction?handler=auth&page=login&returnto=<this-request>}. A
 *       signed-in user is shown a consent page naming the client; a code is
 *       issued only when that page's form is posted back ({@code POST /authorize})
 *       with its one-time consent ticket and the user's approval. The
 *       request's cookie header is captured with each code.</li>
 *   <li>{@code POST /token} — RFC 6749 §4.1.3 + PKCE. Validates the code, issues
 *       a Bearer access token bound to the captured session cookie.</li>
 *   <li>{@code POST /admin/sweep} — expires stale codes and tokens on demand.</li>
 * </ul>
 *
 * <h2>Routing</h2>
 *
 * <p>The servlet is reachable under three URL aliases:
 *
 * <ul>
 *   <li>{@code /traction/mcp/oauth/*} — wildcard for the OAuth paths
 *       (authorize, token, register, metadata, admin sweep).</li>
 *   <li>{@code /.well-known/oauth-authorization-server/traction/mcp/oauth} —
 *       metadata.</li>
 *   <li>{@code /.well-known/oauth-protected-resource/traction/mcp} — resource
 *       metadata.</li>
 * </ul>
 *
 * All three dispatch into the same servlet instance via the request URI.
 */
public class OAuthServlet extends HttpServlet {

    private static final String PATH_METADATA_AS        = "/.well-known/oauth-authorization-server";
    private static final String PATH_METADATA_RESOURCE  = "/.well-known/oauth-protected-resource";
    private static final String PATH_REGISTER           = "/register";
    private static final String PATH_AUTHORIZE          = "/authorize";
    private static final String PATH_TOKEN              = "/token";
    private static final String PATH_ADMIN_SWEEP        = "/admin/sweep";

    /** Base path under which all OAuth URLs live (matches the wildcard servlet alias). */
    private static final String OAUTH_BASE_PATH = "/traction/mcp/oauth";
    /** Base path under which the MCP resource lives. */
    private static final String MCP_RESOURCE_PATH = "/traction/mcp";
    /** Fixed paths the bare-root .well-known aliases recognize. */
    private static final String WELLKNOWN_AS_SPEC = PATH_METADATA_AS + OAUTH_BASE_PATH;
    private static final String WELLKNOWN_RESOURCE_SPEC = PATH_METADATA_RESOURCE + MCP_RESOURCE_PATH;

    private static final String RETURN_PARAM = "oauth_return";

    private static final Gson GSON = new Gson();

    private final TokenStore store = TokenStore.getInstance();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Match on the full request URI so the bare .well-known aliases and the
        // wildcard alias are handled the same way.
        String uri = req.getRequestURI();
        if (WELLKNOWN_AS_SPEC.equals(uri)) { writeAsMetadata(req, resp); return; }
        if (WELLKNOWN_RESOURCE_SPEC.equals(uri)) { writeResourceMetadata(req, resp); return; }
        String sub = subpath(req);   // strip OAUTH_BASE_PATH; empty for the bare wildcard
        if (sub.equals(PATH_METADATA_AS)) { writeAsMetadata(req, resp); return; }
        if (sub.equals(PATH_METADATA_RESOURCE)) { writeResourceMetadata(req, resp); return; }
        if (sub.equals(PATH_AUTHORIZE)) { handleAuthorize(req, resp); return; }
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String sub = subpath(req);
        if (sub.equals(PATH_REGISTER)) { handleRegister(req, resp);   return; }
        if (sub.equals(PATH_AUTHORIZE)) { handleAuthorize(req, resp); return; }
        if (sub.equals(PATH_TOKEN))    { handleToken(req, resp);      return; }
        if (sub.equals(PATH_ADMIN_SWEEP)) { handleAdminSweep(req, resp); return; }
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Manual sweep trigger — runs {@link SdlPersistence#expireCodes()} and
     * {@link SdlPersistence#expireTokens()} synchronously. Returns 200 with a
     * small JSON body on success; 401 unless the caller is a
     * Traction-authenticated user that isn't the visitor.
     */
    private void handleAdminSweep(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        TsiServletRequest tsiReq = (req instanceof TsiServletRequest t) ? t : null;
        User_ user = null;
        if (tsiReq != null) {
            try { user = tsiReq.getUser(); }
            catch (AuthException ignore) { user = null; }
        }
        if (user == null || user.isVisitor()) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication required");
            return;
        }
        SdlPersistence.expireCodes();
        SdlPersistence.expireTokens();
        JsonObject out = new JsonObject();
        out.addProperty("status", "ok");
        out.addProperty("ran", "expire-codes,expire-tokens");
        writeJson(resp, HttpServletResponse.SC_OK, out);
    }

    // -------------------------------------------------------------------------
    // Path dispatch helper
    // -------------------------------------------------------------------------

    /**
     * Strip the OAUTH_BASE_PATH prefix from {@code req.getRequestURI()} to recover
     * the sub-path we're handling. Returns empty string when the URI exactly equals
     * the base path (the bare wildcard hit with no suffix) or when the prefix isn't
     * present at all.
     */
    private String subpath(HttpServletRequest req) {
        String uri = req.getRequestURI();
        int idx = uri.indexOf(OAUTH_BASE_PATH);
        if (idx < 0) return "";
        return uri.substring(idx + OAUTH_BASE_PATH.length());
    }

    // -------------------------------------------------------------------------
    // Metadata: RFC 8414 (Authorization Server) + RFC 9728 (Protected Resource)
    // -------------------------------------------------------------------------

    private void writeAsMetadata(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String issuer = externalBase(req) + OAUTH_BASE_PATH;
        JsonObject meta = new JsonObject();
        meta.addProperty("issuer", issuer);
        meta.addProperty("authorization_endpoint", issuer + PATH_AUTHORIZE);
        meta.addProperty("token_endpoint", issuer + PATH_TOKEN);
        meta.addProperty("registration_endpoint", issuer + PATH_REGISTER);
        meta.add("response_types_supported", stringArray("code"));
        meta.add("grant_types_supported", stringArray("authorization_code"));
        meta.add("code_challenge_methods_supported", stringArray("S256"));
        meta.add("token_endpoint_auth_methods_supported", stringArray("none"));
        meta.add("scopes_supported", stringArray("teampage"));
        writeJson(resp, HttpServletResponse.SC_OK, meta);
    }

    private void writeResourceMetadata(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String base = externalBase(req);
        JsonObject meta = new JsonObject();
        meta.addProperty("resource", base + MCP_RESOURCE_PATH);
        meta.add("authorization_servers", stringArray(base + OAUTH_BASE_PATH));
        meta.add("bearer_methods_supported", stringArray("header"));
        meta.add("scopes_supported", stringArray("teampage"));
        writeJson(resp, HttpServletResponse.SC_OK, meta);
    }

    // -------------------------------------------------------------------------
    // POST /register (RFC 7591)
    // -------------------------------------------------------------------------

    private void handleRegister(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JsonElement bodyEl;
        try {
            bodyEl = readJsonBody(req);
        } catch (Exception e) {
            writeOAuthError(resp, HttpServletResponse.SC_BAD_REQUEST,
                            "invalid_client_metadata", "Request body is not valid JSON: " + e.getMessage());
            return;
        }
        if (bodyEl == null || !bodyEl.isJsonObject()) {
            writeOAuthError(resp, HttpServletResponse.SC_BAD_REQUEST,
                            "invalid_client_metadata", "Request body must be a JSON object");
            return;
        }
        JsonObject body = bodyEl.getAsJsonObject();
        String clientName = optString(body, "client_name");
        if (clientName == null) clientName = "(unnamed MCP client)";
        List<String> redirectUris = new ArrayList<>();
        if (body.has("redirect_uris") && body.get("redirect_uris").isJsonArray()) {
            for (JsonElement el : body.getAsJsonArray("redirect_uris")) {
                if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                    redirectUris.add(el.getAsString());
                }
            }
        }
        if (redirectUris.isEmpty()) {
            writeOAuthError(resp, HttpServletResponse.SC_BAD_REQUEST,
                            "invalid_redirect_uri", "At least one redirect_uri is required");
            return;
        }

        TokenStore.ClientRecord rec = store.registerClient(clientName, redirectUris);

        JsonObject out = new JsonObject();
        out.addProperty("client_id", rec.clientId);
        out.addProperty("client_id_issued_at", rec.createdAt.getEpochSecond());
        out.addProperty("client_name", rec.clientName);
        JsonArray uris = new JsonArray();
        for (String u : rec.redirectUris) uris.add(u);
        out.add("redirect_uris", uris);
        out.add("grant_types", stringArray("authorization_code"));
        out.add("response_types", stringArray("code"));
        out.addProperty("token_endpoint_auth_method", "none");
        writeJson(resp, HttpServletResponse.SC_CREATED, out);
    }

    // -------------------------------------------------------------------------
    // GET /authorize, and POST /authorize from the consent page
    // -------------------------------------------------------------------------

    private void handleAuthorize(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String clientId            = req.getParameter("client_id");
        String redirectUri         = req.getParameter("redirect_uri");
        String responseType        = req.getParameter("response_type");
        String state               = req.getParameter("state");
        String codeChallenge       = req.getParameter("code_challenge");
        String codeChallengeMethod = req.getParameter("code_challenge_method");
        String scope               = req.getParameter("scope");

        // Pre-redirect errors: anything we can't safely redirect back to (unknown
        // client_id, mismatched redirect_uri) is reported here in plain JSON. Once
        // we have a trusted redirect_uri we route all remaining errors as standard
        // OAuth `error` redirects.
        if (isBlank(clientId) || isBlank(redirectUri)) {
            writeOAuthError(resp, HttpServletResponse.SC_BAD_REQUEST,
                            "invalid_request", "client_id and redirect_uri are required");
            return;
        }
        TokenStore.ClientRecord client = store.getClient(clientId);
        if (client == null) {
            writeOAuthError(resp, HttpServletResponse.SC_BAD_REQUEST,
                            "invalid_client", "Unknown client_id");
            return;
        }
        if (!client.redirectUris.contains(redirectUri)) {
            writeOAuthError(resp, HttpServletResponse.SC_BAD_REQUEST,
                            "invalid_request", "redirect_uri not registered for this client_id");
            return;
        }

        // After this point we have a trusted redirect_uri. All remaining errors go
        // back to the client per RFC 6749 §4.1.2.1.
        if (!"code".equals(responseType)) {
            redirectWithError(resp, redirectUri, state, "unsupported_response_type",
                              "Only response_type=code is supported");
            return;
        }
        if (isBlank(codeChallenge)) {
            redirectWithError(resp, redirectUri, state, "invalid_request",
                              "PKCE code_challenge is required");
            return;
        }
        if (!"S256".equals(codeChallengeMethod)) {
            redirectWithError(resp, redirectUri, state, "invalid_request",
                              "code_challenge_method must be S256");
            return;
        }

        // Identity check.
        TsiServletRequest tsiReq = (req instanceof TsiServletRequest t) ? t : null;
        User_ user = null;
        if (tsiReq != null) {
            try { user = tsiReq.getUser(); }
            catch (AuthException ignore) { user = null; }
        }
        if (user == null || user.isVisitor()) {
            // Bounce through the login page, passing this request (path + query)
            // as ?returnto= so the user comes back here once logged in.
            String returnTo = req.getRequestURI();
            String qs = req.getQueryString();
            if (qs != null) returnTo = returnTo + "?" + qs;
            String loginUrl = buildLoginUrl(externalBase(req), returnTo);
            resp.sendRedirect(loginUrl);
            return;
        }

        // Consent: a code is issued only when the signed-in user approves this client
        // on the consent page, whose form posts back here with a one-time ticket.
        if (!"POST".equals(req.getMethod())
                || !store.consumeConsent(req.getParameter("consent"), clientId, user.getName(), redirectUri, codeChallenge, scope)) {
            writeConsentPage(req, resp, client.clientName, user.getName(), redirectUri,
                             store.issueConsent(clientId, user.getName(), redirectUri, codeChallenge, scope));
            return;
        }
        if (!"allow".equals(req.getParameter("decision"))) {
            redirectWithError(resp, redirectUri, state, "access_denied", "The user denied the request");
            return;
        }

        // Happy path: mint code, capture session-cookie header, redirect back to
        // the client with code + state.
        String sessionCookie = collectCookieHeader(req);
        String code = store.issueCode(clientId, user.getName(), sessionCookie,
                                      redirectUri, codeChallenge, codeChallengeMethod, scope);
        StringBuilder back = new StringBuilder(redirectUri);
        back.append(redirectUri.contains("?") ? '&' : '?');
        back.append("code=").append(urlEncode(code));
        if (!isBlank(state)) back.append("&state=").append(urlEncode(state));
        resp.sendRedirect(back.toString());
    }

    /**
     * The consent page: names the client, its redirect URI and the signed-in user, and
     * posts the decision back to this authorize URL (query string included) with the
     * consent ticket. It may not be framed by another page.
     */
    private void writeConsentPage(HttpServletRequest req, HttpServletResponse resp, String clientName,
                                  String username, String redirectUri, String ticket) throws IOException {
        Escaper html = HtmlEscapers.htmlEscaper();
        String action = req.getRequestURI() + (req.getQueryString() != null ? "?" + req.getQueryString() : "");
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("text/html; charset=utf-8");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.setHeader("Cache-Control", "no-store");
        resp.setHeader("X-Frame-Options", "DENY");
        try (PrintWriter out = resp.getWriter()) {
            out.write("<!DOCTYPE html><html><head><title>Authorize " + html.escape(clientName) + "</title></head><body>"
                      + "<p><b>" + html.escape(clientName) + "</b> asks to act as <b>" + html.escape(username)
                      + "</b>. You will be sent back to " + html.escape(redirectUri) + ".</p>"
                      + "<form method=\"post\" action=\"" + html.escape(action) + "\">"
                      + "<input type=\"hidden\" name=\"consent\" value=\"" + html.escape(ticket) + "\">"
                      + "<button name=\"decision\" value=\"allow\">Allow</button> "
                      + "<button name=\"decision\" value=\"deny\">Deny</button></form></body></html>");
        }
    }

    /**
     * Build the login URL: {@code handler=auth} with {@code page=login}, and the
     * full {@code returnToAbsolutePath} (path + query string) passed URL-encoded
     * as {@code returnto=}.
     */
    private String buildLoginUrl(String base, String returnToAbsolutePath) {
        return base + "/traction?handler=auth&page=login&returnto=" + urlEncode(returnToAbsolutePath);
    }

    // -------------------------------------------------------------------------
    // POST /token
    // -------------------------------------------------------------------------

    private void handleToken(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String grantType    = req.getParameter("grant_type");
        String code         = req.getParameter("code");
        String clientId     = req.getParameter("client_id");
        String redirectUri  = req.getParameter("redirect_uri");
        String codeVerifier = req.getParameter("code_verifier");

        if (!"authorization_code".equals(grantType)) {
            writeOAuthError(resp, HttpServletResponse.SC_BAD_REQUEST,
                            "unsupported_grant_type",
                            "Only grant_type=authorization_code is supported");
            return;
        }
        if (isBlank(code) || isBlank(clientId) || isBlank(redirectUri) || isBlank(codeVerifier)) {
            writeOAuthError(resp, HttpServletResponse.SC_BAD_REQUEST,
                            "invalid_request", "code, client_id, redirect_uri, code_verifier are all required");
            return;
        }

        TokenStore.CodeRecord codeRec = store.consumeCode(code);
        if (codeRec == null) {
            writeOAuthError(resp, HttpServletResponse.SC_BAD_REQUEST,
                            "invalid_grant", "Authorization code is invalid or expired");
            return;
        }
        if (!clientId.equals(codeRec.clientId)) {
            writeOAuthError(resp, HttpServletResponse.SC_BAD_REQUEST,
                            "invalid_grant", "client_id mismatch");
            return;
        }
        if (!redirectUri.equals(codeRec.redirectUri)) {
            writeOAuthError(resp, HttpServletResponse.SC_BAD_REQUEST,
                            "invalid_grant", "redirect_uri mismatch");
            return;
        }
        if (!verifyPkce(codeVerifier, codeRec.codeChallenge)) {
            writeOAuthError(resp, HttpServletResponse.SC_BAD_REQUEST,
                            "invalid_grant", "PKCE verification failed");
            return;
        }

        Duration ttl = resolveTokenTtl();
        String access = store.issueToken(clientId, codeRec.username,
                                         codeRec.sessionCookieHeader, codeRec.scope, ttl);

        // The Bearer token carries the session cookie captured at /authorize;
        // its TTL bounds how long the token can be presented.
        JsonObject out = new JsonObject();
        out.addProperty("access_token", access);
        out.addProperty("token_type", "Bearer");
        out.addProperty("expires_in", ttl.getSeconds());
        if (!isBlank(codeRec.scope)) out.addProperty("scope", codeRec.scope);
        writeJson(resp, HttpServletResponse.SC_OK, out);
    }

    /**
     * Bearer-token lifetime, read from the {@code oauth_token_ttl_hours} server
     * setting (default 168 hours) and clamped to between one hour and one year.
     */
    private static Duration resolveTokenTtl() {
        ServerSettings settings = ServerConfiguration.getInstance().getServer().getSettings();
        long hours = SimpleProperties.loadLong(settings, "oauth_token_ttl_hours", 168L);
        if (hours < 1) hours = 1;
        if (hours > 365 * 24) hours = 365 * 24;
        return Duration.ofHours(hours);
    }

    /** RFC 7636 §4.6 — verify that base64url(sha256(verifier)) == challenge. */
    private static boolean verifyPkce(String codeVerifier, String expectedChallenge) {
        if (codeVerifier == null || expectedChallenge == null) return false;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            String computed = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
            return computed.equals(expectedChallenge);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /** Concatenate every Cookie header on the request into a single 'Cookie:' value;
     *  null when there are none. */
    private static String collectCookieHeader(HttpServletRequest req) {
        Enumeration<String> cookies = req.getHeaders("Cookie");
        if (cookies == null) return null;
        StringBuilder sb = new StringBuilder();
        while (cookies.hasMoreElements()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(cookies.nextElement());
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Reconstruct the outside-facing scheme://host(:port) base URL the caller used.
     * Uses {@code X-Forwarded-Proto}, {@code X-Forwarded-Host} and/or
     * {@code X-Forwarded-Port} when present, falling back to
     * {@code req.getScheme()} / {@code req.getServerName()} /
     * {@code req.getServerPort()}.
     *
     * <p>The ":port" suffix is omitted when it equals the scheme default (443 for
     * https, 80 for http).
     */
    private static String externalBase(HttpServletRequest req) {
        String proto = firstHeaderValue(req, "X-Forwarded-Proto");
        if (proto == null) proto = req.getScheme();

        String forwardedHost = firstHeaderValue(req, "X-Forwarded-Host");
        String host;
        int port;
        if (forwardedHost != null) {
            // X-Forwarded-Host may already include ":port" — split if so.
            int colon = forwardedHost.indexOf(':');
            if (colon >= 0) {
                host = forwardedHost.substring(0, colon);
                port = parsePortOrDefault(forwardedHost.substring(colon + 1), proto);
            } else {
                host = forwardedHost;
                String forwardedPort = firstHeaderValue(req, "X-Forwarded-Port");
                port = (forwardedPort != null) ? parsePortOrDefault(forwardedPort, proto) : defaultPort(proto);
            }
        } else {
            host = req.getServerName();
            port = req.getServerPort();
            // A Host header without a port gives the default port of the connection's scheme.
            if (port == defaultPort(req.getScheme())) port = defaultPort(proto);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(proto).append("://").append(host);
        if (port > 0 && port != defaultPort(proto)) sb.append(':').append(port);
        return sb.toString();
    }

    /** Returns the first comma-separated value of the named header, trimmed; or null if absent or empty. */
    private static String firstHeaderValue(HttpServletRequest req, String name) {
        String v = req.getHeader(name);
        if (v == null) return null;
        int comma = v.indexOf(',');
        if (comma >= 0) v = v.substring(0, comma);
        v = v.trim();
        return v.isEmpty() ? null : v;
    }

    private static int defaultPort(String proto) {
        return "https".equals(proto) ? 443 : 80;
    }

    private static int parsePortOrDefault(String s, String proto) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return defaultPort(proto); }
    }

    private void redirectWithError(HttpServletResponse resp, String redirectUri, String state,
                                   String errorCode, String description) throws IOException {
        StringBuilder b = new StringBuilder(redirectUri);
        b.append(redirectUri.contains("?") ? '&' : '?');
        b.append("error=").append(urlEncode(errorCode));
        b.append("&error_description=").append(urlEncode(description));
        if (!isBlank(state)) b.append("&state=").append(urlEncode(state));
        resp.sendRedirect(b.toString());
    }

    private void writeOAuthError(HttpServletResponse resp, int status, String errorCode, String description)
            throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", errorCode);
        o.addProperty("error_description", description);
        writeJson(resp, status, o);
    }

    private void writeJson(HttpServletResponse resp, int status, JsonObject body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json; charset=utf-8");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.setHeader("Cache-Control", "no-store");
        try (PrintWriter out = resp.getWriter()) {
            out.write(GSON.toJson(body));
        }
    }

    private JsonElement readJsonBody(HttpServletRequest req) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = req.getReader()) {
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) != -1) sb.append(buf, 0, n);
        }
        if (sb.length() == 0) return null;
        return JsonParser.parseString(sb.toString());
    }

    private static JsonArray stringArray(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    private static String optString(JsonObject obj, String key) {
        if (obj == null || !obj.has(key)) return null;
        JsonElement el = obj.get(key);
        if (el.isJsonNull() || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) return null;
        return el.getAsString();
    }

    private static boolean isBlank(String s) { return s == null || s.isEmpty(); }

    private static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
