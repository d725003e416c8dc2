// Stand-in for the host server's SDK: an installed plug-in. The stand-in has no licences.
package com.bralatix.sdk;

public class Plugin {
    public boolean isLicensed() {
        return false;
    }
}
