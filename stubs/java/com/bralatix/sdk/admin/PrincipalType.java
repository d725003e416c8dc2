// Stand-in for the host server's SDK: a kind of principal a user directory serves, named in the
// directory's configuration.
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.meter.Meter;
import java.util.Comparator;
import java.util.Set;
import tsi.sdk.admin.principal.Principal_;

public abstract class PrincipalType {
    public enum LookupType {
        USER, GROUP, USER_PRINCIPAL_MIGRATION
    }

    protected final Configuration config;
    protected final UserDirectory directory;

    /** {@code config} holds the type's name (and class) from the directory's configuration. */
    protected PrincipalType(Configuration config, UserDirectory directory) {
        this.config = config;
        this.directory = directory;
    }

    public final String getName() {
        return config.getProperty("name");
    }

    public final UserDirectory getUserDirectory() {
        return directory;
    }

    public abstract Set<Principal> lookup(Context ctx, Project proj, LookupType lookupType, Set<String> queries, LookupOptions lookupOptions);

    public abstract Principal findByEmailAddress(String emailAddress);

    public final Set<EmailCompletion> completeEmailAddresses(Context ctx, String query, int limit, boolean includeInactive) {
        return completeEmailAddressesImpl(ctx, query, limit, includeInactive);
    }

    protected abstract Set<EmailCompletion> completeEmailAddressesImpl(Context ctx, String query, int limit, boolean includeInactive);

    /** The principal of this type for an encoding's parts. */
    public abstract Principal createPrincipal(Principal.ObjectType objectType, String id, String encoding);

    /**
     * Orders lookup results: users, then groups, then roles, each by display name (from the data at
     * hand, without asking the directory), then by encoding. Equal principals collapse.
     */
    protected final Comparator<Principal> getDefaultLookupResultComparator(Context ctx, Set<String> queries, LookupOptions options) {
        return Comparator.<Principal, Integer>comparing(p -> ((Principal.StandardObjectType) p.getObjectType()).ordinal())
                .thenComparing(p -> Principal_.withLocallyCachedDetailsOnly(p::getDisplayName), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(p -> p.getEncoding().toLowerCase());
    }

    protected final Resource startExtQueryIdentityTimer(Meter meter, Project proj, LookupType lookupType, Set<String> queries, LookupOptions options) {
        return meter.getTimer().start();
    }

    protected final String getConfiguredExternallyManagedPasswordMessage() {
        return config.getProperty("externally_managed_password_message");
    }
}
