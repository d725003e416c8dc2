// Stand-in for the host server's SDK: a signed-in user's login.
package com.bralatix.sdk.admin;

public interface Login<T extends Login<T>> {
    /** The name the user signed in as. */
    String getName();

    Principal getPrincipal();

    /** How long the login lasts, in seconds. */
    long getDuration();

    LoginKey<T> getLoginKey();
}
