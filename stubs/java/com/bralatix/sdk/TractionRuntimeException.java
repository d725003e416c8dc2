// Stand-in for the host server's SDK: an unexpected failure.
package com.bralatix.sdk;

public class TractionRuntimeException extends RuntimeException {
    public TractionRuntimeException(String message) {
        super(message);
    }
}
