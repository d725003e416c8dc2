// Stand-in for the host server's SDK: the context of a request (user, URL, output).
package com.bralatix.sdk;

import com.bralatix.sdk.util.httpclient.HttpBrowser;
import java.io.PrintWriter;

public class Context {
    private final User user;
    private final TractionUrl url;
    private final PrintWriter writer;

    public Context(User user, TractionUrl url, PrintWriter writer) {
        this.user = user;
        this.url = url;
        this.writer = writer;
    }

    public User getUser() {
        return user;
    }

    public TractionUrl getUrl() {
        return url;
    }

    public PrintWriter getWriter() {
        return writer;
    }

    public SecurityManager getSecurityManager() {
        return new SecurityManager();
    }

    public HttpBrowser getWebBrowser() {
        return new HttpBrowser();
    }

    public Journal getJournal() {
        return Journal.get();
    }

    public JournalRequest getDefaultJournalRequest() {
        return new JournalRequest(this, null);
    }

    /** The request user's permissions. */
    public final class SecurityManager {
        public boolean checkServerAdminQ() {
            return user != null && user.serverAdmin;
        }

        public void checkServerAdminX() throws AuthenticationException {
            if (!checkServerAdminQ()) throw new AuthenticationException("a server administrator is required");
        }

        /** True when the user administers {@code project} (null: the server); server administrators do. */
        public boolean checkAdminQ(Project project) {
            return checkServerAdminQ();
        }

        /** Signed-in users may use the address book (contact details of others); the visitor may not. */
        public boolean checkAccessAddressBookQ() {
            return user != null && user.isNamedAccount();
        }
    }
}
