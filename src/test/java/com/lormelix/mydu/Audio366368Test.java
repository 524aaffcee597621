package com.lormelix.mydu;

import static com.lormelix.mydu.AppHost.choose;
import static com.lormelix.mydu.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lormelix.mydu.stubs.AudioStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

/** The jobs of the Audio366368 screen, whose playlist expands from a list on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.HostContext.class, AppHost.HostActivity.class}, qualifiers = "w360dp-h640dp")
public class Audio366368Test {

    // Kept so a test can set what the live stream reports before the screen is launched.
    private AudioStandInServer server;

    @Before
    public void setUp() throws Exception {
        // start also clears the local broadcast receivers and cache maps left by an earlier test,
        // so each test begins as a new app process.
        server = AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    // Joins the adapter's item titles in row order with ", " between them; for example, two rows
    // titled A and B give "A, B", and an empty adapter gives "".
    private static String rows(Audio366368 screen) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.append(i == 0 ? "" : ", ").append(adapter.getItem(i).title);
        }
        return titles.toString();
    }

    @Test
    public void opensWithTheExpandedRowsAndControls() {
        Audio366368 screen = AppHost.launch(Audio366368.class).get();
        assertEquals("Radio", screen.getSupportActionBar().getTitle());
        assertEquals("Tone C, Tone One, Tone Two, Live Radio", rows(screen));
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        // A playlist saved earlier, still fresh, that holds one track.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Audio366368.class.getName(), "Audio366368");
        saved.storageKey = "Audio366368/playlist_833141_702461_366368";
        new Playlist.PlaylistLoader(saved.addTracks(new String[] {"tone_c.ogg"}, new String[] {"Tone C"},
                new String[] {""}, new String[] {"file"}).build())
                .write(RuntimeEnvironment.getApplication(), "Audio366368_playlist.json");
        // launch waits until the rows show, so seeing only "Tone C" proves the screen took the
        // saved playlist instead of expanding it.
        Audio366368 screen = AppHost.launch(Audio366368.class).get();
        assertEquals("Tone C", rows(screen));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The expansion runs off the main thread, so this polls until the server's rows arrive
        // instead of asserting right after the click.
        AppHost.waitFor("the expanded playlist", () -> rows(screen).contains("Tone Two"));
        assertEquals("Tone C, Tone One, Tone Two, Live Radio", rows(screen));
        // The saved status can follow the shown rows, so it gets its own wait.
        AppHost.waitFor("the saved playlist", () -> Audio366368_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
    }

    @Test
    public void reopenedWhilePlayingKeepsTheServicesTrack() throws Exception {
        ActivityController<Audio366368> first = AppHost.launch(Audio366368.class);
        // Row 2 starts playing in AudioService, which stays in AppHost's map after the screen
        // below is destroyed.
        AppHost.tap(first.get(), 2);
        first.pause().stop().destroy();
        // The manager's thread is held until the new screen has the service, as a slow load is.
        CountDownLatch connected = new CountDownLatch(1);
        // IntentService keeps its worker looper in this private field; a blocking runnable posted
        // there holds every later job of the manager until the latch is counted down.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        new Handler((Looper) looper.get(AppHost.service(Audio366368_PlaylistManager.class))).post(() -> {
            try {
                connected.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Built directly, not through launch, because launch waits for the manager, which is held
        // until the countDown below.
        Audio366368 screen = Robolectric.buildActivity(Audio366368.class).setup().get();
        connected.countDown();
        AppHost.waitFor("the saved rows", () -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null);
        // Index 2 is the row tapped on the first screen, so the reopened screen did not replace
        // the service's playlist.
        assertEquals(2, AppHost.service(AudioService.class).getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOfALiveRowShowsTheStreamStats() {
        // The song title is the page's last field and keeps its commas.
        server.setLiveTitle("Tone, live");
        Audio366368 screen = AppHost.launch(Audio366368.class).get();
        // A file row's track info first, closed with OK: the live row's then shows its own info.
        choose(screen, 0, R.string.audio_context_menu_track_info);
        AppHost.waitFor("the file row's track info", () -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone C", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(dialog.isShowing());

        // Row 3 is "Live Radio", the last of the expanded rows.
        choose(screen, 3, R.string.audio_context_menu_track_info);
        AppHost.waitFor("the stream stats", () -> screen.showingTrackInfo);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title view holds the row's title, a blank line, then the stream's current title with
        // its comma intact.
        assertEquals("Live Radio\n\nTone, live",
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
                + "Bitrate: 64 kbps", ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
        // A live row has no artist tag, so its artist view is gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }
}
