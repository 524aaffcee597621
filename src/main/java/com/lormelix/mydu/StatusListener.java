package com.lormelix.mydu;

/**
 * Told of every status change in an AudioCacheMap.
 */
public interface StatusListener {
    void updateStatus(String key, CacheItem.CacheState status);
}
