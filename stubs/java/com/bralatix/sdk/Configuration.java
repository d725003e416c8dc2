// Stand-in for the host server's SDK: the configuration of a configured element (its settings).
package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;
import java.util.Properties;
import java.util.Set;

public class Configuration extends Properties implements GetProperty {
    @Override
    public Set<String> getPropertyNames() {
        return stringPropertyNames();
    }
}
