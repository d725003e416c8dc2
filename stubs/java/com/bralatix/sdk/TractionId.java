// Stand-in for the host server's SDK: an entry's id as written in URLs (rec=).
package com.bralatix.sdk;

public record TractionId(String name) {
    public boolean isValid() {
        return name != null && name.matches("[1-9][0-9]{0,8}");
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
