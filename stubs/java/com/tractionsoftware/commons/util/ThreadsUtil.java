// Stand-in for the host's commons library: thread helpers.
package com.tractionsoftware.commons.util;

public final class ThreadsUtil {
    private ThreadsUtil() {}

    /** Sleeps {@code millis}; an interrupt ends the sleep early and stays set. */
    public static void tryToSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
