// Stand-in for the host server's SDK: helpers for configured elements.
package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;

public final class ConfiguredElement {
    private ConfiguredElement() {}

    public static String getRequiredNonBlankProperty(GetProperty config, String name) {
        String value = config.getProperty(name);
        if (value == null || value.isBlank()) throw new ConfigurationException("The setting " + name + " is required.");
        return value.trim();
    }
}
