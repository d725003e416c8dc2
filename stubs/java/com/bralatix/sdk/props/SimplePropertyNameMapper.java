// Stand-in for the host server's SDK: names in a namespace.
package com.bralatix.sdk.props;

public final class SimplePropertyNameMapper {
    private SimplePropertyNameMapper() {}

    public static String ns(String ns, String name) {
        return ns(ns, name, '.');
    }

    public static String ns(String ns, String name, char separator) {
        return ns + separator + name;
    }
}
