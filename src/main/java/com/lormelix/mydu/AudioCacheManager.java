package com.lormelix.mydu;

/**
 * Marks the audio cache service, which the screens hold while a cache action waits for it.
 */
public interface AudioCacheManager {
}
