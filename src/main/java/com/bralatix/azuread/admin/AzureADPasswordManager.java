/*
 * Password manager that never changes passwords itself; every change attempt fails with a
 * ChangePasswordException whose text is built per user. init must run first, or directory stays
 * null and the message methods throw a NullPointerException. The pattern comes from the
 * directory's configuration, with a localized default as fallback.
 */
package com.bralatix.azuread.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.ChangePasswordException;
import com.bralatix.sdk.admin.PasswordManager;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.text.MessageFormat;

public class AzureADPasswordManager implements PasswordManager {

	public static final String CHANGE_PASSWORD_MESSAGE = "password_manager_change_password_message";

	/**
	 * Volatile so a directory set by init is visible to other threads.
	 */
	private volatile UserDirectory directory;

	public void init(final UserDirectory userDir, final GetProperty config) {
		directory = userDir;
	}

	public final UserDirectory getUserDirectory() {
		return directory;
	}

	public String getChangePasswordMessage(final User user, final boolean requestForced) {
		final Configuration config = directory.getConfiguration();
		final MessageFormat fmt = new MessageFormat(
				SimpleProperties.loadString(
						config,
						CHANGE_PASSWORD_MESSAGE,
						i18n.msg("@azuread", "setting_userdirectory_ad_change_password_msg_default")));
		// The user name fills {0}: pattern "Ask IT, {0}" with name "ann" gives "Ask IT, ann".
		return fmt.format(new String[] { user.getName() });
	}


	public boolean getRequirePasswordChange(final User user) {
		return false;
	}

	/**
	 * Rejects every candidate password.
	 */
	public boolean isNewPasswordLegal(final User user, final String newpw) {
		return false;
	}

	public void changePassword(final User user, final String newpw) throws ChangePasswordException {
		// requestForced does not change the message text.
		throw new ChangePasswordException(getChangePasswordMessage(user, false), 3);
	}

}
