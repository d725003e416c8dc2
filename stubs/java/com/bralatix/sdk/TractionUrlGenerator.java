// Stand-in for the host server's SDK: makes the host's URLs.
package com.bralatix.sdk;

public class TractionUrlGenerator {
    private final String baseUrl;
    private int fullyQualifyMode;

    /** {@code baseUrl}: the scheme, host and port the request came to. */
    public TractionUrlGenerator(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** 0: paths stay as given; 1: they are made absolute. */
    public TractionUrlGenerator setFullyQualifyMode(int mode) {
        this.fullyQualifyMode = mode;
        return this;
    }

    public String fullyQualify(String path) {
        return fullyQualifyMode == 0 ? path : baseUrl + path;
    }
}
