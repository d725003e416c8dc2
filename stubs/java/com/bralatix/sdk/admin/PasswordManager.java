// Stand-in for the host server's SDK: how a user directory's passwords are changed.
package com.bralatix.sdk.admin;

import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;

public interface PasswordManager {
    void init(UserDirectory userDir, GetProperty config);

    UserDirectory getUserDirectory();

    String getChangePasswordMessage(User user, boolean requestForced);

    boolean getRequirePasswordChange(User user);

    boolean isNewPasswordLegal(User user, String newPassword);

    void changePassword(User user, String newPassword) throws ChangePasswordException;
}
