// Stand-in for the host server: makes the object the cache holds for a key.
package tsi.cache;

import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.cache.CacheableProfile;

public interface CreateInstance {
    CacheableObject createInstance(CacheKey key, CacheableProfile profile);
}
