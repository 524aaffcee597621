package com.lormelix.mydu;

import static com.lormelix.mydu.AppHost.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lormelix.mydu.stubs.AudioStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads from the screens' row menus, through the cache service, from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.HostContext.class, AppHost.HostActivity.class}, qualifiers = "w360dp-h640dp")
public class DownloadsTest {

    private AudioStandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private static AudioCacheService cache() {
        return AppHost.service(AudioCacheService.class);
    }

    /** The titles of the row's download and player items, which follow Share in its context menu. */
    private static List<String> menu(Activity screen, int position) {
        // The screen fills a menu built here for the given row, just as it would for a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((AudioListAdapter.ContextMenuListener) screen).onCreateContextMenu(menu, position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // indexOf gives -1 when there is no Share, and adding one then keeps the whole list.
        return titles.subList(titles.indexOf("Share") + 1, titles.size());
    }

    private static AudioItem item(Activity screen, int position) {
        // Reads the row's item from the screen's recycler adapter.
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Downloads the row from its menu and returns the downloaded file. */
    private static File download(Activity screen, int position) {
        String url = item(screen, position).source;
        choose(screen, position, R.string.audio_context_menu_download);
        // Waits until the cache service marks the url cached, then returns the path the service
        // keeps for it.
        AppHost.waitFor("the download of " + url, () -> cache().isCached(url));
        return new File(cache().getCachePath(url));
    }

    @Test
    public void theMenuFollowsTheRowsCacheEntryAndThePlayer() {
        Audio366371 screen = AppHost.launch(Audio366371.class).get();
        // Row 2, the remote track, offers the download items; rows 0 and 3 offer only Play.
        assertEquals(List.of("Download and play", "Download", "Play"), menu(screen, 2));
        assertEquals(List.of("Play"), menu(screen, 0));
        assertEquals(List.of("Play"), menu(screen, 3));

        // Tapping row 0 plays it, and its menu turns to the player's items while other rows still
        // offer Play.
        AppHost.tap(screen, 0);
        assertEquals(List.of("Pause", "Stop", "Reset"), menu(screen, 0));
        choose(screen, 0, R.string.audio_context_menu_pause);
        assertTrue(AppHost.service(AudioService.class).isPaused());
        assertEquals(List.of("Resume", "Stop", "Reset"), menu(screen, 0));
        assertEquals(List.of("Play"), menu(screen, 1));
    }

    @Test
    public void downloadFetchesTheRowAndDeleteRemovesIt() {
        Audio366368 screen = AppHost.launch(Audio366368.class).get();
        File file = download(screen, 1);
        // The downloaded file must match, in length, the server's file on disk, read relative to
        // the working directory.
        assertEquals(new File("stubs/server/www/tone.ogg").length(), file.length());
        // Once a row is downloaded, Delete download takes the place of the download items.
        assertEquals(List.of("Play", "Delete download"), menu(screen, 1));
        choose(screen, 1, R.string.audio_context_menu_delete);
        AppHost.waitFor("the deleted file", () -> !file.exists() && !cache().isCached(item(screen, 1).source));
        assertEquals(List.of("Download and play", "Download", "Play"), menu(screen, 1));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() {
        Audio366371 screen = AppHost.launch(Audio366371.class).get();
        choose(screen, 2, R.string.audio_context_menu_download_and_play);
        AudioService player = AppHost.service(AudioService.class);
        AppHost.waitFor("the downloaded track to play", player::isPlaying);
        assertFalse(player.isStreaming());
        assertEquals("Remote Tone", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void cancelStopsARunningDownload() {
        Audio366368 screen = AppHost.launch(Audio366368.class).get();
        // A remote file that takes long to fetch: the server sends it until the client leaves.
        String url = server.url("/live");
        // The adapter's item is changed in place, so the menu downloads the endless /live url
        // instead of the row's own source.
        item(screen, 2).source = url;
        choose(screen, 2, R.string.audio_context_menu_download);
        // Waiting for DOWNLOADING first ensures the cancel reaches a transfer that is already
        // running.
        AppHost.waitFor("the running download", () -> cache().getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
        File file = new File(cache().getCachePath(url));
        choose(screen, 2, R.string.audio_context_menu_cancel);
        AppHost.waitFor("the cancelled download", () -> cache().getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(file.exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertEquals(List.of("Download and play", "Download", "Play"), menu(screen, 2));
    }

    @Test
    public void resetSetsTheRowsProgressTo0() {
        Audio366368 screen = AppHost.launch(Audio366368.class).get();
        String url = item(screen, 2).source;
        // The progress of 42000 must drop to 0 on Reset, while the menu stays as for an
        // undownloaded row.
        cache().updateProgress(url, 42000);
        choose(screen, 2, R.string.audio_context_menu_reset);
        assertEquals(0, cache().getCacheItem(url).progress);
        assertEquals(List.of("Download and play", "Download", "Play"), menu(screen, 2));
    }

    /** Stops and restarts the screen, and waits for the sync that the cache service's connection runs. */
    private static void restart(ActivityController<?> controller) throws InterruptedException {
        // Going through stop and restart reconnects the screen to the cache service, and that
        // connection runs the sync.
        controller.pause().stop().restart().resume();
        AppHost.idle();
        // AsyncTasks run one after another: this one ends after the sync.
        CountDownLatch synced = new CountDownLatch(1);
        // A task queued now on AsyncTask's serial executor runs only after the sync queued before
        // it; the wait is capped at 20 s.
        AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
        assertTrue(synced.await(20, TimeUnit.SECONDS));
        AppHost.idle();
    }

    @Test
    public void theSyncKeepsADownloadedRowCachedWhileItsFileExists() throws Exception {
        // 371's sync counts a downloaded file only on Wi-Fi, 368's only with external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ActivityController<Audio366371> controller = AppHost.launch(Audio366371.class);
        String url = item(controller.get(), 2).source;
        File file = download(controller.get(), 2);
        restart(controller);
        assertTrue(cache().isCached(url));
        // The other screen's sync must also keep the url cached while the file exists.
        restart(AppHost.launch(Audio366368.class));
        assertTrue(cache().isCached(url));

        assertTrue(file.delete());
        // Once the file is deleted, the sync drops the entry and the row offers the download items
        // again.
        restart(controller);
        assertFalse(cache().isCached(url));
        assertEquals(List.of("Download and play", "Download", "Play"), menu(controller.get(), 2));
    }
}
