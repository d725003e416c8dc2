/*
 * Builds SolrJ queries through the example engine from name/value search parameters and a results
 * window, and checks the query text, filter queries, paging and highlighting switch that come out.
 * Each test calls build and inspects one part of its result. One test changes a server-wide
 * setting and removes it again in a finally block, so the other tests see the default.
 */
package com.bralatix.search.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.SearchQuery;
import example.SolrCommands;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** How SolrQuery builds Solr's request from the host's search parameters. */
class SolrQueryTest {
    /**
     * nameValues alternates names and values. A repeated name collects its values in order, and an
     * odd count throws ArrayIndexOutOfBoundsException when the last name has no value.
     */
    static org.apache.solr.client.solrj.SolrQuery build(int offset, int max, String... nameValues) {
        Context context = SolrCommands.context("alice", new TractionUrl("/traction", Map.of()), null);
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) params.computeIfAbsent(nameValues[i], n -> new ArrayList<>()).add(nameValues[i + 1]);
        JournalRequest jrequest = new JournalRequest(context, null);
        jrequest.setResultsOffset(offset);
        // max is the end of the window, not a row count: offset 20 with max 50 asks for 30 rows.
        jrequest.setMaxResults(max);
        // The engine first turns the parameters into a SolrQuery, which then builds the SolrJ
        // request for this journal request.
        return SolrCommands.engine().createQuery(context, new SearchQuery.Parameters(params)).createQuery(jrequest);
    }

    @Test
    void refusesDangerousParsersUnlessTheSettingAllowsThem() {
        // Without the setting, an xmlparser local-params query in advanced mode is refused.
        assertThrows(MessageException.class, () -> build(0, 10, "q", "{!xmlparser v='<a/>'}", "searchtype", "adv"));
        ServerSettings settings = ServerConfiguration.getInstance().getServer().getSettings();
        settings.setProperty("solr_allow_dangerous_queries", "true");
        try {
            assertEquals("{!boost b=hwboost}{!xmlparser v='<a/>'}", build(0, 10, "q", "{!xmlparser v='<a/>'}", "searchtype", "adv").getQuery());
        } finally {
            // Removing the property in finally means a failed assertion cannot leave dangerous
            // queries allowed for the tests that follow.
            settings.remove("solr_allow_dangerous_queries");
        }
    }

    @Test
    void escapesSimpleTextAndPassesAdvancedTextAsTyped() {
        // Simple text gets backslashes before the colon and the parentheses, and the word AND is
        // quoted, so none of them acts as query syntax. Every query is prefixed with the hwboost
        // boost.
        assertEquals("{!boost b=hwboost}a\\:b \\(c\\) \"AND\"", build(0, 10, "q", "a:b (c) AND").getQuery());
        assertEquals("{!boost b=hwboost}title:(a b) AND c", build(0, 10, "q", "title:(a b) AND c", "searchtype", "adv").getQuery());
    }

    @Test
    void wrapsTheTypeFilterInParenthesesOnlyForSeveralTypes() {
        assertEquals(true, Arrays.asList(build(0, 10, "q", "x", "type", "entry").getFilterQueries()).contains("type:entry"));
        assertEquals(true, Arrays.asList(build(0, 10, "q", "x", "type", "entry,file").getFilterQueries()).contains("(type:entry OR type:file)"));
    }

    @Test
    void customCreationdateFilterSuppressesTheDateRange() {
        // The dates widen to whole UTC days: the start at 00:00:00Z and the end at 23:59:59.999Z.
        assertEquals(true, Arrays.asList(build(0, 10, "q", "x", "start", "2024-01-01", "end", "2024-12-31").getFilterQueries())
                .contains("creationdate:[2024-01-01T00:00:00Z TO 2024-12-31T23:59:59.999Z]"));
        List<String> custom = Arrays.asList(build(0, 10, "q", "x", "start", "2024-01-01", "filter", "creationdate:[NOW-7DAYS TO NOW]").getFilterQueries());
        // With a creationdate filter of its own, the start date adds no range, which leaves that
        // filter as the only creationdate clause.
        assertEquals(List.of("creationdate:[NOW-7DAYS TO NOW]"), custom.stream().filter(f -> f.contains("creationdate")).toList());
    }

    @Test
    void requestsTheRemainingRowsOfTheWindowUpTo1000() {
        org.apache.solr.client.solrj.SolrQuery window = build(20, 50, "q", "x");
        assertEquals(List.of(20, 30), List.of(window.getStart(), window.getRows()));
        // A window ending at 5000 is capped at 1000 rows.
        assertEquals(1000, build(0, 5000, "q", "x").getRows());
    }

    @Test
    void turnsHighlightingOffForMatchAll() {
        // An empty q, which matches everything, turns highlighting off, while any text turns it
        // on.
        assertEquals("false", build(0, 10, "q", "").get("hl"));
        assertEquals("true", build(0, 10, "q", "x").get("hl"));
    }
}
