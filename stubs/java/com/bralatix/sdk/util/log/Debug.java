// Stand-in for the host server's SDK: the server log (here standard error).
package com.bralatix.sdk.util.log;

public final class Debug {
    /** A log category. */
    public static final class Category {
        private final String name;

        private Category(String name) {
            this.name = name;
        }
    }

    public static final Category auth = new Category("auth");
    public static final Category extidentity = new Category("extidentity");

    private Debug() {}

    public static void logError(Throwable error, String message) {
        log("ERROR", null, error, message);
    }

    public static void logSevere(Throwable error, String message) {
        log("SEVERE", null, error, message);
    }

    public static void logWarning(String message) {
        log("WARNING", null, null, message);
    }

    public static void logWarning(Category category, Throwable error, String message) {
        log("WARNING", category, error, message);
    }

    private static void log(String level, Category category, Throwable error, String message) {
        System.err.println(level + (category == null ? "" : " [" + category.name + "]") + ": " + message
                + (error == null ? "" : " (" + error + ")"));
    }
}
