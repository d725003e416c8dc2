// Stand-in for the host server's SDK: the parts of a principal encoding (type name, object type, id).
package com.bralatix.sdk.admin;

public interface PrincipalEncodingParts {
    String getTypeName();

    Principal.ObjectType getObjectType();

    String getId();

    String getEncoding();
}
