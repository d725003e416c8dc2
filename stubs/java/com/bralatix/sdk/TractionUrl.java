// Stand-in for the host server's SDK: a URL of the host (path and parameters).
package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class TractionUrl implements CTractionUrl, GetProperty {
    private final String path;
    private final Map<String, String> params;

    public TractionUrl(String path, Map<String, String> params) {
        this.path = path;
        this.params = new LinkedHashMap<>(params);
    }

    @Override
    public String getProperty(String name) {
        return params.get(name);
    }

    /** The entry named by {@code rec=}, or null. */
    public TractionId getEntry() {
        return params.containsKey("rec") ? new TractionId(params.get("rec")) : null;
    }

    public TractionUrl copy() {
        return new TractionUrl(path, params);
    }

    public void setParameter(String name, String value) {
        params.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder(path);
        char separator = '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            ret.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        return ret.toString();
    }
}
