package com.lormelix.mydu;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries keyed by URI. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater store it
 * in the files dir with Java serialization; the listeners are not stored.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * Stands for "no map yet"; onCreate replaces it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    transient StatusListener statusListener;
    transient DeleteListener deleteListener;
    /**
     * The worker threads of the loader, saver and updater read it while the main thread changes
     * it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        entry(key).state = state;
        if (statusListener != null)
            statusListener.updateStatus(key, state);
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public String getPath(String key) {
        return getItem(key).filePath;
    }

    /**
     * A file left at the entry's previous path is deleted and reported to the delete listener.
     */
    public void setPath(final String key, String path) {
        CacheItem item = entry(key);
        final String oldPath = item.filePath;
        item.filePath = path;
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean result) {
                    if (deleteListener != null)
                        deleteListener.onFileDeleted(key, oldPath, result);
                }
            }).execute(oldPath);
        }
    }

    /**
     * The app's external music folder, or one in its files dir while external storage is
     * unusable. NetworkState holds the app's context.
     */
    public String getBasePath() {
        File dir = NetworkState.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return (dir != null) ? dir.getPath() : new File(NetworkState.context.getFilesDir(), Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A path under the base path named after the URI's last segment, which neither an existing
     * file nor another entry uses.
     */
    public String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name != null) ? name.replaceAll("[^\\w.-]", "_") : "audio";
        int dot = name.lastIndexOf('.');
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getBasePath(), name);
        for (int i = 1; file.exists() || isUsedByOther(uri, file.getPath()); i++)
            file = new File(getBasePath(), stem + "-" + i + extension);
        return file.getPath();
    }

    private boolean isUsedByOther(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().filePath))
                return true;
        }
        return false;
    }

    /**
     * Adds the other map's entries; where both have a key, the other map's entry wins.
     */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }
}
