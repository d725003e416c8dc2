// Stand-in for the host server's SDK: the result of running a search query.
package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.props.GetProperty;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class AbstractQueryResult<Q, R, D> {
    protected final Context context;
    protected final SearchQuery<Q, D> query;
    protected final R rawResponse;
    private final Exception error;
    private final int sdkSortOrder;

    protected AbstractQueryResult(Context context, SearchQuery<Q, D> query, R rawResponse, Exception error, int sdkSortOrder) {
        this.context = context;
        this.query = query;
        this.rawResponse = rawResponse;
        this.error = error;
        this.sdkSortOrder = sdkSortOrder;
    }

    /** The engine's own response; null when the search failed. */
    public final R getRawResponse() {
        return rawResponse;
    }

    public final int getSdkSortOrder() {
        return sdkSortOrder;
    }

    /** Why the search failed, or null. */
    public final SearchFailedException getError() {
        if (error == null) return null;
        return error instanceof SearchFailedException e ? e : searchFailedExceptionFromException(error);
    }

    /** The result's properties; {@code time_<name>} are its timings in ms. */
    public final GetProperty getProperties() {
        return createQueryResultGetProperty();
    }

    public abstract SearchResultIterator<D> getSearchResultIterator();

    public abstract long getCount();

    public abstract long getOffset();

    public abstract long getTotalTimeMs();

    public abstract boolean isRelaxed();

    public abstract List<String> getAlternativeQuerySuggestions();

    public abstract List<? extends FacetResult<Q, D>> getAllFacetResults();

    protected abstract Object getRawProperty(String name);

    protected abstract SearchFailedException searchFailedExceptionFromException(Exception wrapped);

    protected abstract QueryResultGetProperty createQueryResultGetProperty();

    protected abstract long getTimingValueMs(String name);

    protected abstract class QueryResultGetProperty implements GetProperty {
        public abstract Set<String> getResultPropertyNames();

        protected abstract Set<String> getTimingPropertyNames();

        @Override
        public String getProperty(String name) {
            if (name.startsWith("time_") && getTimingPropertyNames().contains(name.substring(5))) {
                return String.valueOf(getTimingValueMs(name.substring(5)));
            }
            return getResultPropertyNames().contains(name) ? Objects.toString(getRawProperty(name), null) : null;
        }
    }

    protected abstract class AbstractFacetResult implements FacetResult<Q, D> {
        protected final Object rawFacet;

        protected AbstractFacetResult(Object rawFacet) {
            this.rawFacet = rawFacet;
        }
    }
}
