// Stand-in for the host server's SDK: a file's content could not be loaded.
package com.bralatix.sdk;

public class DocumentLoadFailedException extends Exception {
    public DocumentLoadFailedException(String message) {
        super(message);
    }
}
