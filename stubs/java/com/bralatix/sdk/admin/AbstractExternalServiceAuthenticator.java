// Stand-in for the host server's SDK: the base of authenticators that sign users in through an
// external service.
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import java.util.Map;
import tsi.sdk.form.LoginFormParser;

public abstract class AbstractExternalServiceAuthenticator implements Authenticator {
    private final UserDirectory userDirectory;
    private final String entityName;

    protected AbstractExternalServiceAuthenticator(UserDirectory userDirectory, String entityName) {
        this.userDirectory = userDirectory;
        this.entityName = entityName;
    }

    public final UserDirectory getUserDirectory() {
        return userDirectory;
    }

    public abstract Iterable<? extends LoginMethod.PublishedDetails> getPublishedLoginMethods(Context context);

    /** The method {@code methodName}, or null. */
    protected abstract LoginMethod getLoginMethod(String methodName);

    /**
     * The checks of every login: an expired login is refused. True when nothing more needs checking:
     * the login is of {@code verifiedType} (null: none is).
     */
    protected final boolean verifyLoginBasic(TractionRequest req, TractionResponse res, Login<?> login, Class<?> verifiedType)
            throws UserDirectoryException {
        if (login instanceof AbstractLogin<?> l && l.isExpired()) {
            throw new UserDirectoryException(login.getName(), this, SecurityViolationType.Welcome.getMessage());
        }
        return verifiedType != null && verifiedType.isInstance(login);
    }

    /** The login duration the request's form asks for (seconds). */
    protected final long getLoginCookieDuration(TractionRequest req) {
        return LoginFormParser.getDuration(req.getRequestData());
    }

    /** Drops the request's session and refuses the login. */
    protected final void onVerifyLoginFailed(TractionRequest req, Login<?> login) throws UserDirectoryException {
        Map<String, Object> session = req.getSession(false);
        if (session != null) session.clear();
        throw new UserDirectoryException(login.getName(), this, SecurityViolationType.Welcome.getMessage());
    }

    @Override
    public String toString() {
        return entityName;
    }
}
