// Stand-in for the host server's SDK: the settings of a configured element, from a properties file.
package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

public class Configuration implements GetProperty {
    private final Properties values;

    public Configuration(Properties values) {
        this.values = values;
    }

    public static Configuration load(File file) throws IOException {
        Properties values = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            values.load(in);
        }
        return new Configuration(values);
    }

    @Override
    public String getProperty(String name) {
        return values.getProperty(name);
    }

    @Override
    public Set<String> getPropertyNames() {
        return values.stringPropertyNames();
    }
}
