// Stand-in for the host's OpenID Connect plug-in: validates the id_token a provider sends back,
// handing the work to jose4j (signature against the provider's JWKS, issuer, audience, expiry), and
// checks its nonce against the nonce cookie.
package com.bralatix.openidconnect.admin;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.AbstractExternalServiceAuthenticator;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.util.log.Debug;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import org.jose4j.http.Get;
import org.jose4j.json.JsonUtil;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.lang.JoseException;

public final class OpenIDConnectUtil {
    private OpenIDConnectUtil() {}

    /** A validator for the provider whose OpenID metadata is at {@code metadataUrl}. */
    public static Validator createValidator(AbstractExternalServiceAuthenticator authenticator, String parameterName, String clientId,
            String nonceCookieName, URL metadataUrl) throws IOException {
        Map<String, Object> metadata;
        try {
            metadata = JsonUtil.parseJson(new Get().get(metadataUrl.toString()).getBody());
        } catch (JoseException e) {
            throw new IOException("Bad OpenID metadata at " + metadataUrl, e);
        }
        JwtConsumer consumer = new JwtConsumerBuilder()
                .setExpectedIssuer((String) metadata.get("issuer"))
                .setExpectedAudience(clientId)
                .setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(new HttpsJwks((String) metadata.get("jwks_uri"))))
                .build();
        return new Validator(authenticator, parameterName, nonceCookieName, consumer);
    }

    /** Throws when the token's claim {@code name} is not {@code expected} (or, for a list, does not hold it). */
    public static void checkClaimX(JwtContext jwtContext, String name, String expected) {
        Object value = jwtContext.getJwtClaims().getClaimValue(name);
        boolean matches = value instanceof Collection<?> values ? values.contains(expected) : Objects.equals(Objects.toString(value, null), expected);
        if (!matches) throw new MessageException("The token's " + name + " claim is " + value + ", not " + expected + ".");
    }

    public static final class Validator {
        private final AbstractExternalServiceAuthenticator authenticator;
        private final String parameterName;
        private final String nonceCookieName;
        private final JwtConsumer consumer;

        private Validator(AbstractExternalServiceAuthenticator authenticator, String parameterName, String nonceCookieName, JwtConsumer consumer) {
            this.authenticator = authenticator;
            this.parameterName = parameterName;
            this.nonceCookieName = nonceCookieName;
            this.consumer = consumer;
        }

        /** The validated token of the request's parameter; a missing or invalid token, or a wrong nonce, is refused. */
        public JwtContext getValidatedJwt(TractionRequest request) throws UserDirectoryException {
            String token = request.getParameter(parameterName);
            JwtContext context;
            try {
                if (token == null) throw new MessageException("No " + parameterName + " in the request.");
                context = consumer.process(token);
                String nonce = context.getJwtClaims().getClaimValueAsString("nonce");
                if (nonce == null || !nonce.equals(request.getCookie(nonceCookieName))) throw new MessageException("The nonce does not match.");
            } catch (InvalidJwtException | MessageException e) {
                Debug.logWarning("Refused an OpenID Connect token for " + authenticator + " (" + e.getClass().getSimpleName() + ")");
                throw new UserDirectoryException(null, authenticator, SecurityViolationType.OIDCTokenMissingOrInvalid.getMessage());
            }
            return context;
        }
    }
}
