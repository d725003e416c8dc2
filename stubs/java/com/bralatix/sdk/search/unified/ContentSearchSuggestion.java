// Stand-in for the host server's SDK: a suggestion shown while search text is typed.
package com.bralatix.sdk.search.unified;

public interface ContentSearchSuggestion {}
