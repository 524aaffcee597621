package com.lormelix.mydu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lormelix.mydu.stubs.AudioStandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * AudioCacheService as the screens use it, with the helper services it starts run for real on
 * their worker threads and the stand-in audio server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * CACHE is the current file, OLD is the file that preloadCache merges, and OTHER is the file a
     * screen switches to during a download.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String OLD = "Audio366371_cache.dat";
    private static final String OTHER = "other_cache.dat";
    /**
     * The service's broadcast actions are this prefix followed by DOWNLOADING, DOWNLOADED,
     * ALREADY_IN_CACHE, ERROR, SAVED or LOADED.
     */
    private static final String BROADCAST = "com.lormelix.mydu.AudioCache.broadcast.";
    private static final String PROGRESS = "com.lormelix.mydu.FileDownloader.broadcast.PROGRESS";
    private static final String FROM_URI = "com.lormelix.mydu.extra.FROM_URI";
    private static final String TO_PATH = "com.lormelix.mydu.extra.TO_PATH";

    /**
     * One server serves every test in the class; it starts before the first test and stops after
     * the last.
     */
    private static AudioStandInServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are kept in arrival order; find returns the first match, so a test clears this
     * list before waiting for a second broadcast of the same action.
     */
    private final List<Intent> received = new ArrayList<>();
    /** One instance a service class, as Android keeps. */
    private final Map<String, Service> services = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private AudioCacheService service;
    /**
     * Incremented before every onStartCommand, so each delivery gets a new id, as Android's start
     * ids are.
     */
    private int startId;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, and server.url builds addresses on that port.
        server = new AudioStandInServer(0).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The shared maps are static and outlive each test's application.
        for (String key : new String[] {CACHE, OLD, OTHER})
            AudioCacheService.putCacheMap(key, null);
        IntentFilter filter = new IntentFilter(PROGRESS);
        // The receiver hears the six cache actions and the downloader's progress broadcast.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "SAVED", "LOADED"})
            filter.addAction(BROADCAST + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = startCacheService();
        // A fresh install has no cache file yet.
        await(BROADCAST + "ERROR");
        received.clear();
    }

    /** LocalBroadcastManager is a static singleton: this test's receivers must leave it. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys every instance made during the test, including the helpers that
        // routeStartedServices created.
        for (Service started : services.values())
            started.onDestroy();
    }

    /** Creates the service and connects as the screens do. */
    private AudioCacheService startCacheService() {
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered under its class name, so started intents addressed to AudioCacheService reach
        // this same instance instead of a new one.
        services.put(AudioCacheService.class.getName(), cacheService);
        // Choosing the cache file is what the service answers with LOADED, or with ERROR when that
        // file does not exist yet.
        cacheService.setCurrentFile(CACHE);
        return cacheService;
    }

    /** The host's part: delivers every service start the app made. */
    private void routeStartedServices() throws Exception {
        Intent intent;
        // Each call removes one intent from the queue, and the loop runs until the queue is empty,
        // so starts that services make during delivery are delivered too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service target = services.get(name);
            if (target == null) {
                // A class seen for the first time is loaded by name and created once; later starts
                // go to the stored instance.
                target = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                services.put(name, target);
            }
            target.onStartCommand(intent, 0, ++startId);
        }
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, for at most 500 rounds of at least 20 ms
        // each, about 10 s.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            routeStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks once more after the loop and names what was received, so a timeout fails with a
        // useful message.
        assertTrue("timed out; received " + received, condition.call());
    }

    private Intent await(final String action) throws Exception {
        await(() -> find(action) != null);
        return find(action);
    }

    private Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction()))
                return intent;
        }
        return null;
    }

    private Intent downloadIntent(String url) {
        return new Intent("com.lormelix.mydu.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(FROM_URI, url);
    }

    private String download(String url) throws Exception {
        // Sent straight to this instance; the result is the TO_PATH of the first DOWNLOADED
        // broadcast.
        service.onStartCommand(downloadIntent(url), 0, ++startId);
        return await(BROADCAST + "DOWNLOADED").getStringExtra(TO_PATH);
    }

    @Test
    public void aCachedTrackAnswersAlreadyInCacheAndLeavesTheForeground() throws Exception {
        String url = server.url("/tone.ogg");
        String path = download(url);
        // The downloader must have reported a positive byte count on its way to DOWNLOADED.
        assertTrue(find(PROGRESS).getLongExtra("com.lormelix.mydu.extra.PROGRESS_BYTES", 0) > 0);

        // The second request for the same url is answered from the cache with the same path, and
        // the service leaves the foreground.
        service.onStartCommand(downloadIntent(url), 0, ++startId);
        assertEquals(path, await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesHtmlAnswer() throws Exception {
        final String url = server.url("/page.html");
        // The service accepts the request, but the server's HTML answer must end in ERROR, with no
        // DOWNLOADING broadcast, no file and no cached flag.
        assertTrue(service.downloadFile(url, false, false, null));
        await(BROADCAST + "ERROR");
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getCachePath(url)).exists());
        assertNull(find(BROADCAST + "DOWNLOADING"));
    }

    @Test
    public void savesThenLoadsMap() throws Exception {
        String key = "http://example.invalid/a.ogg";
        service.updateStatus(key, CacheItem.CacheState.DOWNLOADED);
        service.setCachedFlag(key, true);
        service.updateProgress(key, 42);
        // SAVE_CACHE writes the current map to the CACHE file, and SAVED names that file.
        service.onStartCommand(new Intent("com.lormelix.mydu.AudioCache.action.SAVE_CACHE"), 0, ++startId);
        assertEquals(CACHE, await(BROADCAST + "SAVED").getStringExtra("com.lormelix.mydu.extra.FILENAME"));

        // As after a restart: a new service with nothing in memory reads the file.
        service.onDestroy();
        // Clearing the static map as well as destroying the service forces the new instance to
        // read the map back from disk.
        AudioCacheService.putCacheMap(CACHE, null);
        service = startCacheService();
        await(BROADCAST + "LOADED");
        CacheItem item = service.getCacheItem(key);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(42, item.progress);
    }

    @Test
    public void preloadMergesOldFileOnce() throws Exception {
        // A map with no delete listener is written as the old-format file to merge.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("old", CacheItem.CacheState.DOWNLOADED);
        old.setCached("old", true);
        old.setStatus("both", CacheItem.CacheState.ERROR);
        final File oldFile = app.getFileStreamPath(OLD);
        AudioCacheSaver.write(old, oldFile);
        // "both" is ERROR in the old file and READY in memory; the asserts show the entry in
        // memory is kept over the old file.
        service.updateStatus("both", CacheItem.CacheState.READY);

        service.preloadCache(OLD);
        await(BROADCAST + "LOADED");
        assertTrue(service.isCached("old"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem("both").state);
        // The merged entries reach the static map that is shared for CACHE, not only this
        // instance.
        assertTrue(AudioCacheService.getCacheMap(CACHE).isCached("old"));
        // The old file is removed after the merge, through the started services that await
        // delivers.
        await(() -> !oldFile.exists());

        service.preloadCache(OLD);
        // A second preload of the same file starts no service, so the merge happens only once.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughUpdater() throws Exception {
        String url = server.url("/tone.ogg");
        service.downloadFile(url, false, false, null);
        // The screen switches to another cache file before the download ends.
        service.setCurrentFile(OTHER);
        String path = await(BROADCAST + "DOWNLOADED").getStringExtra(TO_PATH);
        // The finished download is not recorded under OTHER; it is written to CACHE's file, as the
        // reload below shows.
        assertFalse(service.hasCacheEntry(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Back on the first file, read from disk.
        received.clear();
        // Dropping the static map makes setCurrentFile(CACHE) load from disk, so the checks see
        // the stored result rather than memory.
        AudioCacheService.putCacheMap(CACHE, null);
        service.setCurrentFile(CACHE);
        await(BROADCAST + "LOADED");
        assertTrue(service.isCached(url));
        assertEquals(path, service.getCachePath(url));
    }
}
