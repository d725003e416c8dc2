// Stand-in for the host server: makes temporary files (under the host's data folder, tmp/).
package core.traction.journal.file;

import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import core.traction.Engine;
import core.traction.journal.atom.User_;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileFactory {
    /** What a temporary file is made of. */
    public interface TempFileParameters {
        InputStream getContent();

        FileData getMetadata();

        String getBaseName();

        String getExtension();
    }

    public static class SimpleTempFileParameters implements TempFileParameters {
        private final InputStream content;
        private final FileData metadata;
        private final String baseName;
        private final String extension;

        /** {@code detectContentType} is not done by the stand-in: the metadata's type is kept. */
        public SimpleTempFileParameters(InputStream content, FileData metadata, boolean detectContentType, User_ user, String baseName,
                String extension) {
            this.content = content;
            this.metadata = metadata;
            this.baseName = baseName;
            this.extension = extension;
        }

        @Override
        public InputStream getContent() {
            return content;
        }

        @Override
        public FileData getMetadata() {
            return metadata;
        }

        @Override
        public String getBaseName() {
            return baseName;
        }

        @Override
        public String getExtension() {
            return extension;
        }
    }

    public TempFile createNewTempFile(TempFileParameters params) throws IOException {
        Path folder = Files.createDirectories(Engine.config.getDataFile("tmp").toPath());
        Path file = Files.createTempFile(folder, params.getBaseName() + "-", "." + params.getExtension());
        Files.copy(params.getContent(), file, StandardCopyOption.REPLACE_EXISTING);
        return new TempFile(file.toFile(), params.getMetadata());
    }
}
