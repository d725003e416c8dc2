// Stand-in for the host server's commons library: object helpers.
package com.tractionsoftware.commons.util;

import java.util.Collection;
import java.util.Objects;

public final class ObjectsUtil {
    private ObjectsUtil() {}

    public static String[] toStringArray(Collection<?> values) {
        return values.stream().map(value -> Objects.toString(value, null)).toArray(String[]::new);
    }

    public static String safeToString(Object value, String nullValue) {
        return value == null ? nullValue : value.toString();
    }

    /** The constant named {@code name} ignoring case, else {@code defaultValue}. */
    public static <E extends Enum<E>> E enumFromString(Class<E> type, String name, E defaultValue) {
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(name)) return constant;
        }
        return defaultValue;
    }
}
