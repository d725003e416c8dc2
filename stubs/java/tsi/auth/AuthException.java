// Stand-in for the host server: the request's authentication failed.
package tsi.auth;

public class AuthException extends Exception {
    public AuthException(String message) {
        super(message);
    }
}
