// Stand-in for the host server's SDK: file name helpers.
package com.bralatix.sdk.util;

public final class JavaFileUtil {
    private JavaFileUtil() {}

    /** {@code name} without its last extension. */
    public static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
