// Stand-in for the host server's SDK: string helpers.
package com.bralatix.sdk.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class StringUtil {
    private StringUtil() {}

    public static String join(Iterator<?> items, String separator) {
        StringBuilder ret = new StringBuilder();
        while (items.hasNext()) {
            ret.append(items.next());
            if (items.hasNext()) ret.append(separator);
        }
        return ret.toString();
    }

    public static String join(Iterator<?> items, char separator) {
        return join(items, String.valueOf(separator));
    }

    public static String join(Iterable<?> items, String separator) {
        return join(items.iterator(), separator);
    }

    public static String join(Iterable<?> items, char separator) {
        return join(items.iterator(), String.valueOf(separator));
    }

    public static String toStringOrNull(Object value) {
        return Objects.toString(value, null);
    }

    /** Runs of whitespace become one space; {@code trim} also trims the ends. */
    public static String collapseAndNormalizeWhitespace(String text, boolean trim) {
        String ret = text.replaceAll("\\s+", " ");
        return trim ? ret.trim() : ret;
    }

    public static List<String> getTrimmedNonEmptyLines(String text) {
        return Arrays.stream(text.split("\\R")).map(String::trim).filter(line -> !line.isEmpty()).toList();
    }
}
