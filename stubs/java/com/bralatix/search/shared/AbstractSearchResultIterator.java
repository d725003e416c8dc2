// Stand-in for the host server's shared search code: the hits of one page, converted one by one.
package com.bralatix.search.shared;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.search.AbstractSearchResult;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractSearchResultIterator<D, L extends List<D>> implements SearchResultIterator<D> {
    protected final Context context;
    protected final L resultList;
    private final Iterator<D> iter;

    protected AbstractSearchResultIterator(Context context, L resultList) {
        this.context = context;
        this.resultList = resultList;
        this.iter = resultList.iterator();
    }

    protected abstract AbstractSearchResult<D> convert(D result);

    @Override
    public final boolean hasNext() {
        return iter.hasNext();
    }

    @Override
    public final AbstractSearchResult<D> next() {
        return convert(iter.next());
    }
}
