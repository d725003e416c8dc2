// Stand-in for the host server's SDK: a temporary file and its metadata.
package com.bralatix.sdk.file;

import java.io.File;

public final class TempFile {
    private final File file;
    private final FileData metadata;

    public TempFile(File file, FileData metadata) {
        this.file = file;
        this.metadata = metadata;
    }

    public File getFile() {
        return file;
    }

    public FileData getMetadata() {
        return metadata;
    }

    public boolean delete() {
        return file.delete();
    }
}
