// Stand-in for the host server's SDK: string helpers.
package com.bralatix.sdk.util;

import java.util.Iterator;
import java.util.StringJoiner;

public final class StringUtil {
    private StringUtil() {}

    public static String join(Iterator<?> items, String separator) {
        StringJoiner joined = new StringJoiner(separator);
        items.forEachRemaining(item -> joined.add(String.valueOf(item)));
        return joined.toString();
    }

    public static String join(Iterable<?> items, String separator) {
        return join(items.iterator(), separator);
    }

    public static String join(Iterable<?> items, char separator) {
        return join(items.iterator(), String.valueOf(separator));
    }
}
