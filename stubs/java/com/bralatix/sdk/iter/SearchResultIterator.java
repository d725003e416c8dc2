// Stand-in for the host server's SDK: the hits of one page of a query result.
package com.bralatix.sdk.iter;

import com.bralatix.sdk.search.AbstractSearchResult;
import java.util.Iterator;

public interface SearchResultIterator<D> extends Iterator<AbstractSearchResult<D>> {
    long getResultCount();

    long getOffset();

    SearchResultIterator<D> copy();

    int getSortOrder();
}
