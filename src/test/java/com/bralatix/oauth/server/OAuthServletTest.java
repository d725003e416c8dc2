/*
 * Starts the example host on a free port, signs in as alice once, and drives the OAuth endpoints
 * over HTTP: metadata discovery, client registration, the authorize and consent flow with PKCE,
 * the token exchange, token lifetime bounds and the admin sweep. Helpers build authorize URLs and
 * token forms from REDIRECT and VERIFIER, so any code obtained through code() can be redeemed with
 * VERIFIER. The server, base URL and alice's session cookie are static and set in start before any
 * test runs; stop shuts the server down and clears the token lifetime setting.
 */
package com.bralatix.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.sdk.config.ServerConfiguration;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import example.Host;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The OAuth server's endpoints, through the servlets as the example host registers them. */
class OAuthServletTest {
    /**
     * Each client registered by register() lists only this redirect URI; tests change it to
     * provoke mismatches.
     */
    private static final String REDIRECT = "http://127.0.0.1:9/callback";
    /**
     * authorize sends the S256 challenge of this verifier, so appending "x" in
     * tokenRefusesMismatches makes the PKCE check fail.
     */
    private static final String VERIFIER = "a-code-verifier-that-is-long-enough-for-pkce-0123456789";

    private static Server server;
    private static String base;
    private static String sessionCookie;
    private static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port; the trailing slash is stripped so paths that
        // begin with "/" can be appended directly.
        server = Host.start(0);
        base = server.getURI().toString().replaceAll("/$", "");
        // The login form is posted without a cookie and must answer 302; the session cookie kept
        // is the name=value part before the first ";" of Set-Cookie.
        HttpResponse<String> login = post("/traction", "handler=auth&page=login&user=alice&password=alice-secret&returnto=/", null);
        assertEquals(302, login.statusCode());
        sessionCookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        ServerConfiguration.getInstance().getServer().getSettings().remove("oauth_token_ttl_hours");
    }

    @Test
    void metadataUsesForwardedBase() throws Exception {
        // The path-insertion form of the metadata URL must yield the same JSON as the suffix form
        // checked on the next lines.
        JsonObject as = json(get("/.well-known/oauth-authorization-server/traction/mcp/oauth", null));
        assertEquals(base + "/traction/mcp/oauth/token", as.get("token_endpoint").getAsString());
        assertEquals(as, json(get("/traction/mcp/oauth/.well-known/oauth-authorization-server", null)));
        // With forwarded proto and host, the advertised URLs use https and drop the default port
        // 443 from the host.
        HttpResponse<String> resource = http.send(HttpRequest.newBuilder(URI.create(base + "/.well-known/oauth-protected-resource/traction/mcp"))
                .header("X-Forwarded-Proto", "https").header("X-Forwarded-Host", "wiki.example.org:443").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals("https://wiki.example.org/traction/mcp", json(resource).get("resource").getAsString());
        assertEquals("https://wiki.example.org/traction/mcp/oauth", json(resource).getAsJsonArray("authorization_servers").get(0).getAsString());
        // A raw socket is used because java.net.http will not let a request set its own Host
        // header; here the host comes only from Host while the scheme comes from
        // X-Forwarded-Proto.
        try (Socket proxied = new Socket("127.0.0.1", server.getURI().getPort())) {
            proxied.getOutputStream().write(("GET /.well-known/oauth-protected-resource/traction/mcp HTTP/1.1\r\nHost: wiki.example.org\r\n"
                    + "X-Forwarded-Proto: https\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String answer = new String(proxied.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer.contains("\"resource\":\"https://wiki.example.org/traction/mcp\""), answer);
        }
    }

    @Test
    void registrationRefusesBadMetadata() throws Exception {
        // Malformed JSON gets a bare 400, a JSON array gets invalid_client_metadata, and an object
        // without redirect_uris gets invalid_redirect_uri.
        assertEquals(400, post("/traction/mcp/oauth/register", "{not json", null).statusCode());
        assertEquals("invalid_client_metadata", json(post("/traction/mcp/oauth/register", "[1]", null)).get("error").getAsString());
        assertEquals("invalid_redirect_uri", json(post("/traction/mcp/oauth/register", "{\"client_name\":\"x\"}", null)).get("error").getAsString());
    }

    @Test
    void authorizeChecksClientThenRedirectsErrors() throws Exception {
        String client = register();
        // Errors found before the client and redirect URI are validated come back as a 400 JSON
        // body; once both are known, errors are sent to the redirect URI through Location.
        HttpResponse<String> unknown = get(authorize("nobody", REDIRECT, "code", "S256"), sessionCookie);
        assertEquals(400, unknown.statusCode());
        assertEquals("invalid_client", json(unknown).get("error").getAsString());
        // A redirect URI the client did not register is refused with 400 rather than redirected
        // to.
        assertEquals(400, get(authorize(client, "http://127.0.0.1:9/other", "code", "S256"), sessionCookie).statusCode());
        assertTrue(location(get(authorize(client, REDIRECT, "token", "S256"), sessionCookie)).contains("error=unsupported_response_type"));
        // The plain challenge method is refused; only S256 gets through to a consent page.
        assertTrue(location(get(authorize(client, REDIRECT, "code", "plain"), sessionCookie)).startsWith(REDIRECT + "?error=invalid_request"));
        // This path carries no code_challenge at all, and the redirected error must mention PKCE.
        String noChallenge = "/traction/mcp/oauth/authorize?response_type=code&client_id=" + client + "&redirect_uri=" + enc(REDIRECT);
        assertTrue(location(get(noChallenge, sessionCookie)).contains("PKCE"));
    }

    @Test
    void authorizeSendsVisitorToLoginPage() throws Exception {
        String path = authorize(register(), REDIRECT, "code", "S256");
        // Without a cookie the visitor is sent to the login page with the encoded authorize path
        // as returnto, and signing in as bob returns them to that same path.
        String login = location(get(path, null));
        assertEquals(base + "/traction?handler=auth&page=login&returnto=" + enc(path), login);
        HttpResponse<String> signedIn = post("/traction", "handler=auth&page=login&user=bob&password=bob-secret&returnto=" + enc(path), null);
        assertEquals(base + path, location(signedIn));
    }

    @Test
    void signedInUserIsAskedForConsentBeforeACodeIsIssued() throws Exception {
        String path = authorize(register(), REDIRECT, "code", "S256");
        HttpResponse<String> page = get(path, sessionCookie);
        assertEquals(200, page.statusCode());
        // The consent page names the client from register() and the signed-in user; posting its
        // ticket with decision=deny ends in access_denied at the redirect URI.
        assertTrue(page.body().contains("<b>test</b> asks to act as <b>alice</b>"), page.body());
        assertTrue(location(post(path, "consent=" + enc(consentTicket(page)) + "&decision=deny", sessionCookie))
                .startsWith(REDIRECT + "?error=access_denied"));
    }

    @Test
    void codeIsExchangedOnceForBearerToken() throws Exception {
        String client = register();
        String code = code(client);
        JsonObject token = json(post("/traction/mcp/oauth/token", tokenForm(code, client, REDIRECT, VERIFIER), null));
        assertEquals("Bearer", token.get("token_type").getAsString());
        // With no lifetime setting the token lasts 168 hours, 168 * 3600 = 604800 seconds, and the
        // scope echoes the one sent to authorize.
        assertEquals(168 * 3600, token.get("expires_in").getAsLong());
        assertEquals("teampage", token.get("scope").getAsString());
        // Redeeming the same code a second time gives invalid_grant, so codes are single use.
        HttpResponse<String> again = post("/traction/mcp/oauth/token", tokenForm(code, client, REDIRECT, VERIFIER), null);
        assertEquals("invalid_grant", json(again).get("error").getAsString());
    }

    @Test
    void tokenRefusesMismatches() throws Exception {
        String client = register();
        // Each check takes a fresh code so one failed exchange cannot affect the next; the second
        // line registers another client to get a differing client_id.
        assertEquals("PKCE verification failed", error(tokenForm(code(client), client, REDIRECT, VERIFIER + "x")));
        assertEquals("client_id mismatch", error(tokenForm(code(client), register(), REDIRECT, VERIFIER)));
        assertEquals("redirect_uri mismatch", error(tokenForm(code(client), client, REDIRECT + "2", VERIFIER)));
    }

    @Test
    void tokenLifetimeIsClamped() throws Exception {
        // The settings are the shared server settings, so the finally block removes the override
        // to keep other tests on the default lifetime.
        var settings = ServerConfiguration.getInstance().getServer().getSettings();
        String client = register();
        try {
            // A value of 0 hours is raised to 1 hour (3600 s) and 100000 hours is cut to 365 days,
            // 365 * 24 * 3600 = 31536000 s.
            settings.setProperty("oauth_token_ttl_hours", "0");
            assertEquals(3600, json(post("/traction/mcp/oauth/token", tokenForm(code(client), client, REDIRECT, VERIFIER), null)).get("expires_in").getAsLong());
            settings.setProperty("oauth_token_ttl_hours", "100000");
            assertEquals(365L * 24 * 3600, json(post("/traction/mcp/oauth/token", tokenForm(code(client), client, REDIRECT, VERIFIER), null)).get("expires_in").getAsLong());
        } finally {
            settings.remove("oauth_token_ttl_hours");
        }
    }

    @Test
    void sweepExpiresStaleCodesAndTokensForSignedInUsers() throws Exception {
        // Without a session cookie the sweep answers 401 and removes nothing.
        assertEquals(401, post("/traction/mcp/oauth/admin/sweep", "", null).statusCode());
        TokenStore store = TokenStore.getInstance();
        // Duration.ZERO makes this token already expired while the other lasts an hour; the code
        // record below expired one second ago, and the maps are reached directly from the same
        // package.
        String stale = store.issueToken("c", "alice", null, null, Duration.ZERO);
        String fresh = store.issueToken("c", "alice", null, null, Duration.ofHours(1));
        store.codes.put("stale-code", new TokenStore.CodeRecord("c", "alice", null, REDIRECT, "x", "S256", null, Instant.now().minusSeconds(1)));
        HttpResponse<String> sweep = post("/traction/mcp/oauth/admin/sweep", "", sessionCookie);
        assertEquals(200, sweep.statusCode());
        assertFalse(store.tokens.containsKey(stale));
        assertTrue(store.tokens.containsKey(fresh));
        assertNull(store.codes.get("stale-code"));
    }

    /**
     * Registers a client named test with REDIRECT as its only redirect URI, expects 201 and
     * returns the issued client_id.
     */
    private static String register() throws Exception {
        HttpResponse<String> resp = post("/traction/mcp/oauth/register", "{\"client_name\":\"test\",\"redirect_uris\":[\"" + REDIRECT + "\"]}", null);
        assertEquals(201, resp.statusCode());
        return json(resp).get("client_id").getAsString();
    }

    /** Signed in, authorizes {@code client} on the consent page and returns the code of the redirect, checking its state. */
    private static String code(String client) throws Exception {
        String path = authorize(client, REDIRECT, "code", "S256");
        String ticket = consentTicket(get(path, sessionCookie));
        String back = location(post(path, "consent=" + enc(ticket) + "&decision=allow", sessionCookie));
        assertTrue(back.startsWith(REDIRECT + "?code=") && back.endsWith("&state=xyz"), back);
        // For example a Location of REDIRECT + "?code=abc&state=xyz" yields abc; the state checked
        // is the fixed xyz sent by authorize.
        return back.substring((REDIRECT + "?code=").length(), back.indexOf("&state="));
    }

    private static String consentTicket(HttpResponse<String> page) {
        assertEquals(200, page.statusCode(), page.body());
        // The greedy leading .* picks the last consent input on the page; if there is none,
        // replaceFirst returns the whole body unchanged.
        return page.body().replaceFirst("(?s).*name=\"consent\" value=\"([^\"]*)\".*", "$1");
    }

    private static String authorize(String client, String redirect, String responseType, String method) throws Exception {
        // The challenge is the unpadded base64url SHA-256 of VERIFIER, the S256 transform; it is
        // sent unchanged even when method asks for plain.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(VERIFIER.getBytes(StandardCharsets.US_ASCII)));
        return "/traction/mcp/oauth/authorize?response_type=" + responseType + "&client_id=" + client + "&redirect_uri=" + enc(redirect)
                + "&state=xyz&scope=teampage&code_challenge=" + challenge + "&code_challenge_method=" + method;
    }

    private static String tokenForm(String code, String client, String redirect, String verifier) {
        // Only code and redirect are URL-encoded; client ids and VERIFIER are sent as they are,
        // and the verifier holds only letters, digits and hyphens.
        return "grant_type=authorization_code&code=" + enc(code) + "&client_id=" + client + "&redirect_uri=" + enc(redirect) + "&code_verifier=" + verifier;
    }

    private static String error(String form) throws Exception {
        HttpResponse<String> resp = post("/traction/mcp/oauth/token", form, null);
        assertEquals(400, resp.statusCode());
        // Returns error_description rather than error, since all three mismatch cases share one
        // error code.
        return json(resp).get("error_description").getAsString();
    }

    private static HttpResponse<String> get(String path, String cookie) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path));
        if (cookie != null) req.header("Cookie", cookie);
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(String path, String body, String cookie) throws Exception {
        // The content type follows the first character: "{" or "[" gives JSON (so "{not json" is
        // sent as JSON), anything else, including an empty body, gives a form.
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "application/x-www-form-urlencoded");
        if (cookie != null) req.header("Cookie", cookie);
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String location(HttpResponse<String> resp) {
        // Asserts a redirect first, showing the body if the status differs, then throws if
        // Location is absent.
        assertEquals(302, resp.statusCode(), resp.body());
        return resp.headers().firstValue("Location").orElseThrow();
    }

    private static JsonObject json(HttpResponse<String> resp) {
        // Throws if the body is not a JSON object, so error responses must be JSON too.
        return JsonParser.parseString(resp.body()).getAsJsonObject();
    }

    private static String enc(String s) {
        // Form encoding, so a space becomes "+" and ":" or "/" become percent escapes.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
