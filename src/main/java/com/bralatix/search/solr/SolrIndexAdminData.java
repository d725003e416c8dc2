/*
 * Adds Solr document counts to a scope for the scoping engine. modifyScopeCustom runs one count
 * query, built and sent by getSearchableCount through the engine's connector. It publishes the
 * result both as solr_searchable and as the total entry of a searchableCount map. Any exception
 * along the way is caught and its message is stored as engine_error instead, so neither count
 * variable is set on failure.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.IndexAdminData;
import com.bralatix.sdk.search.SearchFailedException;

import java.util.HashMap;
import java.util.Map;

import org.apache.solr.client.solrj.response.QueryResponse;

/**
 * Utility class for providing Solr-specific dynamic information to the scoping engine.
 */
public final class SolrIndexAdminData extends IndexAdminData
{
    /**
     * Engine given at construction; it supplies both the search connector and the internal query
     * used for counting.
     */
    private final SolrEngine engine;

    public SolrIndexAdminData(final SolrEngine engine)
    {
        this.engine = engine;
    }


    ////////////////////////////////////////////////////////////////////////////////
    // external properties
    ////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public final SolrEngine getEngine()
    {
        return this.engine;
    }


    ////////////////////////////////////////////////////////////////////////////////
    // scoping
    ////////////////////////////////////////////////////////////////////////////////
        
    @Override
    protected final void modifyScopeCustom(final Scope scope)
    {
        SolrConnector connector = this.engine.getSearchConnector();
        CJournalRequest jrequest = scope.getCurrentJournalRequest();

        try
        {
            JournalRequest jreq = jrequest.copy();
            jreq.setResultsOffset(0);
            jreq.setMaxResults(1);
            
            //get total searchable count:
            long total = this.getSearchableCount(jrequest, this.engine, connector, "");
            scope.setVariable("solr_searchable", total);

            // The external entry is always zero here and total repeats solr_searchable, so a count
            // of 1200 gives external=0 and total=1200.
            Map<String, Long> searchableCounts = new HashMap<String, Long>();
            searchableCounts.put("external", 0L);
            searchableCounts.put("total", total);
            scope.setVariable("searchableCount", searchableCounts);
        }
        catch (Exception e)
        {
            // Reached when the count query fails; solr_searchable and searchableCount stay unset,
            // and the stored message can be null if the exception carries none.
            scope.setVariable("engine_error", e.getMessage());
        }
    }
    
    /**
     * Counts every document matching the all-documents query plus the optional filter; a null
     * filter adds no filter query.
     */
    private final long getSearchableCount(
        final CJournalRequest jrequest,
        final SolrEngine engine,
        final SolrConnector connector,
        final String filter
    ) throws SearchFailedException, AuthenticationException
    {
        SolrQuery query = engine.createInternalQuery(jrequest.getContext(), null);

        //count query just needs to get a count; no results are returned
        query.setQuery("*:*");
        if (filter != null)
        {
            query.setFilter(filter);
        }
        JournalRequest jreq = jrequest.copy();
        jreq.setResultsOffset(0);        
        // Zero maximum results asks the connector for no rows, so only numFound from the result
        // list is read.
        jreq.setMaxResults(0);
        QueryResponse response = connector.search(jreq, query);
        return response.getResults().getNumFound();
    }
}
