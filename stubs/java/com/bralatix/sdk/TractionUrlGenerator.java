// Stand-in for the host server's SDK: makes a URL of the host for a request.
package com.bralatix.sdk;

public interface TractionUrlGenerator {
    TractionUrl getUrl(Context context);
}
