// Stand-in for the host server's SDK: the response to a request, which the host sends.
package com.bralatix.sdk.http;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class TractionResponse {
    private final Map<String, String> cookies = new LinkedHashMap<>();
    private String redirect;

    public void sendRedirect(String url) throws IOException {
        this.redirect = url;
    }

    public String getRedirect() {
        return redirect;
    }

    public void addCookie(String name, String value) {
        cookies.put(name, value);
    }

    public Map<String, String> getCookies() {
        return cookies;
    }
}
