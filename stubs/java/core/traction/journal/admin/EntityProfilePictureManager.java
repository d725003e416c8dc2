// Stand-in for the host server: the profile pictures of one principal.
package core.traction.journal.admin;

import com.bralatix.sdk.file.TempFile;
import core.traction.journal.admin.ProfilePictureManager.StoredPicture;
import java.io.IOException;
import tsi.sdk.admin.principal.Principal_;

public class EntityProfilePictureManager<P extends Principal_> {
    private final P owner;
    private final ProfilePictureManager pictures;

    public EntityProfilePictureManager(P owner, ProfilePictureManager pictures) {
        this.owner = owner;
        this.pictures = pictures;
    }

    public StoredPicture addPicture(TempFile picture) throws IOException {
        return pictures.addPicture(owner.getEncodingParts(), picture);
    }

    public StoredPicture getPicture(String fileName) {
        return pictures.getPicture(owner.getEncodingParts(), fileName);
    }
}
