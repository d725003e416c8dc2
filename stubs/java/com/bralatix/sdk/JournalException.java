// Stand-in for the host server's SDK: a journal document could not be read.
package com.bralatix.sdk;

public class JournalException extends Exception {
    public JournalException(String message) {
        super(message);
    }
}
