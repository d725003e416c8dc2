// Stand-in for the host server's SDK: escaping helpers.
package com.bralatix.sdk.util;

public final class StringEscapeUtil {
    private StringEscapeUtil() {}

    /** A backslash before each character of {@code text} that is one of {@code characters}. */
    public static String escapeMultipleCharacters(String text, String characters) {
        StringBuilder ret = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (characters.indexOf(c) != -1) ret.append('\\');
            ret.append(c);
        }
        return ret.toString();
    }
}
