// Stand-in for the host server's SDK: a failure that carries the HTTP status to answer with.
package com.bralatix.sdk.http;

public interface HasResponseCode {
    int getHttpResponseStatusCode();

    /** False for a friendly failure that is shown to the user and not logged as an error. */
    boolean shouldBeReported();
}
