// Stand-in for the host server: file name extensions of MIME types.
package tsi.config;

import java.util.Map;

public final class MimeTypeManager {
    private static final Map<String, String> EXTENSIONS = Map.of("image/jpeg", "jpg", "image/png", "png", "image/gif", "gif");

    private MimeTypeManager() {}

    /** The extension of {@code mimeType}; "bin" when unknown or null. */
    public static String getExtFromMimeType(String mimeType) {
        return mimeType == null ? "bin" : EXTENSIONS.getOrDefault(mimeType.toLowerCase(), "bin");
    }
}
