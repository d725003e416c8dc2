// Stand-in for the host server's SDK: Java runtime helpers.
package com.bralatix.sdk.util;

import java.lang.ref.Cleaner;

public final class JavaUtil {
    private JavaUtil() {}

    private static final Cleaner CLEANER = Cleaner.create();

    /** Closes {@code resource} when {@code owner} becomes unreachable, or when the returned action is cleaned. */
    public static Cleaner.Cleanable registerCloseCleanerAction(Object owner, AutoCloseable resource) {
        return CLEANER.register(owner, () -> IOUtil.close(resource));
    }
}
