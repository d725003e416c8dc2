package com.bralatix.search.solr.view;

import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.search.shared.view.SearchAdmin;
import com.bralatix.search.solr.SolrEngine;

/**
 * Dynamically programmed view component that presents the search admin page for the
 * Solr search engine.
**/
public class SolrAdmin
extends SearchAdmin
{
    public SolrAdmin (ViewAssembly assembly)
    {
        super (assembly);
    }

    /**
     * Final and narrowed to SolrEngine, so this page always administers the engine returned by
     * SolrEngine.get().
     */
    @Override
    protected final SolrEngine getEngine()
    {
        return SolrEngine.get();
    }
}
