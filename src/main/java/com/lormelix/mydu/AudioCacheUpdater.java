package com.lormelix.mydu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its map
 * in memory if AudioCacheService holds one, else the file) and writes that file. It replies
 * SAVED, ERROR or CANCELLED (when the service is stopped first) with the request's extras: KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT. It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.lormelix.mydu.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String cacheKey = intent.getStringExtra("com.lormelix.mydu.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lormelix.mydu.extra.KEY");
        String path = intent.getStringExtra("com.lormelix.mydu.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(cacheKey);
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheKey);
            if (map == null)
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.write(map, file);
                result = "SAVED";
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // ERROR
        }
        Intent message = new Intent("com.lormelix.mydu.AudioCacheUpdater.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
