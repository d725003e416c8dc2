// Stand-in for the host server's SDK: the principal cache's preload and refresh requests.
package com.bralatix.sdk.admin;

import java.util.Date;

public final class PrincipalCacheFiller {
    private PrincipalCacheFiller() {}

    /** One preload or refresh: the data must be at least as fresh as the requested time. */
    public static final class Tracker {
        private final Date requestedFreshness;

        public Tracker(Date requestedFreshness) {
            this.requestedFreshness = requestedFreshness;
        }

        public Date getRequestedFreshness() {
            return requestedFreshness;
        }
    }
}
