/*
 * Wraps one SolrDocument as an SDK search result and adds two pseudo fields: the highlighted text
 * and the explain output, both computed by SolrSearchResultIterator. Snippets prefer the highlight
 * and otherwise fall back to a truncated head of the indexed body. Field lookups go through
 * SolrUtil, except for the two pseudo-field names, which are served from this object.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.search.AbstractSearchResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.Transformer;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.common.SolrDocument;

public final class SolrSearchResult extends AbstractSearchResult<SolrDocument> {
    public static final String PSEUDO_FIELD_NAME_EXPLAIN = "_explain_";
    public static final String PSEUDO_FIELD_NAME_HIGHLIGHTED = "highlighted";

    private final class SolrSearchResultGetProperty extends AbstractSearchResult.AbstractSearchResultGetProperty {
        private SolrSearchResultGetProperty() {
            super();
        }

        /**
         * Adds each pseudo field only when its value is non-null, unlike the outer getFieldNames,
         * which always lists the explain field.
         */
        @SuppressWarnings("unchecked")
        public final Set<String> getFieldNames() {
            Set<String> ret = new LinkedHashSet<>(rawResult.getFieldNames());

            if (highlighted != null)
                ret.add(PSEUDO_FIELD_NAME_HIGHLIGHTED);
            if (explainResult != null)
                ret.add(PSEUDO_FIELD_NAME_EXPLAIN);
            return ret;
        }
    }

    private final String explainResult;
    private final String highlighted;

    public SolrSearchResult(Context context, SolrDocument rawResult, String highlighted, String explainResult) {
        super(context, rawResult);
        this.highlighted = highlighted;
        this.explainResult = explainResult;
    }

    @Override
    public final SearchEngine getEngine() {
        return SolrEngine.get();
    }

    @Override
    public final String getDocumentId() {
        return SolrUtil.getDocumentId(rawResult);
    }

    protected final AbstractSearchResult.AbstractSearchResultGetProperty createSearchResultGetProperty() {
        return new SolrSearchResultGetProperty();
    }

    @Override
    public final String getSnippetHtml() {
        // The highlight is already HTML, so it is returned as is; the text head is plain and has
        // to be formatted for HTML.
        if (StringUtils.isNotBlank(highlighted))
            return highlighted;

        return TextFormat.TEXT_ONLY_FOR_HTML.getFormattedOutput(getTextHeadSnippet());
    }

    @Override
    public final String getSnippetText() {
        // The highlight is HTML, so its markup is stripped to give plain text.
        if (StringUtils.isNotBlank(highlighted))
            return Transformer.htmlToTextOnly().transform(highlighted);

        return getTextHeadSnippet();
    }

    /** Try to return a snippet from the head of the full text. */
    @Override
    public final String getTextHeadSnippet() {
        // Blank or missing body-head text gives an empty string rather than null.
        String textHead = getFirstFieldValueConvertedToString(SolrConfig.INDEX_DOCUMENT_BODY_HEAD);
        if (StringUtils.isBlank(textHead))
            return "";
        // The length limit comes from the current user's snippet-size preference, so the same
        // document can give different snippets to different users.
        final int preferredMaxSnippetLength = getContext().getUser().getUserPreferences(getContext()).getSnippetSize()
                .getMaxResultLength();
        // Whitespace runs are collapsed before truncation, and "..." is passed as the truncation
        // marker.
        return SnippetUtil.truncateTokenized(StringUtils.normalizeSpace(textHead).trim(), preferredMaxSnippetLength,
                "...");
    }

    protected final Object getFirstFieldValue(String name) {
        // Pseudo fields return an empty string instead of null when there is no highlight or
        // explain value.
        if (PSEUDO_FIELD_NAME_HIGHLIGHTED.equals(name))
            return StringUtils.defaultString(highlighted);

        if (PSEUDO_FIELD_NAME_EXPLAIN.equals(name))
            return StringUtils.defaultString(explainResult);

        // Any other name is read from the Solr document itself.
        return SolrUtil.getFirstFieldValue(rawResult, name);
    }

    @Override
    public final Collection<String> getFieldNames() {
        // Keeps the document's own field order and appends the explain pseudo field after it.
        Set<String> ret = new LinkedHashSet<>(rawResult.getFieldNames());

        // We always add the explain field (even if null).

        ret.add(PSEUDO_FIELD_NAME_EXPLAIN);
        return ret;
    }

    protected final Icon getThumbnailPreviewIconFromEngine(CJournalRequest jrequest) {
        // The Solr engine supplies no thumbnail icon.
        return null;
    }
}
