// Stand-in for the host server's engine: its system and data folders, file factory and admin services.
package core.traction;

import core.traction.journal.admin.ProfilePictureManager;
import core.traction.journal.file.FileFactory;
import java.io.File;

public final class Engine {
    private Engine() {}

    public static final Config config = new Config();

    public static class Config {
        /** A file under the host's system folder: the system property {@code host.home}, else the example's data. */
        public File getMappedSystemFile(String path) {
            return new File(System.getProperty("host.home", "stubs/example"), path);
        }

        /** A file under the host's data folder: the system property {@code host.data}, else target/host-data. */
        public File getDataFile(String path) {
            return new File(System.getProperty("host.data", "target/host-data"), path);
        }
    }

    public static final FileFactory files = new FileFactory();

    public static final Admin admin = new Admin();

    public static class Admin {
        private final ProfilePictureManager pictures = new ProfilePictureManager(config.getDataFile("pictures"));

        public ProfilePictureManager getProfilePictureManager() {
            return pictures;
        }
    }
}
