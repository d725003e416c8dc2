// Stand-in for the host server's SDK: a tag whose value is given in its configuration (attributes).
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;

public class ConfigValue {
    private final Configuration config;

    public ConfigValue(Configuration config) {
        this.config = config;
    }

    /** The tag's {@code value} attribute. */
    public String getValue() {
        return config.getProperty("value");
    }
}
