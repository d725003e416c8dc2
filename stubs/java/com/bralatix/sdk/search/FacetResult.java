// Stand-in for the host server's SDK: a facet of a query result, with its buckets.
package com.bralatix.sdk.search;

import java.util.Iterator;

public interface FacetResult<Q, D> {
    Facet getFacet();

    long getHitCount();

    int getMaxScore();

    int getMinScore();

    double getMeanScore();

    Iterator<FacetBucket> getBuckets();
}
