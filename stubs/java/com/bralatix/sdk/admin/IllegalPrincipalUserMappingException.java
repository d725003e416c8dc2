// Stand-in for the host server's SDK: a principal is mapped to another host user.
package com.bralatix.sdk.admin;

public class IllegalPrincipalUserMappingException extends Exception {
    public IllegalPrincipalUserMappingException(String message) {
        super(message);
    }
}
