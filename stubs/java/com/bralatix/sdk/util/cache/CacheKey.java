// Stand-in for the host server's SDK: the key of a cached object.
package com.bralatix.sdk.util.cache;

public record CacheKey(String key) {}
