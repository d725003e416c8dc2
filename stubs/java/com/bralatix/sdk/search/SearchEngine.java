// Stand-in for the host server's SDK: a search engine, and the host's registry of them by name.
package com.bralatix.sdk.search;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SearchEngine {
    private static final Map<String, SearchEngine> ENGINES = new ConcurrentHashMap<>();

    /** The engine the host registered under {@code name}, or null. */
    public static SearchEngine get(String name) {
        return ENGINES.get(name);
    }

    public static void register(String name, SearchEngine engine) {
        ENGINES.put(name, engine);
    }

    public abstract SearchConnector getSearchConnector();

    /** How the engine's server is shown to administrators; a null version is unknown. */
    public record ProductDisplay(String serverName, String versionId) {}
}
