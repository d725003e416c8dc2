// Stand-in for the host server's SDK: a setting is missing or wrong.
package com.bralatix.sdk;

public class ConfigurationException extends TractionRuntimeException {
    public ConfigurationException(String message) {
        super(message);
    }
}
