// Stand-in for the host server's SDK: a file's name and content type.
package com.bralatix.sdk.file;

public final class FileData {
    private final String filename;
    private final String contentType;

    private FileData(String filename, String contentType) {
        this.filename = filename;
        this.contentType = contentType;
    }

    public static FileData createFromFileNameAndContentType(String filename, String contentType) {
        return new FileData(filename, contentType);
    }

    public String getFilename() {
        return filename;
    }

    /** The part of the name after the last dot, or "". */
    public String getExtension() {
        int dot = filename.lastIndexOf('.');
        return dot < 0 ? "" : filename.substring(dot + 1);
    }
}
