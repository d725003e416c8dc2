// Stand-in for the host server's SDK: a URL of the host, read-only.
package com.bralatix.sdk;

public interface CTractionUrl {}
