// Stand-in for the host server: the login manager of directories whose users sign in with a cookie
// session; it keeps logins as SessionLoginManager does and leaves making them to its subclasses.
package com.bralatix.admin;

import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SessionLoginManager;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.http.TractionRequest;

public abstract class CookieLoginManager extends SessionLoginManager {
    protected CookieLoginManager(UserDirectory userDirectory, String publicId) {
        super(userDirectory, publicId);
    }

    /** The login of a user name and password sign-in. */
    public abstract Login<?> createLogin(TractionRequest req, String username, char[] password, ClientCertificate clientCertificate);
}
