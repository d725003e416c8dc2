// Stand-in for the host server's SDK: the user may not do this.
package com.bralatix.sdk;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }

    /** Answers the request with the refusal instead of the page. */
    public void bail(Context context) {
        context.getWriter().println("<p>Access denied: " + getMessage() + "</p>");
    }
}
