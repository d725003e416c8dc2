// Stand-in for the host server's shared search tags: the search tag keeps its result in the scope.
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.sdl.Scope;

public final class SearchEngineSearchTag {
    private SearchEngineSearchTag() {}

    public static <T> T getCurrentResult(Scope scope, Class<T> type) {
        return scope.getGlobalVariable("search_result", type);
    }
}
