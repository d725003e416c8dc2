// Stand-in for the host server's SDK: where a user directory keeps the logins of signed-in users.
package com.bralatix.sdk.admin;

import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import java.io.IOException;

public interface LoginManager {
    /** Keeps {@code login} for the request's session. */
    void addLogin(TractionRequest req, TractionResponse res, Login<?> login);

    /** Signs the request's user out. */
    void removeLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException, IOException;
}
