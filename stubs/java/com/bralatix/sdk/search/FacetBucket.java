// Stand-in for the host server's SDK: one value of a facet and its hits.
package com.bralatix.sdk.search;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;

public interface FacetBucket {
    String getName();

    String getDisplayName();

    long getHitCount();

    String getRawFilter();

    CTractionUrl getUrlForFilteredSearch(TractionUrlGenerator urlgen);
}
