// Stand-in for the host server's SDK: a read-only property source.
package com.bralatix.sdk.props;

import java.util.Set;

public interface GetProperty {
    String getProperty(String name);

    /** The properties named {@code ns.name}, read by {@code name}. */
    default GetProperty getNamespace(String ns) {
        return name -> getProperty(SimplePropertyNameMapper.ns(ns, name));
    }

    /** The names of the properties that are set; a source that cannot list them says so. */
    default Set<String> getPropertyNames() {
        throw new UnsupportedOperationException(getClass().getName() + " does not list its property names");
    }

    default boolean hasProperty(String name) {
        return getProperty(name) != null;
    }

    default boolean isEmpty() {
        return getPropertyNames().isEmpty();
    }

    default boolean getBooleanProperty(String name, boolean defaultValue) {
        return SimpleProperties.loadBoolean(this, name, defaultValue);
    }
}
