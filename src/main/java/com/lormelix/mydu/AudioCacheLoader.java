package com.lormelix.mydu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file named by FILENAME from the files dir, stores the map with
 * AudioCacheService.putCacheMap and replies LOADED, FILE_NOT_FOUND, ERROR or CANCELLED (when the
 * service is stopped during the read), echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The one reader of the cache file format, which AudioCacheSaver.write writes.
     */
    static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
        synchronized (AudioCacheMap.class) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (AudioCacheMap) in.readObject();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheKey = intent.getStringExtra("com.lormelix.mydu.extra.FILENAME");
        File file = getFileStreamPath(cacheKey);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheMap map = read(file);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // Stored before LOADED goes out: the receiver picks it up by key.
                    AudioCacheService.putCacheMap(cacheKey, map);
                    result = "LOADED";
                }
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                result = "ERROR";
            }
        }
        Intent message = new Intent("com.lormelix.mydu.AudioCacheLoader.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.lormelix.mydu.extra.FILENAME", cacheKey);
        message.putExtra("com.lormelix.mydu.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lormelix.mydu.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
