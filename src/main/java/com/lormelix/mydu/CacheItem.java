package com.lormelix.mydu;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the download and playback state of a URI and its local file.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * "" until a download path is set.
     */
    public String filePath = "";
    /**
     * True while the file at filePath holds the whole download.
     */
    public boolean cached;
    /**
     * Saved playback progress.
     */
    public int progress;

    /**
     * A fresh item for an unknown key, so callers never get null.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
