// Stand-in for the host server's SDK: the host's log, on standard error.
package com.bralatix.sdk.util.log;

public final class Debug {
    private Debug() {}

    /** A debug channel, on when the system property {@code debug.<name>} is true. */
    public static final class Channel {
        private final String name;

        private Channel(String name) {
            this.name = name;
        }

        public boolean enabled() {
            return Boolean.getBoolean("debug." + name);
        }

        public void println(Object... parts) {
            if (enabled()) {
                StringBuilder line = new StringBuilder("[" + name + "] ");
                for (Object part : parts) line.append(part);
                System.err.println(line);
            }
        }
    }

    public static final Channel log = new Channel("log");
    public static final Channel extsearch = new Channel("extsearch");

    public static void logError(Throwable e, String message) {
        System.err.println("ERROR " + message + ": " + e);
    }

    public static void logWarning(Channel channel, Throwable e, String message) {
        System.err.println("WARNING [" + channel.name + "] " + message + ": " + e);
    }

    public static void logImportantInfo(String message) {
        System.err.println("INFO " + message);
    }

    public static final Channel auth = new Channel("auth");
    public static final Channel extidentity = new Channel("extidentity");

    public static void logWarning(String message) {
        System.err.println("WARNING " + message);
    }

    public static void logSevere(Throwable e, String message) {
        System.err.println("SEVERE " + message + ": " + e);
    }
}
