// Stand-in for the host server: the authenticator of the host's own users (users.properties in the
// host's system folder).
package com.bralatix.admin;

import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import core.traction.Engine;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

public class JournalAuthenticator implements Authenticator {
    public JournalAuthenticator(UserDirectory userDirectory, String entityName) {}

    /** A login passes when it names a host user. */
    @Override
    public void verifyLogin(TractionRequest req, TractionResponse res, Login<?> login) throws UserDirectoryException {
        Properties users = new Properties();
        try (InputStream in = Files.newInputStream(Engine.config.getMappedSystemFile("users.properties").toPath())) {
            users.load(in);
        } catch (IOException e) {
            throw new UserDirectoryException(login.getName(), this, SecurityViolationType.DirectoryServerError.getMessage(e.getMessage()));
        }
        if (!users.containsKey(login.getName())) {
            throw new UserDirectoryException(login.getName(), this, SecurityViolationType.Welcome.getMessage());
        }
    }
}
