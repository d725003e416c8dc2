// Stand-in for the host server's SDK: I/O helpers.
package com.bralatix.sdk.util;

public final class IOUtil {
    private IOUtil() {}

    /** Closes {@code resource} when it is not null, logging instead of throwing. */
    public static void close(AutoCloseable resource) {
        if (resource == null) return;
        try {
            resource.close();
        } catch (Exception e) {
            System.err.println("WARNING close failed: " + e);
        }
    }
}
