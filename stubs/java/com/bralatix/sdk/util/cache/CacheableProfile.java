// Stand-in for the host server's SDK: profile data handed to an object created for the cache.
package com.bralatix.sdk.util.cache;

public interface CacheableProfile {}
