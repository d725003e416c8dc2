// Stand-in for the host server's SDK: one completion of an email address being typed.
package com.bralatix.sdk.admin;

import java.util.Objects;

public final class EmailCompletion {
    private final String address;
    private final String displayName;
    private final String principalEncoding;

    public EmailCompletion(String address, String displayName, String principalEncoding) {
        this.address = address;
        this.displayName = displayName;
        this.principalEncoding = principalEncoding;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EmailCompletion c && c.address.equalsIgnoreCase(address) && Objects.equals(c.principalEncoding, principalEncoding);
    }

    @Override
    public int hashCode() {
        return address.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return "\"" + displayName + "\" <" + address + "> (" + principalEncoding + ")";
    }
}
