package com.lormelix.mydu;

import static com.lormelix.mydu.AppHost.choose;
import static com.lormelix.mydu.AppHost.tap;
import static com.lormelix.mydu.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The jobs of the Audio366371 screen, run in the app's host as the start runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.HostContext.class, AppHost.HostActivity.class}, qualifiers = "w360dp-h640dp")
public class Audio366371Test {

    // Kept so the rotation test can recreate the screen.
    private ActivityController<Audio366371> controller;
    private Audio366371 screen;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        controller = AppHost.launch(Audio366371.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    // True only for VISIBLE; INVISIBLE and GONE both give false.
    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensWithItsRowsAndControls() {
        assertEquals("Tracks", screen.getSupportActionBar().getTitle());
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("Remote Tone", ((TextView) rows.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.title)).getText().toString());
        assertEquals("No track", text(screen, R.id.track_title));
        // With no track the total is 0 milliseconds, which TimeFormatter gives as "0:00".
        assertEquals("0:00", text(screen, R.id.time_total));
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        tap(screen, 2);
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        assertEquals("Remote Tone", text(screen, R.id.track_title));
        // AppHost derives the remote tone's duration from its Ogg sample count and rate, which
        // formats as "0:02".
        assertEquals("0:02", text(screen, R.id.time_total));
        // Advancing the main thread's clock 1000 ms moves the shadow player on; 1000 ms formats as
        // "0:01".
        AppHost.pass(1000);
        assertEquals("0:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        AppHost.idle();
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        AppHost.pass(500);
        // 500 ms after pausing, the current time view is hidden; play shows it again.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Read before play so the check below proves playback resumed instead of restarting; ">="
        // lets the position have moved on.
        int position = AppHost.service(AudioService.class).getCurrentPosition();
        screen.findViewById(R.id.play).performClick();
        AppHost.idle();
        assertTrue(shows(R.id.pause));
        // Play resumes the paused track where it was.
        assertTrue(AppHost.service(AudioService.class).getCurrentPosition() >= position);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.next).performClick();
        AppHost.idle();
        assertEquals("Live Stream", text(screen, R.id.track_title));
        // After the remote tone comes the live stream, whose duration AppHost sets to -1; -1 /
        // 1000 is 0, so it shows "0:00".
        assertEquals("0:00", text(screen, R.id.time_total));
        screen.findViewById(R.id.prev).performClick();
        AppHost.idle();
        assertEquals("Remote Tone", text(screen, R.id.track_title));
        assertTrue(shows(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatComeFromTheIndicatorsAndMenusAndAreKept() {
        // The shared preferences file the screen writes the modes to, read back to check each
        // change is kept.
        SharedPreferences prefs = screen.getSharedPreferences("com.lormelix.mydu.AudioActivity", Context.MODE_PRIVATE);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Two clicks on the repeat indicator end at ALL_TRACKS.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // The options menu sets the same modes as the indicators and overwrites their values.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // The repeat mode is checked on the service, so a tap must start it with the chosen modes.
        tap(screen, 0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AppHost.service(AudioService.class).getRepeatMode());

        // A new screen reads the modes back.
        Audio366371 next = AppHost.launch(Audio366371.class).get();
        // The menu is inflated and prepared by hand so its checked items can be read without
        // showing it.
        ContextMenuBuilder menu = new ContextMenuBuilder(next);
        next.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    /** Opens the track info of the row and returns the dialog it shows. */
    private Dialog trackInfo(int position) {
        // waitFor is needed because the tags are read by a task off the main thread before the
        // dialog shows.
        choose(screen, position, R.string.audio_context_menu_track_info);
        AppHost.waitFor("the track info dialog", () -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOfAFileRowShowsItsTags() {
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        // The title, artist and album come from the asset's Vorbis comments, which AppHost hands
        // to the metadata retriever shadow.
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Test Tones", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        // A file row has no stream stats, so that view is gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoWithNoItemToasts() {
        // The dialog is asked for without a row chosen through the context menu first, so there is
        // no item to describe.
        screen.showDialog(3);
        AppHost.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheOpenTrackInfoDialog() {
        trackInfo(1);
        // Recreating stands in for a rotation; the managed dialog must come back showing Tone B's
        // tags.
        controller.recreate();
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone B", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Test Tones", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A one second tone at 660 Hz.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setsARowAsTheNotificationSound() {
        // Setting a sound needs mounted external storage and both write permissions.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        // Polls until the default notification sound is set, as the copy is not done when choose
        // returns.
        AppHost.waitFor("the notification sound",
                () -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        // Equal lengths show the asset was copied whole into the public notifications folder under
        // its own name.
        assertEquals(new File("src/main/assets/Audio366371/tone_a.ogg").length(),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                        "tone_a.ogg").length());
    }

    @Test
    public void soundSettingRefusals() {
        // The storage is not mounted yet, so the first refusal is for storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is the live stream, refused whatever sound is asked for.
        choose(screen, 3, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // Without a phone the menu has no ringtone item; the rule holds for a request made anyway.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, 0);
        // With no phone, group 1 is absent from the context menu, so the ringtone item is built by
        // hand below to reach the same check.
        assertEquals(-1, menu.findGroupIndex(1));
        screen.onContextItemSelected(menu.add(1, 0, 0, R.string.audio_context_menu_ringtone));
        assertEquals("A ringtone cannot be set on a device without a phone", ShadowToast.getTextOfLatestToast());
    }

    private String shared() {
        // Each call takes the next started activity, so every share must be read once in order.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesWhatPlaysFromTheOptionsMenu() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing the text names only the app.
        assertEquals("Listening to MyDu", shared());
        tap(screen, 2);
        shadowOf(screen).clickMenuItem(R.id.share);
        // A playing remote row adds its title and server URL, whose port is AppHost.PORT.
        assertEquals("Listening to Remote Tone http://127.0.0.1:18366/tone.ogg", shared());
    }

    @Test
    public void sharesARowWithItsTagsAndUrl() {
        AudioListAdapter rows = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        AudioItem remote = rows.getItem(2);
        AudioItem asset = rows.getItem(0);
        // Tags go in parentheses joined by ", "; below, an empty artist and a null album are left
        // out, an empty title drops the name, and the asset row has no URL.
        remote.artist = "Band";
        remote.album = "Album";
        remote.year = "1999";
        choose(screen, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote Tone (Band, Album, 1999) http://127.0.0.1:18366/tone.ogg", shared());
        remote.artist = "";
        choose(screen, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote Tone (Album, 1999) http://127.0.0.1:18366/tone.ogg", shared());
        remote.album = null;
        remote.title = "";
        choose(screen, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to http://127.0.0.1:18366/tone.ogg", shared());
        asset.year = "2024";
        choose(screen, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A (2024)", shared());
    }
}
