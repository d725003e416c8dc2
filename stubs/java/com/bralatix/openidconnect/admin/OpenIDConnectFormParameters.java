// Stand-in for the host's OpenID Connect plug-in: the form that sends the browser to the provider's
// authorize endpoint (id_token by form_post back to the host), and the nonce cookie it sets.
package com.bralatix.openidconnect.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.AbstractLoginMethod;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.UrlUtil;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import tsi.util.ThreadLocalData_;

public final class OpenIDConnectFormParameters implements GetProperty {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String> parameters = new LinkedHashMap<>();

    /** Made while the host serves the request that shows the sign-in form; sets the nonce cookie on its response. */
    public OpenIDConnectFormParameters(Context context, AbstractLoginMethod method, String clientId) {
        ThreadLocalData_.Request request = ThreadLocalData_.getRequest();
        String nonce = random();
        parameters.put("client_id", clientId);
        parameters.put("response_type", "id_token");
        parameters.put("response_mode", "form_post");
        parameters.put("scope", "openid profile");
        parameters.put("redirect_uri", request.getTractionRequest().getUrlGenerator().setFullyQualifyMode(1).fullyQualify("/traction/oidc?directory="
                + UrlUtil.getUrlEncoding(method.getAuthenticator().getUserDirectory().getName()) + "&method=" + UrlUtil.getUrlEncoding(method.getName())));
        parameters.put("nonce", nonce);
        parameters.put("state", random());
        request.getTractionResponse().addCookie(method.getNonceCookieName(), nonce);
    }

    private static String random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public String getProperty(String name) {
        return parameters.get(name);
    }

    @Override
    public Set<String> getPropertyNames() {
        return parameters.keySet();
    }
}
