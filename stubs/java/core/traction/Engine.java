// Stand-in for the host server's engine: where its system folder is.
package core.traction;

import java.io.File;

public final class Engine {
    private Engine() {}

    public static final Config config = new Config();

    public static class Config {
        /** A file under the host's system folder: the system property {@code host.home}, else the example's data. */
        public File getMappedSystemFile(String path) {
            return new File(System.getProperty("host.home", "stubs/example"), path);
        }
    }
}
