/*
 * Drives OpenID Connect sign-in against Microsoft over HTTP. The directory publishes a login form,
 * the test posts it with a login hint, and the reply's fields plus the nonce cookie set while the
 * form was published go back to the oidc login method for verification. Each step begins its own
 * thread-local request, so code that reads the current request or response uses the one just made.
 * Other tests cover login checks, logout detection and redirect, password manager messages, and
 * installing, reusing and removing profile pictures.
 */
package com.bralatix.azuread;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.azuread.admin.AzureADLogin;
import com.bralatix.azuread.admin.AzureADLoginManager;
import com.bralatix.azuread.admin.principal.AzureADProfilePicture;
import com.bralatix.sdk.admin.AbstractExternalServiceAuthenticator;
import com.bralatix.sdk.admin.AbstractLogin;
import com.bralatix.sdk.admin.ChangePasswordException;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginKey;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.admin.PasswordManager;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.view.ViewCompleteException;
import core.traction.Engine;
import core.traction.journal.atom.User_;
import example.AzureCommands;
import java.io.File;
import java.net.ProxySelector;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.props.ProfilePictureProperty;
import tsi.util.ThreadLocalData_;

/** Sign-in, login checks, logout, password manager and profile pictures (jobs A1-A5, A11) and their rules. */
class AzureADSignInTest extends AzureTestSupport {
    /**
     * Base of every request; the redirect and logout URIs asserted below are built from it.
     */
    private static final String HOST = "http://127.0.0.1:8080";

    /** Microsoft's answer to the directory's sign-in form for {@code loginHint}, and the nonce cookie the form set. */
    private record Answer(Map<String, String> reply, Map<String, String> nonceCookie, LoginMethod.PublishedDetails form) {}

    /** A login of the host's own users (not from Microsoft). */
    private static final class HostLogin extends AbstractLogin<HostLogin> {
        /**
         * A login that is not an AzureADLogin, used to see whether each directory's verifyLogin
         * accepts logins it did not make.
         */
        HostLogin(String name) {
            super(name, null, null, new Date(), 3600);
        }

        @Override
        public LoginKey<HostLogin> getLoginKey() {
            return null;
        }
    }

    /** Begins serving a request of the host with these parameters, cookies and session attributes. */
    private static TractionRequest request(Map<String, String> parameters, Map<String, String> cookies, Map<String, Object> session) {
        // Each parameter becomes a one-element list, the value shape TractionRequest takes.
        Map<String, List<String>> lists = new LinkedHashMap<>();
        parameters.forEach((name, value) -> lists.put(name, List.of(value)));
        TractionRequest req = new TractionRequest(HOST, lists, cookies, session);
        // Begins thread-local data as a visitor with this request and a new response; the helpers
        // later read cookies off that response.
        ThreadLocalData_.begin(User_.VISITOR, req, new TractionResponse());
        return req;
    }

    private static Answer authorize(String loginHint) throws Exception {
        request(Map.of(), Map.of(), null);
        AbstractExternalServiceAuthenticator authenticator = directory().getAuthenticator().getAuthenticator(AbstractExternalServiceAuthenticator.class);
        // Takes the first published login method; its form carries the action URL and the
        // parameters, nonce included.
        LoginMethod.PublishedDetails form = authenticator.getPublishedLoginMethods(context("visitor", false)).iterator().next();
        // Copies the cookies set on the current response while the form was published; verify
        // sends them back as request cookies.
        Map<String, String> nonceCookie = Map.copyOf(ThreadLocalData_.getRequest().getTractionResponse().getCookies());
        Map<String, String> post = new LinkedHashMap<>(form.formParameters());
        post.put("login_hint", loginHint);
        // The client uses the default proxy selector; the body of the posted form's response is
        // turned into a name-to-value map, which becomes the reply.
        HttpClient browser = HttpClient.newBuilder().proxy(ProxySelector.getDefault()).build();
        return new Answer(AzureCommands.inputs(AzureCommands.post(browser, form.formActionUrl(), post).body()), nonceCookie, form);
    }

    private static Login<?> verify(Map<String, String> reply, Map<String, String> cookies) throws UserDirectoryException {
        // Sends the reply as request parameters, with the cookies, to the oidc method, which
        // returns the login or throws UserDirectoryException.
        return directory().getLoginMethod("oidc").verifyExternalAuthenticationRedirect(request(reply, cookies, null));
    }

    private static AzureADLogin signIn(String loginHint) throws Exception {
        Answer answer = authorize(loginHint);
        return (AzureADLogin) verify(answer.reply(), answer.nonceCookie());
    }

    /** The token's claims changed by {@code edit}, signed again with the stand-in's own id_token key. */
    private static String resigned(String token, java.util.function.Consumer<JwtClaims> edit) throws Exception {
        // Reads the claims with every check and the signature check turned off, so any token can
        // be edited. It then signs them again with RS256 using the key in
        // target/microsoft/id-token-key.json and puts that key's id in the header.
        JwtClaims claims = new JwtConsumerBuilder().setSkipAllValidators().setDisableRequireSignature().setSkipSignatureVerification().build()
                .processToClaims(token);
        edit.accept(claims);
        RsaJsonWebKey key = (RsaJsonWebKey) JsonWebKey.Factory.newJwk(Files.readString(new File("target/microsoft/id-token-key.json").toPath()));
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.getPrivateKey());
        jws.setKeyIdHeaderValue(key.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws.getCompactSerialization();
    }

    private static byte[] stored(Principal_ principal) throws Exception {
        ProfilePictureProperty prop = principal.getCustomProfilePictureIfPresent();
        // Reads the bytes of the file behind the principal's custom picture property, so they can
        // be compared with the source photo.
        return Files.readAllBytes(Engine.admin.getProfilePictureManager().getPicture(prop.getOwner(), prop.getFileName()).getFile().toPath());
    }

    @Test
    void a1SignInTurnsMicrosoftsIdTokenIntoALogin() throws Exception {
        Answer answer = authorize("daniel.brooks@example.com");
        // The form posts to the tenant's v2.0 authorize endpoint, asks for an id_token only and
        // returns to the host's oidc path; the nonce it sends equals the value kept in the cookie.
        assertEquals("https://login.microsoftonline.com/45707914-647d-46a3-8936-8edfa982819a/oauth2/v2.0/authorize", answer.form().formActionUrl());
        assertEquals("id_token", answer.form().formParameters().get("response_type"));
        assertEquals(HOST + "/traction/oidc?directory=azuread&method=oidc", answer.form().formParameters().get("redirect_uri"));
        assertEquals(answer.form().formParameters().get("nonce"), answer.nonceCookie().values().iterator().next());
        AzureADLogin login = (AzureADLogin) verify(answer.reply(), answer.nonceCookie());
        assertEquals("daniel", login.getName());
        assertEquals(DANIEL, login.getPrincipal().getEncoding());
        assertEquals("619b4d69-f796-437a-84ca-03b9ba21e055", login.getObjectId());
        assertFalse(login.getExternalSessionId().isBlank());
        assertEquals(8 * 3600, login.getDuration());
        assertEquals("kevin.obrien@example.com", signIn("kevin.obrien@example.com").getName());
    }

    @Test
    void signInRefusesAnErrorReturnATamperedTokenAndAWrongNonce() throws Exception {
        // A hint for an unknown user is refused, and the message carries Microsoft's error code.
        UserDirectoryException error = assertThrows(UserDirectoryException.class, () -> signIn("nobody@example.com"));
        assertTrue(error.getMessage().contains("AADSTS50034"), error.getMessage());
        Answer answer = authorize("maria.jensen@example.com");
        Map<String, String> tampered = new LinkedHashMap<>(answer.reply());
        // A tampered token, and a cookie holding a different nonce, are each refused.
        tampered.put("id_token", AzureCommands.tamper(answer.reply().get("id_token")));
        assertThrows(UserDirectoryException.class, () -> verify(tampered, answer.nonceCookie()));
        Map<String, String> otherNonce = Map.of(answer.nonceCookie().keySet().iterator().next(), "another-nonce");
        assertThrows(UserDirectoryException.class, () -> verify(answer.reply(), otherNonce));
    }

    @ParameterizedTest
    @ValueSource(strings = {"tid", "aud", "ver", "iat", "exp"})
    void signInRefusesATokenWithAWrongOrMissingClaim(String claim) throws Exception {
        Answer answer = authorize("maria.jensen@example.com");
        Map<String, String> reply = new LinkedHashMap<>(answer.reply());
        // A token signed again without edits must still pass, so a failure in the next step comes
        // from the edited claim alone.
        reply.put("id_token", resigned(answer.reply().get("id_token"), c -> {}));
        assertDoesNotThrow(() -> verify(reply, answer.nonceCookie()));
        reply.put("id_token", resigned(answer.reply().get("id_token"), c -> {
            // ver becomes 1.0, iat and exp are removed, and tid and aud get a value other than the
            // expected one.
            switch (claim) {
                case "ver" -> c.setClaim("ver", "1.0");
                case "iat", "exp" -> c.unsetClaim(claim);
                default -> c.setClaim(claim, "00000000-0000-0000-0000-000000000000");
            }
        }));
        assertThrows(UserDirectoryException.class, () -> verify(reply, answer.nonceCookie()));
    }

    @Test
    void a2VerifyLoginPassesAnAzureLogin() throws Exception {
        AzureADLogin login = signIn("maria.jensen@example.com");
        assertDoesNotThrow(() -> directory().getAuthenticator().verifyLogin(request(Map.of(), Map.of(), null), new TractionResponse(), login));
        // A fresh sign-in carries the current login version.
        assertEquals(AzureADLogin.CURRENT_VERSION, login.getVersion());
    }

    @Test
    void verifyLoginBranches() throws Exception {
        UserDirectory realms = variant("azuread-realms", "login_manager", "com.bralatix.admin.RealmsLoginManager");
        TractionRequest req = request(Map.of(), Map.of(), null);
        // Under RealmsLoginManager one host login name passes and another is refused; the default
        // directory refuses a host login.
        assertDoesNotThrow(() -> realms.getAuthenticator().verifyLogin(req, new TractionResponse(), new HostLogin("alice")));
        assertThrows(UserDirectoryException.class, () -> realms.getAuthenticator().verifyLogin(req, new TractionResponse(), new HostLogin("mallory")));
        assertThrows(UserDirectoryException.class, () -> directory().getAuthenticator().verifyLogin(req, new TractionResponse(), new HostLogin("alice")));
        // Dated two hours ago (7,200,000 ms) with a duration of 3600 seconds, this login has run
        // out and is refused.
        AzureADLogin expired = new AzureADLogin("daniel", principal(directory(), DANIEL), null, new Date(System.currentTimeMillis() - 7_200_000L),
                3600, "619b4d69-f796-437a-84ca-03b9ba21e055", "sub", "sid");
        assertThrows(UserDirectoryException.class, () -> directory().getAuthenticator().verifyLogin(req, new TractionResponse(), expired));
    }

    @Test
    void a3LogoutRequestsNameMicrosoftsSessionIds() {
        LoginMethod oidc = directory().getLoginMethod("oidc");
        // A request with sid values counts as a logout request and gives back each sid; a request
        // with only an id_token does not.
        TractionRequest logout = new TractionRequest(HOST, Map.of("sid", List.of("s1", "s2")), Map.of(), null);
        assertTrue(oidc.isLogoutRequest(logout));
        assertEquals(Set.of("s1", "s2"), oidc.verifyExternalLogoutRequest(logout));
        assertFalse(oidc.isLogoutRequest(request(Map.of("id_token", "x"), Map.of(), null)));
    }

    @Test
    void a4SignOutSendsAnAzureLoginToMicrosoftsLogout() throws Exception {
        AzureADLogin login = signIn("daniel.brooks@example.com");
        // A session map lets the login be stored. removeLogin then sets a redirect to Microsoft's
        // common logout, with the host's logout page URL-encoded as post_logout_redirect_uri, and
        // ends the view by throwing ViewCompleteException.
        TractionRequest req = request(Map.of(), Map.of(), new ConcurrentHashMap<>());
        AzureADLoginManager manager = (AzureADLoginManager) directory().getLoginManager(req);
        manager.addLogin(req, new TractionResponse(), login);
        TractionResponse res = new TractionResponse();
        assertThrows(ViewCompleteException.class, () -> manager.removeLogin(req, res));
        assertEquals("https://login.microsoftonline.com/common/oauth2/v2.0/logout?post_logout_redirect_uri="
                + URLEncoder.encode(HOST + "/traction?type=logout", StandardCharsets.UTF_8), res.getRedirect());
        TractionResponse none = new TractionResponse();
        // A fresh session with no Azure login gives no redirect and no exception.
        manager.removeLogin(request(Map.of(), Map.of(), new ConcurrentHashMap<>()), none);
        assertNull(none.getRedirect());
        // Password logins cannot be created for this directory.
        assertThrows(UnsupportedOperationException.class, () -> manager.createLogin(req, "daniel", "pw".toCharArray(), null));
    }

    @Test
    void a5PasswordsAreChangedAtMicrosoftOnly() {
        PasswordManager passwords = directory().getPasswordManager();
        // The configured message names the user. changePassword throws that same message, no
        // change is required, and x is not accepted as a new password.
        String message = "daniel: your password is kept by Example Corp's Microsoft account. Change it at https://myaccount.microsoft.com/.";
        assertEquals(message, passwords.getChangePasswordMessage(new User_("daniel"), false));
        assertFalse(passwords.getRequirePasswordChange(new User_("daniel")) || passwords.isNewPasswordLegal(new User_("daniel"), "x"));
        assertEquals(message, assertThrows(ChangePasswordException.class, () -> passwords.changePassword(new User_("daniel"), "x")).getMessage());
        // With the message property cleared, a default message naming the user is used.
        assertEquals("The password of maria is managed by Microsoft Entra ID (Azure AD). Change it with your Microsoft account, not here.",
                variant("azuread-nomessage", "password_manager_change_password_message", null).getPasswordManager()
                        .getChangePasswordMessage(new User_("maria"), false));
    }

    @Test
    void a11PicturesAreInstalledFromMicrosoftAndRemoved() throws Exception {
        Principal_ daniel = principal(directory(), DANIEL);
        // A refresh installs Microsoft's photo; the stored bytes must equal the source file, a jpg
        // for the user and a png for the group. Removal then clears the custom picture.
        assertTrue(daniel.refreshExternalProfilePicture());
        assertArrayEquals(Files.readAllBytes(new File("stubs/microsoft/photos/619b4d69-f796-437a-84ca-03b9ba21e055.jpg").toPath()), stored(daniel));
        Principal_ allStaff = principal(directory(), ALL_STAFF);
        assertTrue(allStaff.refreshExternalProfilePicture());
        assertArrayEquals(Files.readAllBytes(new File("stubs/microsoft/photos/59e01510-1816-4df5-b51e-5a9f5a76349e.png").toPath()), stored(allStaff));
        assertTrue(daniel.removeExternalProfilePicture());
        assertNull(daniel.getCustomProfilePictureIfPresent());
    }

    @Test
    void aPictureIsReusedWhileItsETagHolds() throws Exception {
        Principal_ priya = principal(directory(), "azuread:user:3755924f-98bc-4baf-b1c8-a8f4614d3473");
        priya.refreshExternalProfilePicture();
        String first = priya.getCustomProfilePictureIfPresent().getFileName();
        File folder = Engine.admin.getProfilePictureManager().getPicture(priya.getEncodingParts(), first).getFile().getParentFile();
        // Counts the folder's files before the second refresh; while the ETag holds, the same file
        // name is kept and no file is added.
        int files = folder.list().length;
        priya.refreshExternalProfilePicture();
        assertEquals(first, priya.getCustomProfilePictureIfPresent().getFileName());
        assertEquals(files, folder.list().length);
    }

    @Test
    void noPictureWhereMicrosoftHasNoneAndRolesGetThePlaceholder() throws Exception {
        Principal_ tomas = principal(directory(), TOMAS);
        // The refresh succeeds for a user with no photo but stores no custom picture, and the
        // fallback picture is not valid.
        assertTrue(tomas.refreshExternalProfilePicture());
        assertNull(tomas.getCustomProfilePictureIfPresent());
        assertFalse(tomas.getCustomProfilePicture().isValid());
        Principal_ role = principal(directory(), GLOBAL_ADMIN);
        // A role gets the very same placeholder property object, and no file exists behind the
        // placeholder.
        assertSame(AzureADProfilePicture.getRolePlaceholder().getPictureProperty(), role.getCustomProfilePictureIfPresent());
        assertFalse(AzureADProfilePicture.getRolePlaceholder().exists());
    }
}
