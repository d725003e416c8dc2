// Stand-in for the host server's SDK: a user directory refused a sign-in or a login.
package com.bralatix.sdk.admin;

public class UserDirectoryException extends Exception {
    public UserDirectoryException(String username, Authenticator authenticator, String message) {
        super(message);
    }
}
