// Stand-in for the host server's SDK: a search failed.
package com.bralatix.sdk.search;

import com.bralatix.sdk.http.HasResponseCode;

public class SearchFailedException extends Exception implements HasResponseCode {
    private final boolean friendly;
    private final int httpResponseCode;

    public SearchFailedException(String message, Throwable cause, boolean friendly, int httpResponseCode) {
        super(message, cause);
        this.friendly = friendly;
        this.httpResponseCode = httpResponseCode;
    }

    @Override
    public int getHttpResponseStatusCode() {
        return httpResponseCode;
    }

    @Override
    public boolean shouldBeReported() {
        return !friendly;
    }
}
