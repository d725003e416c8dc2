/*
 * Authenticates users of an Azure AD user directory through one OpenID Connect login method, and
 * builds Microsoft Graph authentication providers from the directory's configured application
 * credentials. The constructor reads the required tenant and application ids and loads the
 * AzureADType principal type. Those fixed values feed the cached authorize and metadata URL
 * suppliers and the nonce cookie hash. On a redirect, the inner oidcMethod rejects error responses
 * and validates the id_token through a lazily built validator. It then checks the audience, tenant
 * and version claims, maps the object id to a principal, and returns an AzureADLogin. verifyLogin
 * later re-checks such logins, and logout requests are recognized by the session id parameter.
 */
package com.bralatix.azuread.admin;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.bralatix.admin.JournalAuthenticator;
import com.bralatix.admin.RealmsLoginManager;
import com.bralatix.azuread.admin.principal.AbstractAzureADPrincipal;
import com.bralatix.azuread.admin.principal.AzureADType;
import com.bralatix.openidconnect.admin.OpenIDConnectFormParameters;
import com.bralatix.openidconnect.admin.OpenIDConnectUtil;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractExternalServiceAuthenticator;
import com.bralatix.sdk.admin.AbstractLoginMethod;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.JwtContext;

import tsi.sdk.form.LoginFormParser;

/**
 * Exposes exactly one login method, oidcMethod, which getLoginMethod and getPublishedLoginMethods
 * both hand out.
 */
public final class AzureADAuthenticator extends AbstractExternalServiceAuthenticator {

    /**
     * Configuration key read both by the static getTenantId and by the constructor; the
     * constructor also requires it to be non-blank.
     */
    private static final String USER_DIRECTORY_PROP_NAME_TENANT_ID = "azuread_tenant_id";

    private static final String USER_DIRECTORY_PROP_NAME_APPLICATION_ID = "azuread_application_id";

    /**
     * Read only through loadLicenseEncrypted, so the stored value is expected in that library's
     * encrypted form rather than as plain text.
     */
    private static final String USER_DIRECTORY_PROP_NAME_CLIENT_SECRET = "azuread_client_secret";

    /**
     * These login-method properties are read from the configuration on every call, so
     * configuration changes show up without rebuilding the authenticator.
     */
    private static final String USER_DIRECTORY_PROP_NAME_OIDC_LOGIN_METHOD_DISPLAY_NAME = "azuread_loginmethod_oidc_display_name";
    private static final String USER_DIRECTORY_PROP_NAME_OIDC_LOGIN_METHOD_LINK_LABEL = "azuread_loginmethod_oidc_link_label";
    /**
     * Parsed into a LoginMethod Role by getRole, with SECONDARY passed as the fallback value.
     */
    private static final String USER_DIRECTORY_PROP_NAME_OIDC_LOGIN_METHOD_ROLE = "azuread_loginmethod_oidc_role";     
    private static final String USER_DIRECTORY_PROP_NAME_OIDC_LOGIN_METHOD_LINK_DESCRIPTION = "azuread_loginmethod_oidc_link_description";

    /**
     * Parameter names looked for in the redirect request returned after sign-in.
     */
    private static final String REDIRECT_PARAM_NAME_ID_TOKEN = "id_token";
    private static final String REDIRECT_PARAM_NAME_ERROR = "error";
    private static final String REDIRECT_PARAM_NAME_ERROR_DESCRIPTION = "error_description";

    private static final String URI_SPEC_MICROSOFT_LOGIN_SERVER_BASE = "https://login.microsoftonline.com/";

    /**
     * Claim names read from the validated id token; aud, tid and ver are compared against expected
     * values, and the others are only copied into the login.
     */
    private static final String CLAIM_NAME_APPLICATION_ID = "aud";
    private static final String CLAIM_NAME_ISSUING_STS = "iss";
    private static final String CLAIM_NAME_TENANT_ID = "tid";
    private static final String CLAIM_NAME_VERSION = "ver";
    private static final String CLAIM_NAME_OBJECT_ID = "oid";
    private static final String CLAIM_NAME_PREFERRED_USERNAME = "preferred_username";
    private static final String CLAIM_NAME_SUBJECT_PRINCIPAL = "sub";
    private static final String CLAIM_NAME_SESSION_ID = "sid";

    /**
     * The ver claim must equal this exactly, so a token carrying any other version fails in
     * verifyExternalAuthenticationRedirect.
     */
    private static final String REQUIRED_ID_TOKEN_VERSION_CLAIM_VALUE = "2.0";

    /**
     * The {0} slot is filled with this authenticator's tenant id by microsoftLoginUrl, giving a
     * tenant-specific authorize endpoint.
     */
    private static final String URL_SPEC_FORMAT_MICROSOFT_OAUTH2_V2_BASE = "https://login.microsoftonline.com/{0}/oauth2/v2.0/authorize";

    private static final String URL_SPEC_FORMAT_MICROSOFT_OPENID_METADATA = "https://login.microsoftonline.com/{0}/v2.0/.well-known/openid-configuration";

    /**
     * Shared by every instance; it is the single allowed referrer base returned by
     * getAllowedReferrerBaseURIs.
     */
    private static final Supplier<URI> URI_MICROSOFT_LOGIN_SERVER
            = UrlUtil.getCachingUriSupplier(URI_SPEC_MICROSOFT_LOGIN_SERVER_BASE);

    /**
     * The .default scope asks for the application permissions already granted to the app
     * registration rather than listing individual Graph permissions.
     */
    private static final String URL_SPEC_MICROSOFT_GRAPH_CREDENTIALS_SCOPE = "https://graph.microsoft.com/.default";

    /**
     * Deliberately the same name as the sid claim, so the session ids stored in AzureADLogin at
     * sign-in can be matched against the values a logout request carries.
     */
    private static final String URL_PARAM_LOGOUT_REQUEST_MICROSOFT_SESSION_IDS = CLAIM_NAME_SESSION_ID;

    /**
     * Create a simple authentication provider using credentials of the AAD user directory.
     * <p>Specifically, create an {@link IAuthenticationProvider} using 
     * {@link #createAuthenticationProvider(UserDirectory, List)} with a scopes list with 
     * the single {@link #URL_SPEC_MICROSOFT_GRAPH_CREDENTIALS_SCOPE} value.
     * @param userDirectory the user directory
     * @return An {@link IAuthenticationProvider} instance.
     */
    public static final IAuthenticationProvider createAuthenticationProvider(UserDirectory userDirectory) {
        // Convenience overload that requests only the Graph .default scope.
        return createAuthenticationProvider(userDirectory,
                ImmutableList.of(URL_SPEC_MICROSOFT_GRAPH_CREDENTIALS_SCOPE));
    }

    /**
     * Factory method to create a {@link ClientSecretCredential} instance from user directory credentials. 
     * It is then used to create an {@link IAuthenticationProvider} instance.
     * <p>The scopes value will determine permissions for the requests.
     * @param userDirectory the user directory
     * @param scopes list of scopes to set rights in the credentials
     * @return An {@link IAuthenticationProvider} instance.
     */
    public static final  IAuthenticationProvider createAuthenticationProvider(UserDirectory userDirectory,
            List<String> scopes) {    	
        // Uses the static getters, which read the configuration on each call and fall back to
        // empty strings, unlike the instance fields that the constructor checked as non-blank.
        ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                .clientId(getClientId(userDirectory))
                .clientSecret(getClientSecret(userDirectory))
                .tenantId(getTenantId(userDirectory))
                .build();
        // The returned provider obtains tokens for the given scopes from the client-secret
        // credential whenever Graph requests need them.
        return new TokenCredentialAuthProvider(scopes, clientSecretCredential);
    }
  
    /**
     * Get the unique identifier for the tenant associated with an Azure AD user directory.
     * @param userDirectory the user directory
     * @return the tenant id or empty if not provided in the user directory configuration
     */
    public static final String getTenantId(UserDirectory userDirectory) {
        // Returns "" rather than null when the property is absent, so callers can pass the result
        // straight into builders.
        return SimpleProperties.loadString(userDirectory.getConfiguration(), USER_DIRECTORY_PROP_NAME_TENANT_ID, "");
    }

    /**
     * Get the unique identifier for the registered application.
     * @param userDirectory the user directory
     * @return the application id or empty if not provided in the user directory configuration
     */
    public static final String getClientId(UserDirectory userDirectory) {
        return SimpleProperties.loadString(userDirectory.getConfiguration(), USER_DIRECTORY_PROP_NAME_APPLICATION_ID, "");
    }

    /**
     * Get the unique client secret for the registered application.
     * @param userDirectory the user directory
     * @return the secret
     */
    private static final String getClientSecret(UserDirectory userDirectory) {
        // this property is encrypted
        return SimpleProperties.loadLicenseEncrypted(userDirectory.getConfiguration(), USER_DIRECTORY_PROP_NAME_CLIENT_SECRET);
    }

    /*
     * begin internal members
     */

    private final Supplier<URL> microsoftLoginUrl = UrlUtil.getCachingFormattedUrlSupplier(
            URL_SPEC_FORMAT_MICROSOFT_OAUTH2_V2_BASE, this::getTenantId);

    /**
     * Used only when the OIDC validator is first created, to fetch the tenant's published signing
     * and issuer metadata.
     */
    private final Supplier<URL> microsoftOidcMetadataUrl = UrlUtil.getCachingFormattedUrlSupplier(
            URL_SPEC_FORMAT_MICROSOFT_OPENID_METADATA, this::getTenantId);

    /**
     * Anonymous inner method bound to this authenticator instance; it reaches directory
     * configuration and the cached URL suppliers through AzureADAuthenticator.this.
     */
    private final AbstractLoginMethod oidcMethod
        = new AbstractLoginMethod() {

        /**
         * Returns the method name, "oidc".
         */
        @Override
        public final String getName() {
            // getLoginMethod compares request method names against this value.
            return "oidc";
        }

        /* (non-Javadoc)
         * @see com.bralatix.sdk.admin.LoginMethod#getDisplayName()
         */
        @Override
        public final String getDisplayName() {
            // May return null when the property is not configured.
            return AzureADAuthenticator.this.getUserDirectory().getConfiguration().getProperty(USER_DIRECTORY_PROP_NAME_OIDC_LOGIN_METHOD_DISPLAY_NAME);
        }

        /* (non-Javadoc)
         * @see com.bralatix.sdk.admin.LoginMethod#getRole()
         */
        @Override
        public final Role getRole() {
            return ObjectsUtil.enumFromString(Role.class, 
                    AzureADAuthenticator.this.getUserDirectory().getConfiguration().getProperty(USER_DIRECTORY_PROP_NAME_OIDC_LOGIN_METHOD_ROLE),
                    Role.SECONDARY);
        }

        // Turns the identity provider's redirect into a Login, or throws UserDirectoryException;
        // signature and nonce checks happen in the validator before any claim is read.
        @Override
        public final Login<?> verifyExternalAuthenticationRedirect(TractionRequest request)
                throws UserDirectoryException {
            // The identity provider reports failures with an error parameter, which is checked
            // before any token parsing.
            String error = request.getParameter(REDIRECT_PARAM_NAME_ERROR);
            if (error != null) {
                // For example, a redirect carrying error but no error_description produces the
                // message text "(unknown error)".
                String errorDesc = Objects.toString(request.getParameter(REDIRECT_PARAM_NAME_ERROR_DESCRIPTION),
                        "(unknown error)");
                throw new UserDirectoryException(null, getAuthenticator(),
                        SecurityViolationType.DirectoryServerError.getMessage(errorDesc));
            }
            // extract an 'id_token' parameter value from the request
            JwtContext jwtContext = getOpenIdConnectValidator().getValidatedJwt(request);
            // check the application, tenant and token version claims
            try {
                // Each check throws MessageException on a mismatch; all three are reported with
                // the same generic OIDCTokenMissingOrInvalid message, and the detail goes only to
                // the log.
                OpenIDConnectUtil.checkClaimX(jwtContext, CLAIM_NAME_APPLICATION_ID, getClientId());
                OpenIDConnectUtil.checkClaimX(jwtContext, CLAIM_NAME_TENANT_ID, AzureADAuthenticator.this.getTenantId());
                OpenIDConnectUtil.checkClaimX(jwtContext, CLAIM_NAME_VERSION, REQUIRED_ID_TOKEN_VERSION_CLAIM_VALUE);
            } catch (MessageException e) {
                Debug.logWarning(Debug.auth, e, "Failed to verify claim for app / tenant / token version");
                throw new UserDirectoryException(null, getAuthenticator(),
                        SecurityViolationType.OIDCTokenMissingOrInvalid.getMessage());
            }
            // The preferred_username becomes the login name unless a named local user replaces it
            // below.
            String preferredUserName = jwtContext.getJwtClaims().getClaimValueAsString(CLAIM_NAME_PREFERRED_USERNAME);
            String objectId = jwtContext.getJwtClaims().getClaimValueAsString(CLAIM_NAME_OBJECT_ID);
            // The oid claim is the key that ties this login to the directory principal.
            AbstractAzureADPrincipal principal = azureAdType.getUserPrincipalForLookupResult(objectId);
            try {
                // Both iat and exp must be present; each absence is raised as
                // MalformedClaimException so it shares the catch below with claim-parsing
                // failures.
                NumericDate issuedAt = jwtContext.getJwtClaims().getIssuedAt();
                if (issuedAt == null) {
                    throw new MalformedClaimException("No issued-at date stamp.");
                }
                // NumericDate holds seconds; getValueInMillis converts them, for example
                // 1700000000 becomes 1700000000000 ms for the Date.
                Date issuedAtDate = new Date(issuedAt.getValueInMillis());
                NumericDate expiresAt = jwtContext.getJwtClaims().getExpirationTime();
                if (expiresAt == null) {
                    throw new MalformedClaimException("No expires-at date stamp.");
                }
                String subjectPrincipalId = jwtContext.getJwtClaims().getClaimValueAsString(CLAIM_NAME_SUBJECT_PRINCIPAL);
                //the session ID is what will be rendered in the back-channel logout request to invalidate a session
                String sessionId = jwtContext.getJwtClaims().getClaimValueAsString(CLAIM_NAME_SESSION_ID);
                // before returning, substitute a preferred named user, if found...
                User user = principal.getTractionUser();
                // A valid named local account overrides the token's preferred_username, so the
                // login carries the local account name.
                if (user != null && user.isNamedAccount()) {
                    preferredUserName = user.getName();
                }
                // Stores the object id, subject and session id with the login; the sid is what a
                // later logout request is matched against.
                AzureADLogin login = new AzureADLogin(preferredUserName, principal,
                        request.getClientCertificate(), issuedAtDate, getLoginDuration(),
                        objectId, subjectPrincipalId, sessionId);
                // Replaces the default duration passed to the constructor with the cookie duration
                // derived from this request.
                login.setDuration(AzureADAuthenticator.this.getLoginCookieDuration(request));
                return login;
            } catch (MalformedClaimException e) {
                Debug.logWarning(Debug.auth, e, "Failed to process 'issued at' token claim value");
                throw new UserDirectoryException(null, getAuthenticator(),
                        SecurityViolationType.OIDCTokenMissingOrInvalid.getMessage());
            }
        }

        @Override
        public final Set<String> verifyExternalLogoutRequest(TractionRequest request) {
            // Returns all sid values present in the logout request data.
            return SimpleProperties.loadSet(request.getRequestData(), URL_PARAM_LOGOUT_REQUEST_MICROSOFT_SESSION_IDS);
        }

        @Override
        public final boolean isLogoutRequest(TractionRequest request) {
            // Any request carrying the sid parameter is treated as a logout request, whatever
            // other parameters it has.
            if (request.getRequestData().hasProperty(URL_PARAM_LOGOUT_REQUEST_MICROSOFT_SESSION_IDS)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final Set<URI> getAllowedReferrerBaseURIs() {
            // Only redirects whose referrer falls under the Microsoft login server base are
            // accepted.
            return ImmutableSet.of(URI_MICROSOFT_LOGIN_SERVER.get());
        }

        @Override
        public final AbstractExternalServiceAuthenticator getAuthenticator() {
            return AzureADAuthenticator.this;
        }

        @Override
        public final String getRedirectFormActionUrl() {
            // Form posts go to the tenant-specific authorize endpoint built from the tenant id.
            return microsoftLoginUrl.get().toString();
        }

        @Override
        public final GetProperty getRedirectFormParameters(Context context) {
            // Builds the redirect form parameters from this method and the application's client
            // id.
            return new OpenIDConnectFormParameters(context, this, getClientId());
        }

        @Override
        protected final String getLinkText() {
            return AzureADAuthenticator.this.getUserDirectory().getConfiguration().getProperty(USER_DIRECTORY_PROP_NAME_OIDC_LOGIN_METHOD_LINK_LABEL);
        }

        @Override
        protected final String getLinkDescription() {
            return AzureADAuthenticator.this.getUserDirectory().getConfiguration().getProperty(USER_DIRECTORY_PROP_NAME_OIDC_LOGIN_METHOD_LINK_DESCRIPTION);
        }

        @Override
        protected final String getClientId() {
            return AzureADAuthenticator.this.getClientId();
        }

        /**
         * Get the default login duration.
         * @return the login duration
         */
        private final int getLoginDuration() {
            // Uses LoginFormParser's duration for a null form, which serves as the initial
            // duration before verifyExternalAuthenticationRedirect overrides it.
            return LoginFormParser.getDuration(null);
        }

        @Override
        protected final long computeNonceCookieNameIdHash() {
            // The hash mixes directory name, its use flag, method name, tenant and client id, so
            // changing any of them gives a different nonce cookie name.
            UserDirectory userDirectory = AzureADAuthenticator.this.getUserDirectory();
            // Objects.hash yields an int, which is widened to the long return type.
            return Objects.hash(userDirectory.getName(), userDirectory.isForUse(),
                    getName(), AzureADAuthenticator.this.getTenantId(), getClientId());
        }

        // Lazily created and then reused for every redirect; guarded by the synchronized getter.
        private OpenIDConnectUtil.Validator validator;

        // Synchronized so that concurrent first redirects build only one validator, since building
        // it involves fetching the metadata document.
        private final synchronized OpenIDConnectUtil.Validator getOpenIdConnectValidator() {
            if (validator == null) {
                // If creation throws, the field stays null, so the next redirect tries again.
                validator = createOpenIdConnectValidator();
            }
            return validator;
        }

        private final OpenIDConnectUtil.Validator createOpenIdConnectValidator() {
            try {
                // The validator is tied to the id_token parameter, the client id as audience, this
                // method's nonce cookie name and the tenant metadata URL.
                return OpenIDConnectUtil.createValidator(getAuthenticator(), REDIRECT_PARAM_NAME_ID_TOKEN,
                        AzureADAuthenticator.this.getClientId(), getNonceCookieName(), microsoftOidcMetadataUrl.get());
            } catch (IOException e) {
                Debug.logSevere(e, "Failed to create an OIDC validator for " + getAuthenticator());
                // Callers see a generic runtime error; the IOException detail is only logged.
                throw new TractionRuntimeException("There was an unexpected problem attempting to validate this request."
                        + " Please contact a server administrator for assistance.");
            }
        }

    };

    /**
     * Fixed at construction and guaranteed non-blank by getRequiredNonBlankProperty.
     */
    private final String tenantId;

    private final String appId;

    private final AzureADType azureAdType;

    /**
     * Create a new instance for the provided user directory configuration by loading
     * required property values.
     * @param userDirectory the user directory
     * @param entityName the authenticator name
     * 
     * @throws ConfigurationException if a required property is not found
     */
    public AzureADAuthenticator(UserDirectory userDirectory, String entityName) {
        // The superclass must be set up first, because the configuration reads below go through
        // the user directory.
        super(userDirectory, entityName);
        // Throws ConfigurationException when the property is missing or blank, so no instance ever
        // exists without a tenant id.
        tenantId = ConfiguredElement.getRequiredNonBlankProperty(userDirectory.getConfiguration(),
                USER_DIRECTORY_PROP_NAME_TENANT_ID);
        appId = ConfiguredElement.getRequiredNonBlankProperty(userDirectory.getConfiguration(),
                USER_DIRECTORY_PROP_NAME_APPLICATION_ID);
        // Loaded once here and reused for every principal lookup during redirects.
        azureAdType = userDirectory.getOrLoadPrincipalType(AzureADType.NAME,
                AzureADType.class);
        // Fails construction instead of deferring a null failure to the first login.
        if (azureAdType == null) {
            throw new ConfigurationException("Failed to load Azure AD principal type object.");
        }
    }

    /**
     * Order matters: the basic check runs first and, when it returns true, nothing else is
     * checked.
     */
    @Override
    public final void verifyLogin(TractionRequest req, TractionResponse res, Login<?> login)
            throws UserDirectoryException {
        // Passes null as the fourth argument to verifyLoginBasic.
        if (verifyLoginBasic(req, res, login, null)) {
            // pass
        } else if (login instanceof AzureADLogin azureADLogin) {
            verifyAzureADLogin(req, res, azureADLogin);
        } else if (getUserDirectory().getLoginManager(req) instanceof RealmsLoginManager
                && (getUserDirectory().getAuthenticator().getAuthenticator(
                        JournalAuthenticator.class) instanceof JournalAuthenticator journalAuthenticator)) {
            journalAuthenticator.verifyLogin(req, res, login);
        } else {
            // Every other case is rejected with the Welcome violation message.
            throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
        }
    }

    /**
     * Only called for logins produced by this authenticator's OIDC method.
     */
    private final void verifyAzureADLogin(TractionRequest req, TractionResponse res, AzureADLogin login)
            throws UserDirectoryException {
        Principal principal = login.getPrincipal();
        User user = principal.getTractionUser();
        // A linked local user that is no longer valid triggers onVerifyLoginFailed; the version
        // check below still follows if that call returns.
        if (user != null && !user.isValid()) {
            onVerifyLoginFailed(req, login);
        }
        // only login version 1 is accepted
        if (login.getVersion() != AzureADLogin.CURRENT_VERSION) {
            // For example, a login with any version other than CURRENT_VERSION, such as one stored
            // under an older version, is rejected here.
            throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
        }
    }

    @Override
    public final Iterable<? extends LoginMethod.PublishedDetails> getPublishedLoginMethods(Context context) {
        // Publishes only the OIDC method, with details resolved for the given context.
        return ImmutableList.of(oidcMethod.getPublishedDetails(context));
    }

    @Override
    protected final LoginMethod getLoginMethod(String methodName) {
        // Returns null for any name other than "oidc", logging a different warning for a missing
        // name and for an unknown one.
        if (Objects.equals(oidcMethod.getName(), methodName)) {
            return oidcMethod;
        } else if (methodName == null) {
            Debug.logWarning("This request did not designate a login method.");
        } else {
            Debug.logWarning("The '" + methodName + "' is not a recognized login method for " + this + ".");
        }
        return null;
    }

    /**
     * Exposes the principal type loaded at construction, which is never null.
     */
    public final AzureADType getAzureADType() {
        return azureAdType;
    }

    // simple accessor
    private final String getClientId() {
        // Returns the constructor-validated value, unlike the static getClientId that re-reads the
        // configuration.
        return appId;
    }

    // simple accessor
    private final String getTenantId() {
        // Returns the constructor-validated tenant id; the URL suppliers and the claim checks rely
        // on it.
        return tenantId;
    }

}
