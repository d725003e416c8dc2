// Stand-in for the host server's SDK: the response is complete; the host does nothing more for it.
package com.bralatix.sdk.view;

public class ViewCompleteException extends RuntimeException {
    public ViewCompleteException() {
        super(null, null, false, false);
    }
}
