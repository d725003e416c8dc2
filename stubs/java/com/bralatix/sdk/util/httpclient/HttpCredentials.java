// Stand-in for the host server's SDK: a user name and password for a server.
package com.bralatix.sdk.util.httpclient;

import java.net.PasswordAuthentication;

public class HttpCredentials {
    private final String username;
    private final String password;

    public HttpCredentials(String username, String password) {
        this.username = username;
        this.password = password == null ? "" : password;
    }

    public PasswordAuthentication asJavaPasswordAuthentication() {
        return new PasswordAuthentication(username, password.toCharArray());
    }
}
