// Stand-in for the host server's SDK: the base of external sign-in methods.
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractLoginMethod implements LoginMethod {
    protected abstract String getLinkText();

    protected abstract String getLinkDescription();

    protected abstract String getClientId();

    /** A number that tells this method's nonce cookie from others'. */
    protected abstract long computeNonceCookieNameIdHash();

    public final String getNonceCookieName() {
        return "oidc_nonce_" + Long.toHexString(computeNonceCookieNameIdHash());
    }

    @Override
    public PublishedDetails getPublishedDetails(Context context) {
        GetProperty parameters = getRedirectFormParameters(context);
        Map<String, String> form = new LinkedHashMap<>();
        for (String name : parameters.getPropertyNames()) form.put(name, parameters.getProperty(name));
        return new PublishedDetails(getName(), getDisplayName(), getRole(), getLinkText(), getLinkDescription(), getRedirectFormActionUrl(), form);
    }
}
