// Stand-in for the host server: a principal's profile picture setting (the stored picture's file name).
package tsi.sdk.props;

import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import core.traction.journal.admin.ProfilePictureManager.StoredPicture;

public final class ProfilePictureProperty {
    private static final String PROP_FILE = "file";

    private final PrincipalEncodingParts owner;
    private final String fileName;

    private ProfilePictureProperty(PrincipalEncodingParts owner, String fileName) {
        this.owner = owner;
        this.fileName = fileName;
    }

    public static ProfilePictureProperty loadInstanceFromProperties(GetProperty props, PrincipalEncodingParts owner) {
        return new ProfilePictureProperty(owner, props.getProperty(PROP_FILE));
    }

    /** As {@link #loadInstanceFromProperties}: the stand-in stores the setting in the same form. */
    public static ProfilePictureProperty loadInstanceFromStoredEncoding(GetProperty props, PrincipalEncodingParts owner) {
        return loadInstanceFromProperties(props, owner);
    }

    public static ProfilePictureProperty createInstanceForExternalPrincipal(PrincipalEncodingParts owner, StoredPicture stored) {
        return new ProfilePictureProperty(owner, stored.getFileName());
    }

    public void saveInstance(GetPutProperty props) {
        if (fileName != null) props.setProperty(PROP_FILE, fileName);
    }

    /** True when there is a picture file. */
    public boolean isValid() {
        return fileName != null && !fileName.isBlank();
    }

    public String getFileName() {
        return fileName;
    }

    public PrincipalEncodingParts getOwner() {
        return owner;
    }
}
