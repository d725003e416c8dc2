// Stand-in for the host server's SDK: the server settings, read from the example's server.properties.
package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;
import java.util.Properties;
import java.util.Set;

public class ServerSettings extends Properties implements GetProperty {
    public boolean getBooleanProperty(String name) {
        return Boolean.parseBoolean(getProperty(name));
    }

    @Override
    public Set<String> getPropertyNames() {
        return stringPropertyNames();
    }
}
