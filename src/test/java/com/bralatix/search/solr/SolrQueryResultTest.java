/*
 * Hands hand-made Solr response sections to SolrQueryResult and checks what it reads from them:
 * facet buckets with their counts and filters, and the spell checker's suggested words. The helper
 * result puts one named section beside an empty document list in a QueryResponse, so each test
 * exercises one part of the response.
 */
package com.bralatix.search.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import example.SolrCommands;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.util.NamedList;
import org.junit.jupiter.api.Test;

/** The facet buckets and spell-check suggestions of a Solr response. */
class SolrQueryResultTest {
    /** The result of a Solr response holding {@code section} under {@code name}. */
    private static SolrQueryResult result(String name, NamedList<Object> section) {
        // Its return value is discarded; only the call itself is needed before the context is
        // built.
        SolrCommands.engine();
        Context context = SolrCommands.context("alice", new TractionUrl("/traction", Map.of()), null);
        QueryResponse raw = new QueryResponse();
        // Map.of refuses duplicate keys, so name must not be "response", which already holds the
        // empty hit list.
        raw.setResponse(new NamedList<>(Map.of("response", new SolrDocumentList(), name, section)));
        return new SolrQueryResult(context, SolrQuery.createInstanceNormal(context), raw, null, 0);
    }

    @Test
    void skipsZeroCountBucketsAndQuotesEscapedSpacesInFilters() {
        // Buckets are added one by one rather than through Map.of, which has no iteration order,
        // so the expected bucket order holds.
        NamedList<Object> tags = new NamedList<>(Map.of());
        tags.add("big red", 3L);
        tags.add("blue", 0L);
        tags.add("green", 1L);
        List<String> buckets = new ArrayList<>();
        result("facet_counts", new NamedList<>(Map.of("facet_fields", new NamedList<>(Map.of("tags", tags))))).getAllFacetResults().get(0).getBuckets()
                .forEachRemaining(b -> buckets.add(b.getDisplayName() + "=" + b.getHitCount() + " " + b.getRawFilter()));
        // blue, with a count of 0, is left out; the space in "big red" makes its filter quoted,
        // while green stays bare.
        assertEquals(List.of("big red=3 tags:\"big red\"", "green=1 tags:green"), buckets);
    }

    @Test
    void offersTheSpellCheckersAlternatives() {
        NamedList<Object> suggestion = new NamedList<>(Map.of("numFound", 2, "startOffset", 0, "endOffset", 8));
        suggestion.add("suggestion", List.of("pipeline", "pipelines"));
        // The suggestions are keyed by the misspelled word, and the expected alternatives keep the
        // order of the suggestion list.
        NamedList<Object> suggestions = new NamedList<>(Map.of("pipelene", suggestion));
        assertEquals(List.of("pipeline", "pipelines"),
                result("spellcheck", new NamedList<>(Map.of("suggestions", suggestions))).getAlternativeQuerySuggestions());
    }
}
