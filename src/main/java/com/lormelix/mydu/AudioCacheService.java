/*
 * Runs an Android service that holds an in-memory AudioCacheMap for the current cache file and
 * drives the helper services that load, save, update and download into it. Public methods and
 * onStartCommand actions start AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater or
 * FileDownloader with intents. Four local broadcast receivers take the helpers' result broadcasts,
 * update the map and the in-flight markers loadingFile and savingFile, and relay AudioCache
 * broadcasts to clients. Maps pass between the service and its helpers through the static
 * cacheMaps registry, keyed by cache file name. Downloads are counted in activeDownloads and
 * pendingDownloads, and while any are counted the service stays in the foreground with a progress
 * notification; the last one to end saves unsaved changes.
 */
package com.lormelix.mydu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio cache state service.
 * Call setCurrentFile to load a file into the cache.
 * Call updateStatus to set the status of a cache item.
 * Call isInCache to queue the file to be downloaded. File path will be available in cacheMap.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Process-wide registry of cache maps keyed by cache file name, created lazily by putCacheMap.
     * A map is published here before a saver is started for it and under currentFile when the
     * current file changes. Preload results are looked up here by key and then removed.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Local broadcasts reach only receivers in this process. onCreate obtains this manager, and
     * every broadcast method and receiver registration uses it, so none of them may run before
     * onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Key of the cache file the current map belongs to, empty until setCurrentFile is first
     * called. It tags outgoing download and cancel requests so their results can be matched back
     * to this file.
     */
    private String currentFile = "";
    /**
     * When non-empty, a finished, cancelled or failed save starts loading this key. loadCache and
     * a matching LOADED result clear it.
     */
    private String nextFile = "";
    /**
     * Key whose save is in flight, or empty. startSaving drops a second request for the same key,
     * and saver results for any other key are ignored.
     */
    private String savingFile;
    /**
     * Key whose load is in flight, or empty. loadCache skips a repeat request for it, and loader
     * cancel, not-found and error results only count when they match it.
     */
    private String loadingFile;
    /**
     * Counts downloads holding the service in the foreground. It is decremented when a pending
     * download ends or downloadFile returns early, and clamped at 0. Reaching 0 saves any changes
     * and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Set when the saver reports SAVED, and compared with lastChangeTime by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Stamped by each status change and each applied load result, so a change newer than the last
     * finished save marks the cache as unsaved.
     */
    private long lastChangeTime;
    /**
     * URIs whose downloads this service is tracking. The set is created on first add and set back
     * to null once emptied, so null and empty both mean none pending. Its entries pair with the
     * activeDownloads count.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional in-process listener that receives each status change after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private StatusListener clientListener;
    /**
     * Handed to every map the service uses, so the map's delete results become DELETED or ERROR
     * broadcasts for the affected URI.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            // A failed delete is reported as a file error, with the path placed in the localized
            // message.
            if (success)
                broadcastDeleted(uri, path);
            else
                broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Default map used until a cache file is chosen. It is built before statusListener is
     * initialized, because fields initialize in declaration order, so onCreate attaches its status
     * listener instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached to each map that becomes current, so the map's status setters report through it.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void updateStatus(String key, CacheItem.CacheState status) {
            // Stamping the change time here makes every status change count toward
            // hasUnsavedChanges.
            lastChangeTime = System.currentTimeMillis();

            // Share changes with all clients.
            Intent message = new Intent();
            // The status travels as the enum constant's name string, which
            // CacheItem.CacheState.valueOf turns back into the constant.
            message.setAction("com.lormelix.mydu.AudioCache.broadcast.STATUS_CHANGE");
            message.addCategory(Intent.CATEGORY_DEFAULT);
            message.putExtra("com.lormelix.mydu.extra.STATUS", status.name());
            message.putExtra("com.lormelix.mydu.extra.FILE", key);
            broadcastManager.sendBroadcast(message);

            if (clientListener != null) {
                clientListener.updateStatus(key, status);
            }
        }
    };

    /**
     * Publishes or withdraws a map under a key, and ignores a null or empty key. A null map
     * removes the entry; this branch is needed because ConcurrentHashMap throws
     * NullPointerException on null values.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            // The registry is created on first use, so the null check that follows always passes.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null when the key is null or empty, when no map was ever published, or when nothing
     * is stored under the key. Callers treat null as "not loaded".
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(key);
        }
        return result;
    }

    /**
     * This accessor and the ones below forward to the current map. Once onDestroy has set cacheMap
     * to null, they do nothing or return an empty path, CacheItem.empty() or false.
     */
    public final void updateProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void updateStatus(String key, CacheItem.CacheState cacheState) {
        if (cacheMap != null)
            cacheMap.setStatus(key, cacheState);
    }

    public final void setCachedFlag(String key, boolean value) {
        if (cacheMap != null)
            cacheMap.setCached(key, value);
    }

    public final String getCachePath(String key) {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    /**
     * Get status and error message, if any
     *
     * @param key Key used for the hash map lookup, typically the URI string
     */
    public final CacheItem getCacheItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasCacheEntry(String key) {
        return (cacheMap != null) && cacheMap.hasEntry(key);
    }

    public final boolean isCached(String key) {
        return (cacheMap != null) && cacheMap.isCached(key);
    }

    /**
     * Starts an asynchronous save of the current map under currentFile, but only when a change is
     * newer than the last finished save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Persists a flag in the service's private preferences that tells preloadCache never to
     * preload this key again. It is static and takes a context so the receivers can call it with
     * AudioCacheService.this.
     */
    private static void markNotFound(Context context, String cacheKey) {
        if (cacheKey != null && cacheKey.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The prefix keeps these flags apart from other entries in the same
                    // preferences file, and preloadCache reads the same prefixed name.
                    editor.putBoolean("notfound_" + cacheKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Needs a non-empty key and a map. The map is published in the registry before the saver
     * starts, because the saver is given only the key. savingFile is set here and cleared by the
     * saver receiver, so while a save of this key runs, another request for it is dropped.
     */
    private void startSaving(String cacheKey, AudioCacheMap newCacheMap) {
        if (cacheKey != null && cacheKey.length() > 0 && newCacheMap != null && !cacheKey.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(cacheKey, newCacheMap);
            intent.putExtra("com.lormelix.mydu.extra.FILENAME", cacheKey);
            savingFile = cacheKey;
            // ContextCompat uses startForegroundService on Android 8.0 and later, and plain
            // startService below that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Switches the service to another cache file; cacheKey must not be null. Asking for the file
     * that is already current does nothing.
     */
    public final void setCurrentFile(String cacheKey) {
        if (cacheKey.length() > 0) {
            if (cacheMap != null) {
                if (cacheKey.equals(currentFile))
                    return;   // Already the current cache file

                // Save the previous cache
                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                    setCurrentCache(cacheKey, false);
                    return;
                }
            }

            setCurrentCache(cacheKey, true);
        }
    }

    /**
     * Makes the registry map for cacheKey current. Without one, a fresh empty map is made current
     * and published while the loader fills it in the background. The loader's LOADED result then
     * calls back here with autoLoad true.
     */
    private void setCurrentCache(String cacheKey, boolean autoLoad) {
        AudioCacheMap newCacheMap = getCacheMap(cacheKey);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(cacheKey, cacheMap);
            // Because the load is asynchronous, callers see an empty map until the LOADED
            // broadcast arrives.
            loadCache(cacheKey);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusListener;
            // Merging folds the statuses gathered in the map in use, for example downloads started
            // before the file finished loading, into the registry map that replaces it.
            if (autoLoad && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.merge(cacheMap);  // merge current cache
            }
            cacheMap = newCacheMap;   // start using the previous cache
        }
        // currentFile changes only after the new map is in place, so receivers matching on
        // currentFile see the new map.
        currentFile = cacheKey;
    }

    /**
     * Example: a change stamped at 2000 ms after a save that finished at 1500 ms gives true. Once
     * the next save finishes at 2500 ms, it gives false until another change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is built once and reused, so every progress update edits the same notification.
     * Its channel id must match the channel that onCreate creates on Android 8.0 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given key, which can differ from currentFile when SAVE_CACHE
     * passes a file name.
     */
    private void saveCache(String cacheKey) {
        startSaving(cacheKey, cacheMap);
    }

    /**
     * Adding a URI that is already pending leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Starts a background load of another cache file with MERGE_AND_DELETE set; the loader
     * receiver then folds the current map into the loaded one and deletes the file. Keys flagged
     * by markNotFound and the current file are skipped. cacheKey must not be null.
     */
    public final void preloadCache(String cacheKey) {
        if (cacheKey.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + cacheKey, false);
            if (!notFound && !cacheKey.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lormelix.mydu.extra.FILENAME", cacheKey);
                intent.putExtra("com.lormelix.mydu.extra.MERGE_AND_DELETE", true);
                // The loader receiver tells a preload from an ordinary load by the
                // MERGE_AND_DELETE extra on the result.
                startService(intent);
            }
        }
    }

    /**
     * A generic error with an empty FILE extra and no message, used when no specific file or text
     * applies.
     */
    final void broadcastError() {
        Intent message = new Intent();
        message.setAction("com.lormelix.mydu.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.lormelix.mydu.extra.FILE", "");
        broadcastManager.sendBroadcast(message);
    }

    /**
     * An error broadcast tied to one key, carrying a message for display.
     */
    final void broadcastFileError(String cacheKey, String errorMessage) {
        Intent message = new Intent();
        message.setAction("com.lormelix.mydu.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.lormelix.mydu.extra.ERROR_MESSAGE", errorMessage);
        message.putExtra("com.lormelix.mydu.extra.FILE", cacheKey);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Tells clients that a URI's audio now lives at toPath. It is sent both for downloads into the
     * current map and for downloads recorded in another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent message = new Intent();
        message.setAction("com.lormelix.mydu.AudioCache.broadcast.DOWNLOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.lormelix.mydu.extra.FROM_URI", fromUri);
        message.putExtra("com.lormelix.mydu.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Reuses the TO_PATH extra for the removed file's path, so clients read one extra name for
     * both downloaded and deleted paths.
     */
    final void broadcastDeleted(String fromUri, String deletedPath) {
        Intent message = new Intent();
        message.setAction("com.lormelix.mydu.AudioCache.broadcast.DELETED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.lormelix.mydu.extra.FROM_URI", fromUri);
        message.putExtra("com.lormelix.mydu.extra.TO_PATH", deletedPath);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Sent once a loaded cache has been made current or merged in; FILENAME is the key that was
     * loaded.
     */
    final void broadcastLoaded(String cacheKey) {
        Intent message = new Intent();
        message.setAction("com.lormelix.mydu.AudioCache.broadcast.LOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.lormelix.mydu.extra.FILENAME", cacheKey);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Shared by loader and saver cancellations; the key names the file whose load or save stopped.
     */
    final void broadcastCancelled(String cacheKey) {
        Intent message = new Intent();
        message.setAction("com.lormelix.mydu.AudioCache.broadcast.CANCELLED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.lormelix.mydu.extra.FILENAME", cacheKey);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Bind to service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Provide access to the services public methods.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Everything below depends on the broadcast manager, so it is fetched first.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW; // no sound
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            // Low importance with no lights, vibration, badge or lock-screen content keeps the
            // download notification silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the shared AudioCacheMap.EMPTY instance, so the status listener
        // is never attached to that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if it is not already present, and onDestroy unregisters
        // and clears all four, so one service instance never registers a receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormelix.mydu.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lormelix.mydu.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lormelix.mydu.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lormelix.mydu.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lormelix.mydu.FileDownloader.broadcast.ERROR");
            // An intent matches only if the filter lists every category the intent carries, so
            // listing CATEGORY_DEFAULT lets intents that carry it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormelix.mydu.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lormelix.mydu.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lormelix.mydu.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new instance has no save in flight.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormelix.mydu.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lormelix.mydu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lormelix.mydu.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lormelix.mydu.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // A new instance has no load in flight.
                loadingFile = "";
            }
        }
        // These results come from the AudioCacheUpdater runs that FileDownloaderReceiver starts
        // for downloads belonging to another cache file.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormelix.mydu.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lormelix.mydu.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lormelix.mydu.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so the result broadcast of the save started by
        // saveIfChanged below reaches no receiver of this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the current cache if it changed
        saveIfChanged();

        // The map can stay reachable through the static registry, so its listeners are cleared to
        // stop it calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are dispatched by exact string match, and START and SET_ITEM do nothing beyond
        // starting the service. The intent and its action must not be null.
        final String action = intent.getAction();
        if (action.equals("com.lormelix.mydu.AudioCache.action.START")) {
        } else if (action.equals("com.lormelix.mydu.AudioCache.action.SAVE_CACHE")) {
            String cacheKey = intent.getStringExtra("com.lormelix.mydu.extra.FILENAME");
            // A missing key falls back to currentFile; if both are empty, startSaving ignores the
            // request.
            if ((cacheKey == null || cacheKey.length() == 0) && currentFile != null && currentFile.length() > 0)
                cacheKey = currentFile;  // use current file if key was not passed in

            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // finished save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lormelix.mydu.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(cacheKey);
        } else if (action.equals("com.lormelix.mydu.AudioCache.action.LOAD_CACHE")) {
            String cacheKey = intent.getStringExtra("com.lormelix.mydu.extra.FILENAME");
            if ((cacheKey == null || cacheKey.length() == 0) && currentFile != null && currentFile.length() > 0)
                cacheKey = currentFile;  // use current file if key was not passed in

            // loadCache ignores a null or empty key, and a key that is already loading.
            loadCache(cacheKey);
        } else if (action.equals("com.lormelix.mydu.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.lormelix.mydu.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE forces a fresh download even when the file exists. The AUTOPLAY_INTENT is
            // fired on completion when AUTOPLAY is set.
            downloadFile(intent.getStringExtra("com.lormelix.mydu.extra.FROM_URI"),
                    intent.getBooleanExtra("com.lormelix.mydu.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.lormelix.mydu.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.lormelix.mydu.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.lormelix.mydu.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.lormelix.mydu.extra.FROM_URI"));
        }
        // With START_NOT_STICKY, Android does not restart a killed service until a new start
        // request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Starts the loader for a key unless that key is already loading, and the result arrives at
     * AudioCacheLoaderReceiver. Loading nextFile here clears it, so the saver receiver does not
     * load it again.
     */
    final void loadCache(String cacheKey) {
        if (cacheKey != null && cacheKey.length() > 0 && !cacheKey.equals(loadingFile)) {
            // Create and start load service
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lormelix.mydu.extra.FILENAME", cacheKey);
            loadingFile = cacheKey;
            startService(intent);
            if (cacheKey.equals(nextFile))
                nextFile = "";
        }
    }

    /**
     * Null-safe membership test that returns false when no downloads are tracked.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Returns true when the download is already tracked, the file is already on disk, or a new
     * download was started. Returns false when the URI is empty, there is no map, or the network
     * is down. A URI that is already pending returns before being counted, so each pending URI
     * accounts for one activeDownloads.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        // The service goes to the foreground before any check, so every early return below must
        // undo the count through releaseDownload.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap == null || uri == null || uri.length() == 0) {
            releaseDownload();
            return false;
        }

        // The cached flag alone is not enough: if the file has been removed from disk, the
        // download runs again.
        if (!overwrite && cacheMap.isCached(uri)) {
            String toPath = cacheMap.getPath(uri);
            if (new File(toPath).exists()) {
                // File already exists
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                Intent message = new Intent();
                message.setAction("com.lormelix.mydu.AudioCache.broadcast.ALREADY_IN_CACHE");
                message.addCategory(Intent.CATEGORY_DEFAULT);
                message.putExtra("com.lormelix.mydu.extra.FROM_URI", uri);
                message.putExtra("com.lormelix.mydu.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(message);
                releaseDownload();
                return true;
            }
        }

        // Check network state
        if (!NetworkState.isConnected()) {
            releaseDownload();
            return false;
        }

        // QUEUED is set before the request starts, which lets cancelDownload act on the entry
        // before the downloader reports DOWNLOADING.
        cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

        // Create folders if not there
        File path = new File(cacheMap.getBasePath());
        // The result of mkdirs is not checked, since the folder may already exist.
        path.mkdirs();

        // Generate a unique file name
        String toPath = cacheMap.generatePath(uri);
        // The path is stored in the map first and then read back from it, so the downloader and
        // later lookups use the same path.
        cacheMap.setPath(uri, toPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.lormelix.mydu.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.lormelix.mydu.extra.TO_PATH", cacheMap.getPath(uri));
        downloadIntent.putExtra("com.lormelix.mydu.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.lormelix.mydu.extra.AUTOPLAY", autoPlay);
        // Tagging the request with the current file lets FileDownloaderReceiver decide whether a
        // result belongs to the map in use or must be forwarded to AudioCacheUpdater for another
        // cache file.
        downloadIntent.putExtra("com.lormelix.mydu.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.lormelix.mydu.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            downloadIntent.putExtra("com.lormelix.mydu.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        downloadIntent.putExtra("com.lormelix.mydu.extra.OVERWRITE", false); // path already unique
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.lormelix.mydu.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(downloadIntent);
        // The URI is added after the request starts; the result receivers remove it and decrement
        // the count once per URI.
        addPendingDownload(uri);
        return true;
    }

    /**
     * Ends a download that downloadFile counted but returned early from, as the receivers end
     * finished ones.
     */
    private void releaseDownload() {
        // Example: with two downloads counted, one early return brings the count to 1 and the
        // service stays in the foreground. A second brings it to 0, saves if needed and removes
        // the notification.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. The downloader's CANCELLED broadcast then
     * updates the status and the count through FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap == null || uri == null || uri.length() == 0) {
            return;
        }
        CacheItem.CacheState status = cacheMap.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            // The explicit component and the CANCEL action address FileDownloader directly, and
            // the current file travels along as it does in downloadFile.
            Intent intent = new Intent("com.lormelix.mydu.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.lormelix.mydu.extra.FROM_URI", uri);
            intent.putExtra("com.lormelix.mydu.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.lormelix.mydu.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Deletes the cached audio for a URI. Returns true whenever the URI is cached and the device
     * is connected, even before the asynchronous delete finishes; the outcome arrives as a DELETED
     * or ERROR broadcast. Returns false when offline, when the URI is not cached, or when there is
     * no map.
     */
    public final boolean deleteCache(final String uri) {
        if (cacheMap == null || uri == null || uri.length() == 0) {
            return false;
        }
        if (NetworkState.isConnected()) {
            if (cacheMap.isCached(uri)) {
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The cached flag is cleared and the status reset to READY only when the
                        // delete succeeds.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                if (result) {
                                    cacheMap.setCached(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
                                }

                            }
                        });
                        task.execute(path);
                    } else {
                        // A file that is already missing from disk only has its entry reset, with
                        // no DELETED broadcast.
                        cacheMap.setCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Queues a download unless the URI is already pending or its file is already on disk, and
     * returns downloadFile's result. The resolved path can then be read from the map.
     */
    public final boolean isInCache(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Handles results from AudioCacheUpdater, which records a download in a cache file other than
     * the current one. Each outcome releases the URI from pendingDownloads and from the count when
     * this service was tracking it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lormelix.mydu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lormelix.mydu.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.lormelix.mydu.extra.PATH");
                    // Autoplay fires here because the download finished for another cache file; a
                    // PendingIntent that has been cancelled is ignored.
                    if (intent.getBooleanExtra("com.lormelix.mydu.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lormelix.mydu.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // Only tracked URIs decrement the count, which keeps activeDownloads in step
                    // with pendingDownloads; an untracked result still notifies clients.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        // The last tracked download saves pending changes and removes the
                        // foreground notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.lormelix.mydu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lormelix.mydu.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Updater cancellations and errors send no broadcast and only release
                    // tracking.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lormelix.mydu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lormelix.mydu.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A result that carries MERGE_AND_DELETE is a preload from
     * preloadCache; any other result is a load of a cache file started through loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver(){}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lormelix.mydu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.lormelix.mydu.extra.FILENAME");
                if (cacheKey != null && cacheKey.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.lormelix.mydu.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(cacheKey);
                        // There is nothing to merge when no map was published for the key, or when
                        // the key has become current in the meantime.
                        if (newCacheMap == null || cacheKey.equals(currentFile))
                            return;

                        newCacheMap.deleteListener = deleteListener;
                        newCacheMap.statusListener = statusListener;
                        // Merge the current cache into the loaded one
                        if (newCacheMap != cacheMap && cacheMap != null) {
                            newCacheMap.merge(cacheMap);  // merge current cache
                        }
                        cacheMap = newCacheMap;   // start using the new cache

                        // Store the merged cache under the current file
                        AudioCacheService.putCacheMap(currentFile, cacheMap);

                        // Delete the merged cache file
                        File file = getFileStreamPath(cacheKey);
                        // The cache file lives in the app's private files directory. It is deleted
                        // because its contents now belong to currentFile's map, and the outcome of
                        // the delete is not used.
                        final String path = file.getAbsolutePath();
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean result) {
                                }
                            });
                            task.execute(path);
                        }

                        // Flagging the key stops preloadCache from loading the deleted file again.
                        // The key's registry entry is dropped because the map now sits under
                        // currentFile.
                        markNotFound(AudioCacheService.this, cacheKey);
                        if (cacheMaps != null) {
                            cacheMaps.remove(cacheKey);
                        }
                        // Marking a change makes the merged cache count as unsaved, so the next
                        // saveIfChanged writes it under currentFile.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheKey);
                    } else {
                        // A load result for a file that is no longer current is not applied.
                        if (cacheKey.equals(currentFile)) {
                            // setCurrentCache takes the map now stored under the key in the
                            // registry and merges in anything recorded in the placeholder map
                            // during the load.
                            setCurrentCache(cacheKey, true);
                            if (cacheKey.equals(nextFile))
                                nextFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheKey);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.lormelix.mydu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.lormelix.mydu.extra.FILENAME");
                // Only the load this service is waiting for counts; stale cancellations are
                // ignored.
                if (cacheKey != null && cacheKey.equals(loadingFile)) {
                    broadcastCancelled(cacheKey);
                    loadingFile = "";
                }
            } else if ("com.lormelix.mydu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheKey = intent.getStringExtra("com.lormelix.mydu.extra.FILENAME");
                // A missing preload file is flagged so it is not tried again, while a missing file
                // for the pending load produces a generic error.
                if (intent.getBooleanExtra("com.lormelix.mydu.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheKey);
                } else {
                    if (cacheKey != null && cacheKey.equals(loadingFile)) {
                        broadcastError();   // Show file not found
                        loadingFile = "";
                    }
                }
            } else if ("com.lormelix.mydu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.lormelix.mydu.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lormelix.mydu.extra.MERGE_AND_DELETE", false);
                // Preload errors are dropped silently; only an error for the pending ordinary load
                // is reported.
                if (!merge && cacheKey != null && cacheKey.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles saver results for the key in savingFile and ignores results for any other key. Every
     * outcome clears savingFile so that key can be saved again, and then starts any load waiting
     * in nextFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lormelix.mydu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.lormelix.mydu.extra.FILENAME");
                if (cacheKey != null && cacheKey.equals(savingFile)) {
                    // Recording the finish time makes hasUnsavedChanges false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent message = new Intent();
                    message.setAction("com.lormelix.mydu.AudioCache.broadcast.SAVED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.lormelix.mydu.extra.FILENAME", cacheKey);
                    broadcastManager.sendBroadcast(message);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.lormelix.mydu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.lormelix.mydu.extra.FILENAME");
                if (cacheKey != null && cacheKey.equals(savingFile)) {
                    broadcastCancelled(cacheKey);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.lormelix.mydu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.lormelix.mydu.extra.FILENAME");
                if (cacheKey != null && cacheKey.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result applies to the current map when the request was
     * tagged with currentFile or the map already has an entry for the URI. A download that
     * finished for another cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only process if download was requested by the current file
            boolean requestedByCurrentFile = false;
            String cacheKey = intent.getStringExtra("com.lormelix.mydu.extra.AUDIO_CACHE_FILENAME");
            // A request made before the current file changed carries the old key, so it does not
            // count as requested by the current file.
            if (cacheKey != null && cacheKey.equals(currentFile))
                requestedByCurrentFile = true;
            if ("com.lormelix.mydu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lormelix.mydu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The URI is tracked here as well, because DOWNLOADING can arrive for a
                    // download this service did not start; adding a URI that is already tracked
                    // changes nothing.
                    if (requestedByCurrentFile || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.lormelix.mydu.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent message = new Intent();
                        message.setAction("com.lormelix.mydu.AudioCache.broadcast.DOWNLOADING");
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        message.putExtra("com.lormelix.mydu.extra.FROM_URI", fromUri);
                        message.putExtra("com.lormelix.mydu.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(message);
                    }
                }
            }
            // This check is a separate if rather than an else-if, but because the action strings
            // differ, only one branch runs.
            if ("com.lormelix.mydu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lormelix.mydu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (requestedByCurrentFile || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.lormelix.mydu.extra.TO_PATH");
                        // Setting the cached flag lets isCached and later already-in-cache checks
                        // see the new file.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.lormelix.mydu.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.lormelix.mydu.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // This is read before the URI is removed below, because the removal would
                        // make isPendingDownload false. Requests tagged with currentFile always
                        // release one count.
                        boolean isPendingDownload =
                                (requestedByCurrentFile || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isPendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Check if the audio was downloaded for another cache file
                    if (!requestedByCurrentFile) {
                        // A download requested for another cache file is handed to
                        // AudioCacheUpdater with the original extras plus KEY and PATH, and its
                        // outcome comes back through AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra("com.lormelix.mydu.extra.TO_PATH");
                        if (cacheKey != null && !cacheKey.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // Update that cache file
                            Intent updaterIntent = new Intent(
                                    "com.lormelix.mydu.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The copied extras carry AUTOPLAY and AUTOPLAY_INTENT to the
                                // updater, together with the rest of the original request data.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.lormelix.mydu.extra.AUDIO_CACHE_FILENAME", cacheKey);
                            updaterIntent.putExtra("com.lormelix.mydu.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.lormelix.mydu.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.lormelix.mydu.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lormelix.mydu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (requestedByCurrentFile || cacheMap.hasEntry(fromUri)) {
                        // Both byte counts default to 0 when missing.
                        long downloaded = intent.getLongExtra("com.lormelix.mydu.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.lormelix.mydu.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.lormelix.mydu.extra.TO_PATH");
                        // Show only the file name
                        String fileName = "";
                        if (toPath != null) {
                            // Example: /data/files/ab12.mp3 gives ab12.mp3. A path with only
                            // backslashes, such as x\y.mp3, gives y.mp3, and a bare name is shown
                            // whole.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0)
                                index = toPath.lastIndexOf('\\');
                            if (index >= 0)
                                fileName = toPath.substring(index + 1);
                            else fileName = toPath;
                        }
                        // The byte counts are narrowed to int for the progress bar, so values
                        // above Integer.MAX_VALUE wrap when cast.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) size, (int) downloaded, false)
                                .build();
                        // Posting under the foreground notification's id updates that notification
                        // in place instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.lormelix.mydu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lormelix.mydu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (requestedByCurrentFile || cacheMap.hasEntry(fromUri)) {
                        // A cancellation follows the same release rule as a finished download,
                        // with no broadcast beyond the STATUS_CHANGE from the status listener.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean isPendingDownload =
                                (requestedByCurrentFile || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (isPendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.lormelix.mydu.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lormelix.mydu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (requestedByCurrentFile || cacheMap.hasEntry(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A message from the downloader is relayed together with the URI; without
                        // one, a generic error is sent.
                        String errorMessage = intent.getStringExtra("com.lormelix.mydu.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent message = new Intent();
                            message.setAction("com.lormelix.mydu.AudioCache.broadcast.ERROR");
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            message.putExtra("com.lormelix.mydu.extra.ERROR_MESSAGE", errorMessage);
                            message.putExtra("com.lormelix.mydu.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(message);
                        } else
                            broadcastError();
                        boolean isPendingDownload =
                                (requestedByCurrentFile || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (isPendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
