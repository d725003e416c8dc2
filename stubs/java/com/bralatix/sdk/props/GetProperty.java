// Stand-in for the host server's SDK: a read-only property source.
package com.bralatix.sdk.props;

public interface GetProperty {
    String getProperty(String name);

    /** The properties named {@code ns.name}, read by {@code name}. */
    default GetProperty getNamespace(String ns) {
        return name -> getProperty(SimplePropertyNameMapper.ns(ns, name));
    }
}
