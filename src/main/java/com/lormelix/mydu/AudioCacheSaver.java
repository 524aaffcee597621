package com.lormelix.mydu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map stored under FILENAME (AudioCacheService.getCacheMap) to that file in the files
 * dir and replies SAVED, ERROR or CANCELLED (when the service is stopped first), echoing FILENAME.
 * It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The one writer of the cache file format, which AudioCacheLoader.read reads.
     */
    static void write(AudioCacheMap map, File file) throws IOException {
        synchronized (AudioCacheMap.class) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(map);
            }
        }
    }

    /**
     * Enters the foreground on every start, as startForegroundService requires. Leaving it comes
     * with the end of the service.
     */
    static void enterForeground(android.app.Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheKey = intent.getStringExtra("com.lormelix.mydu.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(cacheKey);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(map, getFileStreamPath(cacheKey));
                result = "SAVED";
            } catch (IOException e) {
                // ERROR
            }
        }
        Intent message = new Intent("com.lormelix.mydu.AudioCacheSaver.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.lormelix.mydu.extra.FILENAME", cacheKey);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
