/*
 * Describes a POST to the "/update/extract" handler that carries the body writer set on it, so the
 * indexing code can stream a document's content with its parameters.
 */
package com.bralatix.search.solr;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.RequestWriter;

/**
 * Update request to the extracting handler that carries its own
 * {@link RequestWriter.ContentWriter ContentWriter}.
 */

public final class TractionStreamingUpdateRequest extends AbstractUpdateRequest {
    private static final long serialVersionUID = -4817887718540279625L;
    private RequestWriter.ContentWriter contentWriter;

    public TractionStreamingUpdateRequest() {
        super(SolrRequest.METHOD.POST, "/update/extract");
    }

    public RequestWriter.ContentWriter getContentWriter(String expectedType) {
        // The expected type is ignored; this returns whatever writer was last set, or null if none
        // was.
        return contentWriter;
    }

    public final void setContentWriter(RequestWriter.ContentWriter contentWriter) {
        this.contentWriter = contentWriter;
    }
}
