// Stand-in for the host server's SDK: conversions between strings and native values.
package com.bralatix.sdk.props;

public final class NativeTypeConversion {
    private NativeTypeConversion() {}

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
