// Stand-in for the host server's SDK: the profile of a user from an external directory.
package com.bralatix.sdk.admin;

import java.util.Date;
import java.util.Set;

public interface ExternalUserProfile {
    Date getLastRefreshed();

    String getFirstName();

    String getLastName();

    Set<String> getEmailAddresses();

    String getName();

    String getPreferredUserName();

    String getCountry();

    /** The first and last names joined, or null when both are blank. */
    default String getFullName() {
        String full = (java.util.Objects.toString(getFirstName(), "") + " " + java.util.Objects.toString(getLastName(), "")).trim();
        return full.isEmpty() ? null : full;
    }
}
