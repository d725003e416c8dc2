// Stand-in for the host server's SDK: the context of a request, with its user and that user's rights.
package com.bralatix.sdk;

import core.traction.Engine;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class Context {
    private final User user;
    private final SecurityManager securityManager;

    /** The context of {@code user}, whose rights are read from {@code rights.properties} in the host's system folder. */
    public Context(User user) {
        this.user = user;
        this.securityManager = new SecurityManager(rights(user.getName()));
    }

    public User getUser() {
        return user;
    }

    public SecurityManager getSecurityManager() {
        return securityManager;
    }

    private static List<String> rights(String userName) {
        Properties rights = new Properties();
        try (InputStream in = Files.newInputStream(Engine.config.getMappedSystemFile("rights.properties").toPath())) {
            rights.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Arrays.asList(rights.getProperty(userName, "").split("\\s*,\\s*"));
    }

    /** What the context's user may do. */
    public static class SecurityManager {
        private final List<String> rights;

        SecurityManager(List<String> rights) {
            this.rights = rights;
        }

        /** True when the user administers {@code project} (null: the server). */
        public boolean checkAdminQ(Project project) {
            return rights.contains("admin");
        }

        public boolean checkAccessAddressBookQ() {
            return rights.contains("addressbook") || rights.contains("admin");
        }
    }
}
