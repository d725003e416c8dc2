// Stand-in for the host server's SDK: a user, group or role of a user directory.
package com.bralatix.sdk.admin;

import com.bralatix.sdk.User;
import java.util.Date;
import java.util.Set;

public interface Principal {
    Date NEVER_REFRESHED = new Date(0);

    interface ObjectType {
        String getDisplayName();
    }

    enum StandardObjectType implements ObjectType {
        USER("User"), GROUP("Group"), ROLE("Role");

        private final String displayName;

        StandardObjectType(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    String getEncoding();

    ObjectType getObjectType();

    String getName();

    String getDisplayName();

    /** The host user mapped to this principal, or null. */
    User getTractionUser();

    boolean contains(Principal other, Set<Object> searched);
}
