// Stand-in for the host server's SDK: something is not configured, or configured wrongly.
package com.bralatix.sdk;

public class ConfigurationException extends TractionRuntimeException {
    public ConfigurationException(String message) {
        super(message);
    }
}
