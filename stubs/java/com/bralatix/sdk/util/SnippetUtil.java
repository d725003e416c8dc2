// Stand-in for the host server's SDK: snippet helpers.
package com.bralatix.sdk.util;

public final class SnippetUtil {
    private SnippetUtil() {}

    /** {@code text} cut at the last space within {@code maxLength}, followed by {@code ellipsis}. */
    public static String truncateTokenized(String text, int maxLength, String ellipsis) {
        if (text.length() <= maxLength) return text;
        int cut = text.lastIndexOf(' ', maxLength);
        return text.substring(0, cut > 0 ? cut : maxLength) + ellipsis;
    }
}
