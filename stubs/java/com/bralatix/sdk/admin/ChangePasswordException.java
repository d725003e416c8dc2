// Stand-in for the host server's SDK: a password change was refused.
package com.bralatix.sdk.admin;

public class ChangePasswordException extends Exception {
    public ChangePasswordException(String message, int reason) {
        super(message);
    }
}
