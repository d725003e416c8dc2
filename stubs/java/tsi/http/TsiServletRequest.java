// Stand-in for the host server: the request as the host hands it to servlets, with its signed-in user.
package tsi.http;

import core.traction.journal.atom.User_;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import tsi.auth.AuthException;

public class TsiServletRequest extends HttpServletRequestWrapper {
    private final User_ user;

    /** {@code user} is the host session's user, the visitor without a session, null for an unknown session. */
    public TsiServletRequest(HttpServletRequest request, User_ user) {
        super(request);
        this.user = user;
    }

    public User_ getUser() throws AuthException {
        if (user == null) throw new AuthException("The session is unknown or has expired");
        return user;
    }
}
