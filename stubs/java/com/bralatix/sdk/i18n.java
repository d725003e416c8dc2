// Stand-in for the host server's SDK: localized messages. A plug-in's bundle "@name" is the resource
// i18n/name.properties on the class path; the host's core keys come from i18n/core.properties in the
// host's system folder. An unknown key comes back as itself.
package com.bralatix.sdk;

import core.traction.Engine;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class i18n {
    private static final Map<String, Properties> BUNDLES = new ConcurrentHashMap<>();

    private i18n() {}

    /** The message {@code key} of the plug-in bundle {@code bundle} ("@azuread"). */
    public static String msg(String bundle, String key) {
        return BUNDLES.computeIfAbsent(bundle, b -> load(i18n.class.getClassLoader().getResourceAsStream("i18n/" + b.substring(1) + ".properties")))
                .getProperty(key, key);
    }

    /** The host's core message {@code key}. */
    public static String core(String key) {
        return BUNDLES.computeIfAbsent("", b -> {
            try {
                return load(Files.newInputStream(Engine.config.getMappedSystemFile("i18n/core.properties").toPath()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).getProperty(key, key);
    }

    private static Properties load(InputStream in) {
        Properties messages = new Properties();
        if (in == null) return messages;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            messages.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return messages;
    }
}
