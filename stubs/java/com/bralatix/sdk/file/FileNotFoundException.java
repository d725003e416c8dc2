// Stand-in for the host server's SDK: no journal file has this path.
package com.bralatix.sdk.file;

public class FileNotFoundException extends Exception {
    public FileNotFoundException(String message) {
        super(message);
    }
}
