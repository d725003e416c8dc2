// Stand-in for the host server's SDK: conversions between strings and native values.
package com.bralatix.sdk.props;

import java.util.List;

public final class NativeTypeConversion {
    private NativeTypeConversion() {}

    public static int stringToInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Adds the comma- or space-separated values of {@code value} to {@code list}. */
    public static void string2list(String value, List<String> list) {
        for (String item : value.split("[,\\s]+")) {
            if (!item.isEmpty()) list.add(item);
        }
    }

    /** "true"/"false" (any case, trimmed); anything else gives {@code defaultValue}. */
    public static boolean stringToBoolean(String value, boolean defaultValue) {
        if (value == null) return defaultValue;
        String v = value.trim();
        if (v.equalsIgnoreCase("true")) return true;
        if (v.equalsIgnoreCase("false")) return false;
        return defaultValue;
    }

    public static String booleanToString(Boolean value) {
        return value == null ? null : value.toString();
    }

    public static String longToString(long value) {
        return Long.toString(value);
    }
}
