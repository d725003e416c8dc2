// Stand-in for the host server: the login manager of a directory whose logins come from several
// sign-in realms; it keeps them in the session.
package com.bralatix.admin;

import com.bralatix.sdk.admin.SessionLoginManager;
import com.bralatix.sdk.admin.UserDirectory;

public class RealmsLoginManager extends SessionLoginManager {
    public RealmsLoginManager(UserDirectory userDirectory, String publicId) {
        super(userDirectory, publicId);
    }
}
