// Stand-in for the host server's SDK: a request as the host hands it to a plug-in.
package com.bralatix.sdk.http;

import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.props.GetProperty;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TractionRequest {
    private final String baseUrl;
    private final Map<String, List<String>> parameters;
    private final Map<String, String> cookies;
    private Map<String, Object> session;

    /** {@code session}: the session's attributes, or null when there is none yet. */
    public TractionRequest(String baseUrl, Map<String, List<String>> parameters, Map<String, String> cookies, Map<String, Object> session) {
        this.baseUrl = baseUrl;
        this.parameters = parameters;
        this.cookies = cookies;
        this.session = session;
    }

    public String getParameter(String name) {
        List<String> values = parameters.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The parameters; one named several times reads as its values joined by commas. */
    public GetProperty getRequestData() {
        return new GetProperty() {
            @Override
            public String getProperty(String name) {
                List<String> values = parameters.get(name);
                return values == null ? null : String.join(",", values);
            }

            @Override
            public Set<String> getPropertyNames() {
                return parameters.keySet();
            }
        };
    }

    public String getCookie(String name) {
        return cookies.get(name);
    }

    /** The session's attributes; with {@code create}, a new session when there is none. */
    public Map<String, Object> getSession(boolean create) {
        if (session == null && create) session = new ConcurrentHashMap<>();
        return session;
    }

    /** The TLS client certificate; the example host serves plain HTTP, so there is none. */
    public ClientCertificate getClientCertificate() {
        return null;
    }

    public UrlGenerator getUrlGenerator() {
        return new UrlGenerator(baseUrl);
    }

    /** Makes the host's URLs for the request. */
    public static final class UrlGenerator {
        private final String baseUrl;
        private int fullyQualifyMode;

        private UrlGenerator(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        /** 0: paths stay as given; 1: they are made absolute (with the request's scheme, host and port). */
        public UrlGenerator setFullyQualifyMode(int mode) {
            this.fullyQualifyMode = mode;
            return this;
        }

        public String fullyQualify(String path) {
            return fullyQualifyMode == 0 ? path : baseUrl + path;
        }
    }
}
