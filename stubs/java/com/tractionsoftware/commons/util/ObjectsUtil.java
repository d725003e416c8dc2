// Stand-in for the host's commons library: object helpers.
package com.tractionsoftware.commons.util;

public final class ObjectsUtil {
    private ObjectsUtil() {}

    /** The constant of {@code type} named {@code name} (any case), else {@code defaultValue}. */
    public static <E extends Enum<E>> E enumFromString(Class<E> type, String name, E defaultValue) {
        if (name != null) {
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(name.trim())) return constant;
            }
        }
        return defaultValue;
    }
}
