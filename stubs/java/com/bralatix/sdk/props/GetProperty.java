// Stand-in for the host server's SDK: a read-only property source.
package com.bralatix.sdk.props;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public interface GetProperty {
    String getProperty(String name);

    /** The names of the properties that are set. */
    Set<String> getPropertyNames();

    default boolean hasProperty(String name) {
        return getProperty(name) != null;
    }

    default boolean isEmpty() {
        return getPropertyNames().isEmpty();
    }

    default boolean getBooleanProperty(String name, boolean defaultValue) {
        return NativeTypeConversion.stringToBoolean(getProperty(name), defaultValue);
    }

    /** The properties named {@code namespace.*}, without that prefix. */
    default GetProperty getNamespace(String namespace) {
        GetProperty outer = this;
        String prefix = namespace + ".";
        return new GetProperty() {
            @Override
            public String getProperty(String name) {
                return outer.getProperty(prefix + name);
            }

            @Override
            public Set<String> getPropertyNames() {
                return outer.getPropertyNames().stream().filter(n -> n.startsWith(prefix))
                        .map(n -> n.substring(prefix.length())).collect(Collectors.toCollection(LinkedHashSet::new));
            }
        };
    }
}
