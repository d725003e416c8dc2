/*
 * Indexes an entry by sending its content to Solr as a complete HTML document with no title, as a
 * text/html string payload.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.search.AbstractIndexingDocument;

import org.apache.solr.client.solrj.request.RequestWriter;

public final class SolrEntryIndexingDocument extends SolrIndexingDocument<Entry> {
    private static final String ENTRY_CONTENT_TYPE = "text/html";

    private static final String getEntryHtmlDocument(Entry entry) {
        return AbstractIndexingDocument.getEntryContentAsHtmlDocument(entry, AbstractIndexingDocument.TitleIncludeMode.NONE);
    }

    private static final RequestWriter.ContentWriter getContentWriter(Entry entry) {
        return new RequestWriter.StringPayloadContentWriter(getEntryHtmlDocument(entry), ENTRY_CONTENT_TYPE);
    }

    public SolrEntryIndexingDocument(Entry source, SolrIndexingContext<?> indexingContext, SolrIndexingDocumentData<?> wrapped, boolean metadataOnly) {
        super(source, indexingContext, wrapped, metadataOnly);
    }

    @Override
    public final RequestWriter.ContentWriter getContentWriter() {
        // Renders the entry again on every call, so each writer holds its own HTML string built
        // from the entry's content at that moment.
        return getContentWriter(this.sourceDocument);
    }
}
