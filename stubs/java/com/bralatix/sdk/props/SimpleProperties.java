// Stand-in for the host server's SDK: typed reads of a property source.
package com.bralatix.sdk.props;

public final class SimpleProperties {
    private SimpleProperties() {}

    public static long loadLong(GetProperty props, String name, long defaultValue) {
        String value = props.getProperty(name);
        if (value == null || value.isBlank()) return defaultValue;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
