// Stand-in for the host server's SDK: one kind of metadata of a principal, with when it was updated.
package com.bralatix.sdk.admin;

import com.bralatix.sdk.props.GetProperty;
import java.util.Date;
import java.util.Map;

public interface PrincipalMetadataCollection {
    PrincipalEncodingParts getEncodingParts();

    StandardPrincipalMetadataCollectionType getType();

    Date getLastUpdated();

    /** True when the collection was updated more than {@code maxAgeMillis} ago. */
    boolean isExpired(long maxAgeMillis);

    GetProperty asGetProperty();

    Map<String, String> asMap();

    /** A copy with {@code updates} set over the values, updated at {@code lastUpdated}. */
    PrincipalMetadataCollection withUpdates(Map<String, String> updates, Date lastUpdated);

    PrincipalMetadataCollection withUpdatedDate(Date lastUpdated);
}
