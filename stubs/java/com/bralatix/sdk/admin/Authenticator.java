// Stand-in for the host server's SDK: what a user directory's authenticator answers.
package com.bralatix.sdk.admin;

import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;

public interface Authenticator {
    /** Checks a login on a later request; refuses it with an exception. */
    void verifyLogin(TractionRequest req, TractionResponse res, Login<?> login) throws UserDirectoryException;

    /** This authenticator, or the one of the given class it holds, or null. */
    default <T> T getAuthenticator(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : null;
    }
}
