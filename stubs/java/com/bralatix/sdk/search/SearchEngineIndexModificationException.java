// Stand-in for the host server's SDK: the search engine's index could not be changed.
package com.bralatix.sdk.search;

public class SearchEngineIndexModificationException extends Exception {
    public SearchEngineIndexModificationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SearchEngineIndexModificationException(Throwable cause) {
        super(cause);
    }
}
