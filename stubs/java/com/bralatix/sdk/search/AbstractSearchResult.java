// Stand-in for the host server's SDK: one hit of a query result.
package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

public abstract class AbstractSearchResult<D> {
    private final Context context;
    protected final D rawResult;

    protected AbstractSearchResult(Context context, D rawResult) {
        this.context = context;
        this.rawResult = rawResult;
    }

    public final Context getContext() {
        return context;
    }

    public abstract SearchEngine getEngine();

    public abstract String getDocumentId();

    public abstract String getSnippetHtml();

    public abstract String getSnippetText();

    public abstract String getTextHeadSnippet();

    public abstract Collection<String> getFieldNames();

    protected abstract Object getFirstFieldValue(String name);

    protected abstract AbstractSearchResultGetProperty createSearchResultGetProperty();

    /** The hit's fields, read by name. */
    public final GetProperty getProperties() {
        return createSearchResultGetProperty();
    }

    public final String getFirstFieldValueConvertedToString(String name) {
        Object value = getFirstFieldValue(name);
        if (value instanceof Date date) return date.toInstant().toString();
        return value == null ? null : value.toString();
    }

    protected abstract class AbstractSearchResultGetProperty implements GetProperty {
        public abstract Set<String> getFieldNames();

        @Override
        public String getProperty(String name) {
            return getFieldNames().contains(name) ? getFirstFieldValueConvertedToString(name) : null;
        }
    }
}
