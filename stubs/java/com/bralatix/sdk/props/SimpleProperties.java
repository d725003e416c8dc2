// Stand-in for the host server's SDK: typed reads of a property source.
package com.bralatix.sdk.props;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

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

    public static String loadString(GetProperty props, String name, String defaultValue) {
        String value = props.getProperty(name);
        return value == null ? defaultValue : value;
    }

    public static boolean loadBoolean(GetProperty props, String name, boolean defaultValue) {
        return NativeTypeConversion.stringToBoolean(props.getProperty(name), defaultValue);
    }

    /** The values of a property listed with commas or spaces between them. */
    public static Set<String> loadSet(GetProperty props, String name) {
        Set<String> values = new LinkedHashSet<>();
        String value = props.getProperty(name);
        if (value != null) {
            Arrays.stream(value.split("[,\\s]+")).filter(v -> !v.isEmpty()).forEach(values::add);
        }
        return values;
    }

    /** A setting the host keeps encrypted; this stand-in keeps it plain and returns it as stored. */
    public static String loadLicenseEncrypted(GetProperty props, String name) {
        return props.getProperty(name);
    }

    public static GetProperty emptyGetProperty() {
        return asGetPutProperty(new LinkedHashMap<>());
    }

    public static GetProperty asGetProperty(Map<String, String> values) {
        return asGetPutProperty(values);
    }

    /** A view of {@code values}: writes go to the map. */
    public static GetPutProperty asGetPutProperty(Map<String, String> values) {
        return new GetPutProperty() {
            @Override
            public String getProperty(String name) {
                return values.get(name);
            }

            @Override
            public Set<String> getPropertyNames() {
                return values.keySet();
            }

            @Override
            public void setProperty(String name, String value) {
                values.put(name, value);
            }
        };
    }
}
