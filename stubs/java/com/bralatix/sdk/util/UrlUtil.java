// Stand-in for the host server's SDK: URL helpers.
package com.bralatix.sdk.util;

import com.google.common.base.Suppliers;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.function.Supplier;

public final class UrlUtil {
    private UrlUtil() {}

    public static String getHttpSchemeName(boolean secure) {
        return secure ? "https" : "http";
    }

    /** {@code value} encoded for a URL's query (UTF-8). */
    public static String getUrlEncoding(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The URI of {@code spec}, parsed on first use. */
    public static Supplier<URI> getCachingUriSupplier(String spec) {
        return Suppliers.memoize(() -> URI.create(spec));
    }

    /** The URL of the pattern {@code format} with {0} = {@code argument}, made on first use. */
    public static Supplier<URL> getCachingFormattedUrlSupplier(String format, Supplier<String> argument) {
        return Suppliers.memoize(() -> {
            try {
                return URI.create(MessageFormat.format(format, argument.get())).toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }
}
