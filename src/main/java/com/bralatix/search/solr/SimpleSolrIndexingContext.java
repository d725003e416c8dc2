/*
 * Solr indexing context that adds a content-writer provider to the shared indexing state and
 * always reports the registered Solr engine.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.Batch;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SimpleAbstractIndexingContext;

public class SimpleSolrIndexingContext<B extends Batch> extends SimpleAbstractIndexingContext<B> implements SolrIndexingContext<B> {
    private final FileContentWriterProvider streams;

    public SimpleSolrIndexingContext(Context context, B batch, boolean includeData, FileContentWriterProvider streams) {
        super(context, batch, includeData);

        this.streams = streams;
    }

    @Override
    public final SearchEngine getEngine() {
        // Looked up on each call through the engine registry rather than stored with the context.
        return SolrEngine.get();
    }

    @Override
    public final FileContentWriterProvider getContentWriterProvider() {
        return this.streams;
    }
}
