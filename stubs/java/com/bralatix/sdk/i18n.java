// Stand-in for the host server's SDK: localized messages. "@name" is a plug-in's own bundle
// (i18n/name.properties of the plug-in), "core" the host's (a small stand-in bundle); an unknown
// key comes back as itself.
package com.bralatix.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class i18n {
    private i18n() {}

    private static final Map<String, Properties> BUNDLES = new ConcurrentHashMap<>();

    public static String core(String key) {
        return msg("core", key);
    }

    public static String msg(String bundle, String key) {
        return bundle(bundle.startsWith("@") ? bundle.substring(1) : bundle).getProperty(key, key);
    }

    private static Properties bundle(String name) {
        return BUNDLES.computeIfAbsent(name, n -> {
            Properties props = new Properties();
            try (InputStream in = i18n.class.getResourceAsStream("/i18n/" + n + ".properties")) {
                if (in != null) props.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return props;
        });
    }
}
