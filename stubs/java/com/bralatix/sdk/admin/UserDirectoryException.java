// Stand-in for the host server's SDK: a user directory refused a sign-in or a login.
package com.bralatix.sdk.admin;

public class UserDirectoryException extends Exception {
    private final String username;

    public UserDirectoryException(String username, Authenticator authenticator, String message) {
        super(message);
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
