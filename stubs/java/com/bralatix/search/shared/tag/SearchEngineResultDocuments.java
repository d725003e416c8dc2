// Stand-in for the host server's shared search tags: the result documents tag keeps its current hit in the scope.
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.sdl.Scope;

public final class SearchEngineResultDocuments {
    private SearchEngineResultDocuments() {}

    public static <T> T getCurrentSearchResult(Scope scope, Class<T> type) {
        return scope.getGlobalVariable("search_document", type);
    }
}
