// Stand-in for the host server's SDK: an object the host's cache can hold.
package com.bralatix.sdk.util.cache;

public interface CacheableObject {}
