// Stand-in for the host server's SDK: a host user.
package com.bralatix.sdk;

public interface User {
    String getName();

    /** True for a user with an account of its own (not the visitor). */
    boolean isNamedAccount();

    boolean isValid();
}
