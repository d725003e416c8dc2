// Stand-in for the host server: the stored profile pictures, one folder per principal under the
// host's data folder (pictures/).
package core.traction.journal.admin;

import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.file.TempFile;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ProfilePictureManager {
    private final File folder;

    public ProfilePictureManager(File folder) {
        this.folder = folder;
    }

    /** The stored picture {@code fileName} of {@code owner}, or null. */
    public StoredPicture getPicture(PrincipalEncodingParts owner, String fileName) {
        File file = new File(folderOf(owner), fileName);
        return file.isFile() ? new StoredPicture(fileName, file) : null;
    }

    /** Stores {@code picture} for {@code owner} under its file name (numbered when the name is taken). */
    StoredPicture addPicture(PrincipalEncodingParts owner, TempFile picture) throws IOException {
        File ownerFolder = folderOf(owner);
        Files.createDirectories(ownerFolder.toPath());
        String name = picture.getMetadata().getFilename();
        for (int n = 2; new File(ownerFolder, name).exists(); n++) {
            name = picture.getMetadata().getFilename().replaceFirst("(\\.[^.]*)?$", "-" + n + "$1");
        }
        Files.copy(picture.getFile().toPath(), new File(ownerFolder, name).toPath());
        return new StoredPicture(name, new File(ownerFolder, name));
    }

    private File folderOf(PrincipalEncodingParts owner) {
        return new File(folder, owner.getEncoding().replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** A picture file the host stores. */
    public static final class StoredPicture {
        private final String fileName;
        private final File file;

        StoredPicture(String fileName, File file) {
            this.fileName = fileName;
            this.file = file;
        }

        public String getFileName() {
            return fileName;
        }

        public File getFile() {
            return file;
        }

        @Override
        public String toString() {
            return file.getPath();
        }
    }
}
