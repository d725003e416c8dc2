// Stand-in for the host server's SDK: scores how well a text matches a query.
package com.bralatix.sdk.search.unified;

public interface SearchResultScorer<T> {
    /** A score up to {@code scale}; 0 or less is no match. */
    double getMatchScore(T item, String text, double scale);
}
