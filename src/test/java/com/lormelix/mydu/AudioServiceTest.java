/*
 * Tests AudioService bound and started as the screens bind and start it, with every source lasting
 * 5000 ms in ShadowMediaPlayer. setUp builds the Audio366371 playlist from resources and records
 * each broadcast as its action suffix plus one extra. It then binds with the START intent and
 * takes the service from the binder. start hands the queued started-service intent to
 * onStartCommand and idles the main looper, so the broadcasts have run before the asserts. Tests
 * cover repeat mode at completion, seeking, stopping, a play request that waits for its playlist
 * to load, and an unopenable source.
 */
package com.lormelix.mydu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService bound and started as the screens bind and start it. ShadowMediaPlayer plays every
 * source for 5 s unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;
    /** Audio366371's tracks: Tone A and Tone B (assets), Remote Tone (url), Live Stream (live). */
    private String remote;

    @Before
    public void setUp() {
        // MediaInfo(5000, 0) gives each source a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The cache service's maps are static: drop a downloaded copy that a test left.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        playlist = playlist("com.lormelix.mydu.Audio366371");
        // Index 2 is Remote Tone, whose url is used to inject an error and to check which source
        // is playing.
        remote = playlist.getItem(2).source;

        // The screens' receiver filter; each broadcast is kept as "ACTION extra".
        IntentFilter filter = new IntentFilter("com.lormelix.mydu.broadcast.STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.lormelix.mydu.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping the common prefix makes a record read like "STATE_CHANGED Stopped".
                String action = intent.getAction().substring("com.lormelix.mydu.broadcast.".length());
                String extra = intent.getStringExtra("com.lormelix.mydu.extra.STATE");
                if (extra == null) {
                    extra = intent.getStringExtra("com.lormelix.mydu.extra.NOW_PLAYING_TEXT");
                }
                if (extra == null) {
                    extra = intent.getStringExtra("com.lormelix.mydu.extra.ERROR_MESSAGE");
                }
                if (extra == null) {
                    // When none of the three string extras is present, the seek position is used,
                    // which is -1 if that is absent too.
                    extra = String.valueOf(intent.getIntExtra("com.lormelix.mydu.extra.SEEK_POSITION", -1));
                }
                broadcasts.add(action + " " + extra);
            }
        }, filter);

        // Bind as the screens do, with the START intent.
        Intent bindIntent = new Intent("com.lormelix.mydu.audio.action.START", null, app, AudioService.class);
        bindIntent.putExtra("com.lormelix.mydu.extra.PLAYER_TYPE", 0);
        // Only create runs here; the binder from onBind is registered with the shadow so that
        // bindService hands it to the connection below.
        AudioService created = Robolectric.buildService(AudioService.class, bindIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, AudioService.class), created.onBind(bindIntent));
        app.bindService(bindIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service, which every test uses directly.
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling lets the connection callback set service; clearing the started services leaves
        // the queue empty, so start picks up only the test's own intent.
        idle();
        shadowOf(app).clearStartedServices();
    }

    // Audio366371's playlist as the screen builds it, under the given id.
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Audio366371");
        // The storage key is set on the expander before it reads the four resource arrays and
        // builds the playlist.
        expander.storageKey = "Audio366371/playlist_833141_702461_366371";
        return expander.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio366371_track_files,
                R.array.Audio366371_track_titles, R.array.Audio366371_track_descriptions,
                R.array.Audio366371_track_types).build();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Starts the service with the intent, as startService would, and lets it run.
    private void start(Intent intent) {
        app.startService(intent);
        // In Robolectric startService only queues the intent; it is taken back from the queue and
        // delivered by hand with start id 1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
    }

    // Plays a track as the screens' playTrack does.
    private void playTrack(int index) {
        service.setPlaylist(playlist);
        // The start position and auto-start are reset before the play intent, as the screens'
        // playTrack does.
        service.startPosition = 0;
        service.setAutoStart(false);
        start(new Intent(service.getPlayAction(), null, app, service.getClass())
                .putExtra("com.lormelix.mydu.extra.TRACK_INDEX", index));
    }

    private void action(String action) {
        start(new Intent(action, null, app, service.getClass()));
    }

    private String last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void completionFollowsRepeatMode() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 3 is the last; under ALL_TRACKS its end after 5000 ms wraps playback to index 0.
        playTrack(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, tracks 0 to 3 play for 5 s each, 20 s in all, and playback stops on the
        // last one with position -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20000));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void seeks() {
        playTrack(0);
        service.seekTo(3000);
        idle();
        assertEquals("POSITION_CHANGED 3000", last());
        assertEquals(3000, service.getCurrentPosition());
    }

    @Test
    public void stops() {
        playTrack(0);
        action(service.getStopAction());
        // A stop clears the now-playing text and then broadcasts the Stopped state, as the last
        // two records.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED , STATE_CHANGED Stopped]",
                broadcasts.subList(broadcasts.size() - 2, broadcasts.size()).toString());
        assertTrue(service.isStopped() && !service.hasTrack());
    }

    @Test
    public void playForUnknownPlaylistPlaysAfterItLoads() throws Exception {
        // The screens' download-and-play intent, as the cache service fires it.
        Intent load = new Intent("com.lormelix.mydu.Audio366371.PlaylistManager.action.LOAD")
                .setClassName(app, "com.lormelix.mydu.Audio366371_PlaylistManager");
        // The play intent names a playlist id the service does not have, along with a
        // PendingIntent it can send to load that playlist.
        Intent play = new Intent("com.lormelix.mydu.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.lormelix.mydu.extra.TRACK_INDEX", 2)
                .putExtra("com.lormelix.mydu.extra.PLAYER_TYPE", 0)
                .putExtra("com.lormelix.mydu.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.lormelix.mydu.extra.PLAYLIST_MANAGER_PREFIX", "com.lormelix.mydu.Audio366371.PlaylistManager.")
                .putExtra("com.lormelix.mydu.extra.TITLE", "Remote Tone")
                .putExtra("com.lormelix.mydu.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        start(play);
        // The first reaction is to start the playlist manager's LOAD intent, with the service
        // waiting in the loading state.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isLoading() && !service.isPlaying());

        // Another playlist does not start it; the loaded one does, from the manager's thread.
        Thread manager = new Thread(() -> {
            AudioService.onPlaylistLoaded(playlist("com.lormelix.mydu.Audio366368"));
            AudioService.onPlaylistLoaded(playlist);
        });
        manager.start();
        manager.join();
        // Idling after join runs on the main looper whatever the loaded playlist posted there,
        // before the asserts.
        idle();
        assertTrue(service.isPlaying());
        assertEquals(playlist, service.getPlaylist());
        assertEquals(remote, service.getCurrentItem().source);
    }

    @Test
    public void unopenableSourceGivesError() {
        // Opening the remote url throws IOException, which the service reports as Stopped followed
        // by an ERROR naming the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote), new IOException("no such file"));
        playTrack(2);
        assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play Remote Tone]",
                broadcasts.subList(broadcasts.size() - 2, broadcasts.size()).toString());
        assertFalse(service.hasTrack());
    }
}
