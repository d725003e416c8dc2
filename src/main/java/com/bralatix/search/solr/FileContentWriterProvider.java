/*
 * Adapts an SDK File into a SolrJ request ContentWriter, so the file's bytes and its own content
 * type can be streamed as a Solr request body.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.solr.client.solrj.request.RequestWriter;

public final class FileContentWriterProvider {
    private static final class FileContentWriter implements RequestWriter.ContentWriter {
        private final File file;
        
        private FileContentWriter(File file) {
            this.file = file;
        }
        
        @Override
        public final String getContentType() {
            return this.file.getContentType();
        }
        
        @Override
        public final void write(OutputStream output) throws IOException {
            // Each write opens a fresh stream from the file and closes it afterwards, but leaves
            // the output stream open for the caller.
            try (InputStream input = this.file.getInputStream()) {
                input.transferTo(output);
            }
        }
    }
    
    public final RequestWriter.ContentWriter get(File file) {
        return new FileContentWriter(file);
    }
}
