// Stand-in for the host server's SDK: the kinds of metadata kept for a principal.
package com.bralatix.sdk.admin;

public enum StandardPrincipalMetadataCollectionType {
    DETAILS, MEMBER_OF, MEMBERS, PROFILE_PICTURE
}
