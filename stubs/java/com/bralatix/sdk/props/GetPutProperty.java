// Stand-in for the host server's SDK: a property source that can be written.
package com.bralatix.sdk.props;

import java.util.Map;
import java.util.Set;

public interface GetPutProperty extends GetProperty {
    void setProperty(String name, String value);

    default void copyFrom(Map<String, String> values) {
        values.forEach(this::setProperty);
    }

    @Override
    default GetPutProperty getNamespace(String namespace) {
        GetPutProperty outer = this;
        GetProperty view = GetProperty.super.getNamespace(namespace);
        return new GetPutProperty() {
            @Override
            public String getProperty(String name) {
                return view.getProperty(name);
            }

            @Override
            public Set<String> getPropertyNames() {
                return view.getPropertyNames();
            }

            @Override
            public void setProperty(String name, String value) {
                outer.setProperty(namespace + "." + name, value);
            }
        };
    }
}
