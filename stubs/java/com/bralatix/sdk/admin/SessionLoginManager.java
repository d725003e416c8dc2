// Stand-in for the host server's SDK: a login manager that keeps the login's key in the session.
package com.bralatix.sdk.admin;

import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import java.io.IOException;
import java.util.Map;

public abstract class SessionLoginManager implements LoginManager {
    private static final String SESSION_LOGIN = "login";

    protected final UserDirectory userDirectory;
    protected final String publicId;

    protected SessionLoginManager(UserDirectory userDirectory, String publicId) {
        this.userDirectory = userDirectory;
        this.publicId = publicId;
    }

    /** The login kept in {@code session} (null: no session), or null. */
    public static Login<?> getLoginInSession(Map<String, Object> session, TractionRequest req) {
        Object key = session == null ? null : session.get(SESSION_LOGIN);
        return key instanceof LoginKey<?> loginKey ? (Login<?>) loginKey.toLogin() : null;
    }

    @Override
    public void addLogin(TractionRequest req, TractionResponse res, Login<?> login) {
        req.getSession(true).put(SESSION_LOGIN, login.getLoginKey());
    }

    @Override
    public void removeLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException, IOException {
        Map<String, Object> session = req.getSession(false);
        if (session != null) session.remove(SESSION_LOGIN);
    }
}
