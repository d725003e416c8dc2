// Stand-in for the host server's SDK: URL helpers.
package com.bralatix.sdk.util;

public final class UrlUtil {
    private UrlUtil() {}

    public static String getHttpSchemeName(boolean secure) {
        return secure ? "https" : "http";
    }
}
