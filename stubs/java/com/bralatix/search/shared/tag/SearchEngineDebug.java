// Stand-in for the host server's shared search tags: the search debug mode (searchdebug=true).
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchEngine;

public final class SearchEngineDebug {
    private SearchEngineDebug() {}

    public static boolean isDebugModeActiveForView(SearchEngine engine, Context context) {
        return context != null && context.getUrl() != null && SimpleProperties.loadBoolean(context.getUrl(), "searchdebug", false);
    }
}
