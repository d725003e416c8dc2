// Stand-in for the host server's SDK: a failure whose message is shown to the user as it is.
package com.bralatix.sdk;

public class MessageException extends TractionRuntimeException {
    public MessageException(String message) {
        super(message);
    }
}
