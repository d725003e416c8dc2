// Stand-in for the host server's SDK: a way to sign in through an external service (the browser is
// sent with a form to the service, which sends it back to the host).
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.GetProperty;
import java.net.URI;
import java.util.Map;
import java.util.Set;

public interface LoginMethod {
    enum Role {
        PRIMARY, SECONDARY
    }

    /** What the host's login page shows and posts for a method. */
    record PublishedDetails(String name, String displayName, Role role, String linkText, String linkDescription, String formActionUrl,
            Map<String, String> formParameters) {}

    String getName();

    String getDisplayName();

    Role getRole();

    /** The login of the service's answer that the browser brought back; a refused answer throws. */
    Login<?> verifyExternalAuthenticationRedirect(TractionRequest request) throws UserDirectoryException;

    boolean isLogoutRequest(TractionRequest request);

    /** The service's session ids that a logout request from the service names. */
    Set<String> verifyExternalLogoutRequest(TractionRequest request);

    Set<URI> getAllowedReferrerBaseURIs();

    AbstractExternalServiceAuthenticator getAuthenticator();

    String getRedirectFormActionUrl();

    GetProperty getRedirectFormParameters(Context context);

    PublishedDetails getPublishedDetails(Context context);
}
