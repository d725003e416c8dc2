// Stand-in for the host server's SDK: a signed-in user's login.
package com.bralatix.sdk.admin;

import java.util.Date;

public interface Login<T extends Login<T>> {
    /** The name the user signed in as. */
    String getName();

    Principal getPrincipal();

    Date getLoginDate();

    /** How long the login lasts, in seconds. */
    long getDuration();

    LoginKey<T> getLoginKey();
}
