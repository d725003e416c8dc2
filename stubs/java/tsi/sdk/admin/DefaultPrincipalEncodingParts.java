// Stand-in for the host server: principal encodings, written "type:objecttype:id" (e.g. azuread:user:<oid>).
package tsi.sdk.admin;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import java.util.Locale;

public final class DefaultPrincipalEncodingParts implements PrincipalEncodingParts {
    private final String typeName;
    private final Principal.ObjectType objectType;
    private final String id;

    private DefaultPrincipalEncodingParts(String typeName, Principal.ObjectType objectType, String id) {
        this.typeName = typeName;
        this.objectType = objectType;
        this.id = id;
    }

    public static DefaultPrincipalEncodingParts forParts(String typeName, Principal.ObjectType objectType, String id) {
        return new DefaultPrincipalEncodingParts(typeName, objectType, id);
    }

    public static String createEncoding(String typeName, Principal.ObjectType objectType, String id) {
        return forParts(typeName, objectType, id).getEncoding();
    }

    /** The parts of {@code encoding}; an encoding of another form is refused. */
    public static DefaultPrincipalEncodingParts parse(String encoding) {
        String[] parts = encoding.split(":", 3);
        if (parts.length == 3) {
            for (Principal.StandardObjectType type : Principal.StandardObjectType.values()) {
                if (type.name().equalsIgnoreCase(parts[1])) return forParts(parts[0], type, parts[2]);
            }
        }
        throw new IllegalArgumentException("Not a principal encoding: " + encoding);
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public Principal.ObjectType getObjectType() {
        return objectType;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getEncoding() {
        return typeName + ":" + objectType.getDisplayName().toLowerCase(Locale.ROOT) + ":" + id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrincipalEncodingParts p && p.getEncoding().equals(getEncoding());
    }

    @Override
    public int hashCode() {
        return getEncoding().hashCode();
    }

    @Override
    public String toString() {
        return getEncoding();
    }
}
