// Stand-in for the host server's SDK: a journal document that a search engine indexes.
package com.bralatix.sdk.search;

public interface Document {
    /** "project.type.id", e.g. "1.entry.3": unique in the journal. */
    String getDocumentIdForSearchIndex();
}
