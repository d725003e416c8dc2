/*
 * Indexing document for a single file whose body is streamed through the content writer provider
 * of its indexing context, while field handling and metadata-only mode come from the parent class.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.File;

import org.apache.solr.client.solrj.request.RequestWriter;

public final class SolrFileIndexingDocument extends SolrIndexingDocument<File>
{
    public SolrFileIndexingDocument(
        final File file,
        final SolrIndexingContext<?> indexingContext,
        final SolrIndexingDocumentData<?> wrapped,
        final boolean metadataOnly
    )
    {
        super(file, indexingContext, wrapped, metadataOnly);
    }

    @Override
    public final RequestWriter.ContentWriter getContentWriter()
    {
        // Only a positive byte size asks the provider for a writer; an empty file gets null, so no
        // content body goes with its fields.
        if (this.sourceDocument.getByteSize() > 0L)
        {
            return this.indexingContext.getContentWriterProvider().get(
                this.sourceDocument
            );
        }
        else
        {
            return null;
        }
    }
}
