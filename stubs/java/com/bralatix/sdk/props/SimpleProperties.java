// Stand-in for the host server's SDK: typed reads of a property source.
package com.bralatix.sdk.props;

import java.util.Properties;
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

    public static String loadString(GetProperty props, String name) {
        return loadString(props, name, null);
    }

    public static String loadString(GetProperty props, String name, String defaultValue) {
        String value = props.getProperty(name);
        return value == null ? defaultValue : value.trim();
    }

    public static int loadInt(GetProperty props, String name, int defaultValue) {
        return (int) loadLong(props, name, defaultValue);
    }

    public static boolean loadBoolean(GetProperty props, String name) {
        return loadBoolean(props, name, false);
    }

    public static boolean loadBoolean(GetProperty props, String name, boolean defaultValue) {
        String value = props.getProperty(name);
        return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** A copy of {@code props}; empty when {@code props} is. */
    public static GetProperty asGetProperty(Properties props) {
        PropertiesGetProperty ret = new PropertiesGetProperty();
        ret.putAll(props);
        return ret;
    }

    /** Plain properties read as a property source. */
    public static class PropertiesGetProperty extends Properties implements GetProperty {}

    /** The values of a property listed with commas or spaces between them. */
    public static Set<String> loadSet(GetProperty props, String name) {
        Set<String> values = new LinkedHashSet<>();
        String value = props.getProperty(name);
        if (value != null) {
            for (String item : value.split("[,\\s]+")) {
                if (!item.isEmpty()) values.add(item);
            }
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
