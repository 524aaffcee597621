package com.lormelix.mydu;

/**
 * The type AudioCacheService implements, as the screens' pending cache action fields name it.
 * Nothing calls through it.
 */
public interface AudioCacheManager {
}
