// Stand-in for the host server's SDK: a principal type whose principals are cache wrappers; the
// wrapped (normal) principals live in the host's principal cache.
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Configuration;

public abstract class CachingPrincipalType extends PrincipalType {
    protected CachingPrincipalType(Configuration config, UserDirectory directory) {
        super(config, directory);
    }

    @Override
    public final Principal createPrincipal(Principal.ObjectType objectType, String id, String encoding) {
        return createCacheWrapperPrincipal(objectType, id, encoding);
    }

    protected abstract Principal createCacheWrapperPrincipal(Principal.ObjectType objectType, String name, String encoding);

    public abstract Principal createNormalPrincipalForGroup(Principal.ObjectType objectType, String objectName, String encoding);

    public abstract Principal createNormalPrincipalForRole(Principal.ObjectType objectType, String objectName, String encoding);

    public abstract Principal createNormalPrincipalForUser(Principal.ObjectType objectType, String objectName, String encoding);
}
