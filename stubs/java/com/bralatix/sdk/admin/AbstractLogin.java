// Stand-in for the host server's SDK: the base of logins, and of their keys.
package com.bralatix.sdk.admin;

import java.util.Date;

public abstract class AbstractLogin<T extends AbstractLogin<T>> implements Login<T> {
    private String username;
    private Principal principal;
    private ClientCertificate clientCertificate;
    private Date loginDate;
    private long duration;

    protected AbstractLogin() {}

    protected AbstractLogin(String username, Principal principal, ClientCertificate clientCertificate, Date loginDate, long duration) {
        this.username = username;
        this.principal = principal;
        this.clientCertificate = clientCertificate;
        this.loginDate = loginDate;
        this.duration = duration;
    }

    @Override
    public String getName() {
        return username;
    }

    @Override
    public Principal getPrincipal() {
        return principal;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** True once the login's duration has passed since its date. */
    public boolean isExpired() {
        return loginDate.getTime() + duration * 1000 < System.currentTimeMillis();
    }

    /** The fields of a login, copied when the key is made. */
    protected abstract static class AbstractLoginKey<T extends AbstractLogin<T>> implements LoginKey<T> {
        private static final long serialVersionUID = 1L;

        private final String username;
        private final transient Principal principal;
        private final ClientCertificate clientCertificate;
        private final Date loginDate;
        private final long duration;

        protected AbstractLoginKey(T login) {
            AbstractLogin<T> base = login;
            this.username = base.username;
            this.principal = base.principal;
            this.clientCertificate = base.clientCertificate;
            this.loginDate = base.loginDate;
            this.duration = base.duration;
        }

        protected abstract T createLogin();

        protected void copyTo(T login) {
            AbstractLogin<T> base = login;
            base.username = username;
            base.principal = principal;
            base.clientCertificate = clientCertificate;
            base.loginDate = loginDate;
            base.duration = duration;
        }

        @Override
        public final T toLogin() {
            return createLogin();
        }
    }
}
