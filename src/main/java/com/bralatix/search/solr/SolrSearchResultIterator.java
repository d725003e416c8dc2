/*
 * Iterates over one page of Solr documents and turns each into a SolrSearchResult. It attaches
 * per-document highlight and explain text taken from maps keyed by document id. Instances are
 * built through createInstance from a SolrQueryResult, and copy shares the same list and maps.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.search.shared.AbstractSearchResultIterator;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class SolrSearchResultIterator extends AbstractSearchResultIterator<SolrDocument, SolrDocumentList> {
    private final Map<String, Map<String, List<String>>> highlighting;
    private final Map<String, Object> explainResults;
    private final int sortOrder;

    public static final SolrSearchResultIterator createInstance(Context context, SolrQueryResult response,
            int sortOrder) {
        // The raw response is used without a null check, so callers must pass a result whose raw
        // response is set, as SolrQueryResult.getSearchResultIterator ensures.
        if (response == null)
            return null;

        QueryResponse rawResponse = response.getRawResponse();
        SolrDocumentList list = rawResponse.getResults();
        if (list == null)
            return null;

        return new SolrSearchResultIterator(context, list, rawResponse.getHighlighting(), rawResponse.getExplainMap(),
                sortOrder);
    }

    private SolrSearchResultIterator(Context context, SolrDocumentList list,
            Map<String, Map<String, List<String>>> highlighting, Map<String, Object> explainResults, int sortOrder) {
        super(context, list);
        this.highlighting = highlighting;
        this.explainResults = explainResults;
        this.sortOrder = sortOrder;
    }

    @Override
    public final long getResultCount() {
        return resultList.getNumFound();
    }

    @Override
    public final long getOffset() {
        return resultList.getStart();
    }

    @SuppressWarnings("unchecked")
    @Override
    public final SearchResultIterator<SolrDocument> copy() {
        // The copy shares the list and maps with this iterator, which is fine as long as nothing
        // modifies them.
        return new SolrSearchResultIterator(context, resultList, highlighting, explainResults, sortOrder);
    }

    @Override
    protected final SolrSearchResult convert(SolrDocument doc) {
        return new SolrSearchResult(context, doc, getHighlightedText(doc), getExplainResult(doc));
    }

    @Override
    public final int getSortOrder() {
        return sortOrder;
    }

    private final String getHighlightedText(SolrDocument doc) {
        if (highlighting == null)
            return null;

        // The highlighting map is keyed by document id and then by field name; only the "text"
        // field is used.
        Map<String, List<String>> forDoc = highlighting.get(SolrUtil.getDocumentId(doc));
        if (forDoc == null)
            return null;

        List<String> forText = forDoc.get("text");
        if (forText == null)
            return null;

        // Fragments are joined with an ellipsis and a trailing one is added. For example, ["a",
        // "b"] gives "a &hellip; b &hellip;".
        return StringUtil.join(forText, " &hellip; ") + " &hellip;";
    }

    private final String getExplainResult(SolrDocument doc) {
        if (explainResults == null)
            return null;

        // A document with no explain entry gives whatever safeToString returns for null, with "?"
        // passed as its default.
        return ObjectsUtil.safeToString(explainResults.get(SolrUtil.getDocumentId(doc)), "?");
    }
}
