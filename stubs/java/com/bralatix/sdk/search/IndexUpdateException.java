// Stand-in for the host server's SDK: the search index could not take a document.
package com.bralatix.sdk.search;

public class IndexUpdateException extends Exception {
    public IndexUpdateException(String message) {
        super(message);
    }
}
