/*
 * Indexing context for Solr that also hands out the provider of file content writers.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.search.Batch;
import com.bralatix.sdk.search.IndexingContext;

public interface SolrIndexingContext<B extends Batch> extends IndexingContext<B>
{
    public abstract FileContentWriterProvider getContentWriterProvider();
}
