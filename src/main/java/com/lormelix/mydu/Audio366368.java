/*
 * Shows an audio playlist as a list with a control bar, playing it through a bound AudioService
 * and caching tracks through a bound AudioCacheService. onStart binds both services and registers
 * local broadcast receivers. The player connection hands the screen's playlist to the player and
 * runs any pending auto play; the cache connection starts a CacheSyncTask that lines up each row's
 * cache state with the files and the player. Loading, expanding and saving the playlist run in a
 * separate playlist manager service, whose broadcasts replace the playlist field, redraw the list
 * and may pass the new list to the player. The control bar follows player state broadcasts and a
 * progress runnable that reposts itself each second while playing; onStop unbinds and unregisters
 * what onStart set up.
 */
package com.lormelix.mydu;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's row click and context menu listeners, so
 * the control buttons and the list rows call straight back into this activity.
 */
public class Audio366368 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean debug = true;
    /**
     * Shared by all instances; isParentReachable only uses it to ask whether the material theme is
     * present.
     */
    private static AndromoActivity.ThemeSupport themeSupport = new AndromoActivity.ThemeSupport();

    /**
     * Set by onToolbarSwatchReady only when a real swatch (not -1) arrives, and then used as the
     * control bar's background.
     */
    private int toolbarSwatch;
    /**
     * Null until the player connection delivers the service, and set back to null in onDestroy.
     * Most UI methods test it for null before use, and isPlayingCurrentPlaylist folds that test
     * in.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection arrives. CacheSyncTask reads it from its background thread,
     * and the context menu falls back to starting AudioCacheService with intents when it is null.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Copy of the text last passed to setTrackTitle, kept even when the title view is missing.
     * Several checks compare it with the no_track string to decide whether a new title may replace
     * it, and it is written to and restored from the instance state.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows; showTrackInfo fills them,
     * updateTrackInfoViews reads them, and they are saved and restored so the dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3), whose
     * onPrepareDialog reads it to start the fetch, and it is cleared when the fetch ends or is
     * cancelled. A non-null value in the saved state means a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * Fetch that is running for the track info dialog; it is cancelled when the waiting dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's source by hasNewTrackHtml, and saved and restored under its
     * own key. It is volatile because it may be read off the main thread.
     */
    volatile String lastTrackInfoHtml;

    /**
     * True when the track resources describe a playlist that has to be loaded or expanded by the
     * playlist manager. It controls the load in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the player are ready (player
     * connection or refreshList) plays track 0, then clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog refills the dialog
     * only then, and onSaveInstanceState records the scroll position only then.
     */
    boolean showingTrackInfo;
    /**
     * Set when showRefreshItem is called before the menu exists, so onCreateOptionsMenu can expand
     * the refresh item once it is built.
     */
    private boolean progressStartPending;
    private MenuItem refreshItem;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private AudioCacheManager pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from ItemTextUtils.getAccent, and share uses it
     * to get the default app name.
     */
    int accentColor = -1;
    /**
     * -1 in both pending fields means no sound request is waiting. They carry the chosen sound
     * type (1, 2 or 3) and row across the permission dialogs, the system settings screen and the
     * permission result callback.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a quick second mode change replaces the text of the
     * first instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Starting tint for the control icons and texts; applyThemeColors replaces both colors once
     * the theme or toolbar colors are known.
     */
    private int iconColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * bindRequested is true from the bindService call on, so onStart does not bind a second time
     * while a bind from playTrack is still pending, and onStop knows an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries are added and whether their choices are acted
     * on; in the code shown they stay true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on each blink tick, so the current time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is built, which happens on the main thread, so runnables
     * posted to it touch views safely.
     */
    private final Handler handler = new Handler();
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinkTimer;
    /**
     * Built once in the constructor so updatePlayerUi and the runnable itself post the same
     * instance.
     */
    private Runnable progressRunnable;

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It takes
     * priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * The service connections, blink callback and progress runnable are built here, so they
     * already exist when onStart binds the services.
     */
    public Audio366368() {
        super();
        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is cast to ServiceBinder and its service reference read; the
                // reference can yield null, which is why the steps below test audioService again.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Runs before the null test below, since updatePlayerUi itself shows the idle bar
                // when there is no service or it plays another list.
                updatePlayerUi();

                if (audioService != null) {
                    // If the player is paused on this screen's playlist, the time text starts
                    // blinking again, as it would have before the screen was left.
                    if (isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }

                // Without a loaded playlist nothing is handed over; refreshList does the auto play
                // later once the list arrives.
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // A player with no list or an empty list takes this screen's list, reset
                        // to the start and without auto start, so binding alone does not begin
                        // playback.
                        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                        }
                        else if (playlist.isSamePlaylist(servicePlaylist)) {
                            // the service already holds this playlist; use its copy
                            playlist = servicePlaylist;
                            // Position and auto start are reset here just as when the player takes
                            // the screen's list.
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            // The adapter is switched to the player's copy, so rows show the index
                            // and state the player is really on.
                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }

                        // An explicit track from the launching intent wins over autoPlayPending;
                        // both are cleared afterwards, so auto play happens once per launch.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }

                // The indicators are redrawn now because getSavedRepeatMode and
                // getSavedShuffleMode may fall back to the player's modes.
                updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Cast the same way as the player binder. The service is told which cache file to
                // use and which one to preload before the sync task below reads cache entries.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadCache("Audio366368_cache.dat");

                // The rows' cache states are then brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                // The task reads the activity's fields from its worker thread, so it is given the
                // activity before execute.
                cacheSyncTask.activity = Audio366368.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                pendingCacheTask = null;
            }
        };
        blinkTimer = new BlinkController(new Runnable() {
            @Override
            public void run() {
                // Each tick flips the current time view between visible and invisible; the tick
                // rate belongs to BlinkController.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Updates the seek bar and current time, then reposts itself one second later only
                // while the player is playing, so the loop ends by itself after a pause or stop.
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getCurrentPosition();
                        // A position of -1 means the player has none; the seek bar still gets that
                        // value, but the text shows 0:00 instead of a formatted time.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                        else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the event name from a fixed word: "Audio" lower-cased plus "_event" gives
     * "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the player's local broadcasts into changes to the control bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the player holds a different playlist, so playback
            // started from another list does not change this screen's bar.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lormelix.mydu.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lormelix.mydu.extra.STATE");
                // The state extra must name a PlaybackState constant exactly; valueOf throws on
                // any other name and on null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, switches to the pause button, ends any blink
                    // and rewinds the bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // A stopped player blanks the title unless it already shows the no_track text,
                    // which is left as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlayerUi reads the duration and position and restarts the progress
                    // loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after each state change, so their state marks follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lormelix.mydu.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time jump to the position carried in the broadcast; 0 is used
                // when the extra is missing.
                if (seekBar != null) {
                    int seekTo = intent.getIntExtra("com.lormelix.mydu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormatter.format(seekTo));
                }
            }
            else if ("com.lormelix.mydu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string. While the player is stopped,
                // a real text is blanked unless the title shows no_track: with statusText "Song A"
                // the title becomes "", but with statusText equal to no_track the new text is
                // shown.
                String nowPlayingText = intent.getStringExtra("com.lormelix.mydu.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.lormelix.mydu.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lormelix.mydu.broadcast.ERROR".equals(action)) {
                // Errors replace the title only when the broadcast carries a message.
                String errorMessage = intent.getStringExtra("com.lormelix.mydu.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Takes the playlist manager's results and moves the loaded or expanded list into this screen,
     * the adapter and, when allowed, the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service only takes the new playlist if it has none or already plays this one
                boolean playlistUpdated = false;
                // This check runs before playlist is replaced below. So isSamePlaylist compares the
                // service's list with the list this screen showed until now, not with the newly
                // loaded one.
                if (audioService != null) {
                    // The player takes the new list only when it has none, or when its list
                    // matches the one this screen showed until now; a player busy with another
                    // list keeps it.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        playlistUpdated = true;
                    }
                    else if (servicePlaylist.isSamePlaylist(playlist)) {
                        playlistUpdated = true;
                    }
                }

                // Modes come from the preferences and are applied to the loaded list, so it
                // follows the user's current shuffle and repeat choice and not the values stored
                // with the file.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newList = Audio366368_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // playlistLoadedSync must run while playlist still holds the old list, because
                    // it compares the player's list with that old list.
                    playlistLoadedSync(newList);
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshList();
                    updateModeIndicators();
                    // The loaded list, now carrying the modes, is written back through the
                    // manager.
                    savePlaylist();

                    // playlistUpdated can only be true when audioService was non-null above, so
                    // the service calls here have a service to act on.
                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The bar and blink state are refreshed because the player may now hold the
                    // new list.
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            } else if ("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is built again from the track
                // resources.
                expandPlaylist();
            } else if ("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, but without savePlaylist here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean playlistUpdated = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        playlistUpdated = true;
                    }
                    else if (servicePlaylist.isSamePlaylist(playlist)) {
                        playlistUpdated = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newList = Audio366368_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlistLoadedSync(newList);
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshList();
                    updateModeIndicators();

                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no list came back, so the refresh item does not stay expanded.
                hideRefreshItem();
            } else if ("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only an expand error
                // collapses the refresh item, save and load errors change nothing here.
                String status = intent.getStringExtra("com.lormelix.mydu.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lormelix.mydu.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lormelix.mydu.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs off the main thread over every row and returns whether any cache entry was changed.
     * With the player bound it also aligns PLAYING, STREAMING and PAUSED states with the player;
     * without it only the cached flags and DOWNLOADED states are fixed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio366368 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean wasChanged = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage and download permission are read once for the whole pass.
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean canDownload = NetworkState.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    // When the player holds another list, an empty item is used as the selection,
                    // so no row counts as the current track.
                    boolean serviceHasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem selectedItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.source;
                            boolean isSelected = item.isSameTrack(selectedItem);

                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry marked cached loses the mark when the cache cannot be
                                // reached or its file is gone.
                                if (cacheItem.cached) {
                                    if (!cacheAvailable || !activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setCachedFlag(uri, false);
                                        wasChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setCachedFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    wasChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries for remote, non-live tracks are passed to
                                // isInCache only when auto download is allowed.
                                if (canDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.cacheService.isInCache(item.source);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!serviceHasPlaylist || !isSelected)) {
                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    wasChanged = true;
                                }
                            }
                            // This runs even for rows without a cache entry. The current track
                            // becomes STREAMING or PLAYING while playing and PAUSED while paused;
                            // in any other player state the row is skipped and not counted as
                            // changed.
                            if (serviceHasPlaylist && isSelected) {
                                CacheItem.CacheState newCacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newCacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    newCacheState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.cacheService.updateStatus(uri, newCacheState);
                                wasChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player only the file checks above are made; no playing states
                    // are touched.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.source;
                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!cacheAvailable || !activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setCachedFlag(uri, false);
                                        wasChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setCachedFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    wasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return wasChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean wasChanged = (Boolean) result;

            // Runs on the main thread; the list is redrawn only when the pass changed something
            // and was not cancelled.
            if (!isCancelled() && wasChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Cancelled and cleared in onStop, before the cache service is unbound.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the share text for one item. A title gets its album, artist and year in brackets,
     * skipping empty parts, then the source is added when hasUrl is true. With title "Song", no
     * album, artist "Band", year "1999" and source "s": "Song (Band, 1999) s". Without a title
     * only the source is used. The result is always passed through the listening_to format,
     * including when it is empty.
     */
    private String buildListeningText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean canAppendAlbum = (album != null) && (album.length() > 0);
                boolean canAppendArtist = (artist != null) && (artist.length() > 0);
                boolean canAppendYear = (year != null) && (year.length() > 0);
                // The bracket is added only when at least one of album, artist and year is
                // present, so a bare title stays as it is.
                if (canAppendAlbum || canAppendArtist || canAppendYear) {
                    String details = title + " (";
                    if (canAppendAlbum) {
                        details = details + album;
                        if (canAppendArtist) {
                            details = details + ", " + artist;
                        }
                        if (canAppendYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (canAppendArtist) {
                        details = details + artist;
                        if (canAppendYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (canAppendYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                if (item.hasUrl()) {
                    shareText = (title.length() > 0 ? title + " " : title) + item.source;
                }
                else {
                    shareText = title;
                }
            }
            else {
                String uri = item.source;
                if ((uri != null) && (uri.length() > 0)) {
                    shareText = item.source;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream; each failure shows its own toast. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                boolean isValidPosition = playlist.isValidIndex(trackIndex);
                if (isValidPosition) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone is refused on devices without telephony; notification and
                        // alarm sounds are still allowed there.
                        if ((!isPhoneDevice()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.lormelix.mydu.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtoneIntent.putExtra("com.lormelix.mydu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.lormelix.mydu.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone, so the ringtone entry is only hidden when the
     * device reports PHONE_TYPE_NONE.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Remembers the request first, because the storage permission may be granted later in
     * onRequestPermissionsResult, which reads the pending index. With storage already granted, the
     * code maps straight to a sound type and the pending values are cleared.
     */
    private void requestSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the app's own yes/no dialog comes first;
            // otherwise the system request is shown straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending code is used as the request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio366368.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Returns with the pending values still set, for the permission result callback to
            // use.
            return;
        }

        // request codes: 1 ringtone, 2 notification sound, 3 alarm sound
        switch (requestCode) {
            // Any other code sets nothing, but the pending values are still cleared below.
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings. Yes opens the system settings page with
     * request code 50; onActivityResult then continues with requestSetSound. No, or dismissing the
     * dialog, clears the pending values.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the system page opens for this
                        // app.
                        settingsIntent.setData(Uri.parse("package:com.lormelix.mydu"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };
        showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * with back or outside the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file if it is newer than maxAgeMillis;
     * its answer comes back as a broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lormelix.mydu.Audio366368.PlaylistManager.action.LOAD", null, this, Audio366368_PlaylistManager.class);
        intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", "Audio366368_playlist.json");
        intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A bare playlist carrying the saved modes is put into the manager's shared slot before the
     * service starts, and the track resource arrays are passed as extras. The manager saves after
     * expanding, and the refresh item stays expanded until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        // Uses the application context, so the request is not tied to this activity instance.
        Intent intent = new Intent("com.lormelix.mydu.Audio366368.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio366368_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio366368/playlist_833141_702461_366368";
        expander.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.playlistId = getClass().getName();
        Audio366368_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366368_track_files);
        intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366368_track_titles);
        intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366368_track_descriptions);
        intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366368_track_types);
        intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", "Audio366368_playlist.json");
        intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The manager saves the list held in its shared slot, so setCurrentPlaylist must run before
     * the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lormelix.mydu.Audio366368.PlaylistManager.action.SAVE", null, this, Audio366368_PlaylistManager.class);
        intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", "Audio366368_playlist.json");
        Audio366368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when none is, and the player state and current
     * track, in the activity's own preferences; refreshList scrolls back to that row. commit
     * writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gives a newly loaded list to the player while keeping what it is playing. A player list that
     * is neither the old nor the new list stays and the method returns. If the player holds the
     * new list but not the old one, its current track is selected in the new list. The player
     * state is copied into the new list before the player receives it. A player with no list
     * simply receives the new one.
     */
    private void playlistLoadedSync(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's index is kept only when it still points at the player's current
                    // item; otherwise that item is looked up in the new list by item, then by URL.
                    // Example: player index 3 whose item no longer matches, found at 5 in the new
                    // list, selects 5.
                    if ((index == -1) || !AudioItem.tracksMatch(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.source);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * fileName is the cached file's own path. False for a null or empty name, and whenever the
     * cache service is not bound.
     */
    private boolean cacheFileExists(String fileName) {
        // Only checks the file system while the cache service is bound.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(fileName).exists();
    }

    /**
     * Creates the adapter on the first call, passing this activity as all three listeners, and
     * later only swaps the playlist. It then scrolls to the stored row and runs any pending auto
     * play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio366368
            ));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play starts only when the player is stopped, or paused on another list, so
                // it does not interrupt playback of this list. Example: paused on this list, the
                // track is not played, but the flags are still cleared.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && !isPlayingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && !isPlayingCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The index is set on the local list even when no adapter or service is there. The player gets
     * this list, then a play intent carrying the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lormelix.mydu.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes updatePlayerUi find it again and replace the
            // title with the new track's text.
            titleView = null;
            // When not bound, the play intent is also used to bind; the bar is refreshed later by
            // the connection callback.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id, so onContextItemSelected gets the row back
     * from getItemId and the action from the group id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        // group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info, 11-19
        // download and play, download, cancel, play, resume, pause, stop, reset, delete
        item = playlist.getItem(position);
        // A row without an item gets a general title and no track info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a phone device.
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Downloads go by the row's cache entry; play, pause and the rest by the player's state
        // when the row is its current track.
        if (item != null) {
            // When the cache service is not bound, CacheItem.empty() is used, so the entry checks
            // below still have an item to read.
            CacheItem cacheItem = (cacheService != null) ? cacheService.getCacheItem(item.source) : CacheItem.empty();
            // current is true only when the player holds this list and this row is its current
            // index; audioService is non-null whenever current is true.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
            boolean playing = current && audioService.isPlaying();
            boolean paused = current && audioService.isPaused();
            // Download entries are offered only for remote, non-live tracks that are not cached
            // yet.
            if (item.isRemote() && !item.type.isLive() && !cacheItem.cached) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel);
            }
            // Only one of pause, resume and play is added: pause while playing, resume while
            // paused, and play otherwise.
            if (playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else if (paused) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (playing || paused) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset is also offered for other rows with saved cache progress, but only while the
            // player is bound.
            if (playing || paused || ((audioService != null) && (cacheItem.progress > 0))) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset);
            }
            if (cacheItem.cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the row position set in onCreateContextMenu; -1 marks entries that are
        // not from this menu.
        int selectedPosition = menuItem.getItemId();
        if (selectedPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem item = null;
        boolean isCurrentTrack = false;
        boolean navigated = false;

        switch (menuItem.getGroupId()) {
            // Setting a sound needs write settings access first; requestSetSound then handles the
            // storage permission. The same pattern serves the three sound types with codes 1, 2
            // and 3.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, selectedPosition);
                    }
                    else {
                        requestWriteSettings(1, selectedPosition);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, selectedPosition);
                    }
                    else {
                        requestWriteSettings(2, selectedPosition);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, selectedPosition);
                    }
                    else {
                        requestWriteSettings(3, selectedPosition);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(selectedPosition);
                        if (item != null) {
                            // The share text is built from the row's item; an empty result is
                            // replaced by the listening_to text with the app's default name.
                            String listeningToText = buildListeningText(item);
                            if (listeningToText.length() == 0) {
                                String appName = ItemTextUtils.getDefaultName(this, accentColor);
                                listeningToText = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // track info
                if (playlist != null) {
                    // The item is stored in pendingItem before showDialog(3), whose
                    // onPrepareDialog starts the fetch for that item.
                    item = playlist.getItem(selectedPosition);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // download the track and play it when ready
                if (playlist == null) {
                    // Only remote, non-live tracks can be downloaded; other rows leave the menu
                    // without action.
                    break;
                }
                item = playlist.getItem(selectedPosition);
                if ((item == null) || !item.isRemote() || item.type.isLive()) {
                    break;
                }
                // Both PendingIntents get codes from RequestCodes.next, so they stay distinct and
                // do not replace each other.
                int playRequestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String itemTitle = item.title;
                Intent playIntent = new Intent("com.lormelix.mydu.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.lormelix.mydu.extra.TRACK_INDEX", selectedPosition);
                playIntent.putExtra("com.lormelix.mydu.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.lormelix.mydu.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.lormelix.mydu.extra.PLAYLIST_MANAGER_PREFIX", Audio366368_PlaylistManager.getPackagePrefix());
                // The title is added only when non-empty.
                if ((itemTitle != null) && !itemTitle.isEmpty()) {
                    playIntent.putExtra("com.lormelix.mydu.extra.TITLE", itemTitle);
                }
                // The playlist manager's load intent travels inside the play intent, wrapped in
                // its own PendingIntent.
                Intent loadPlaylistIntent = Audio366368_PlaylistManager.newLoadIntent(this, "Audio366368_playlist.json");
                playIntent.putExtra("com.lormelix.mydu.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                // With the cache bound, downloadFile gets the play PendingIntent directly;
                // otherwise the same source and PendingIntent go in a DOWNLOAD command to the
                // cache service.
                PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                if (autoPlayIntent != null) {
                    if (cacheService != null) {
                        cacheService.downloadFile(item.source, false, true, autoPlayIntent);
                    }
                    else {
                        Intent autoDownload = new Intent("com.lormelix.mydu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        autoDownload.putExtra("com.lormelix.mydu.extra.FROM_URI", item.source);
                        autoDownload.putExtra("com.lormelix.mydu.extra.AUTOPLAY", true);
                        autoDownload.putExtra("com.lormelix.mydu.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(autoDownload);
                    }
                    navigated = true;
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            case 12:
                // download the track without playing it
                if (playlist == null) {
                    // Plain download has the same checks as download and play.
                    break;
                }
                item = playlist.getItem(selectedPosition);
                if ((item == null) || !item.isRemote() || item.type.isLive()) {
                    break;
                }
                // While bound, the source is passed to isInCache; otherwise a DOWNLOAD command
                // with AUTOPLAY false is sent.
                if (cacheService != null) {
                    cacheService.isInCache(item.source);
                }
                else {
                    Intent download = new Intent("com.lormelix.mydu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.lormelix.mydu.extra.FROM_URI", item.source);
                    download.putExtra("com.lormelix.mydu.extra.AUTOPLAY", false);
                    startService(download);
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist == null) || (cacheService == null)) {
                    break;
                }
                item = playlist.getItem(selectedPosition);
                if (item == null) {
                    break;
                }
                cacheService.cancelDownload(item.source);
                break;
            // Play and resume both go through playTrack, which sends a play intent for the row's
            // index.
            case 14:
            case 15:
                playTrack(selectedPosition);
                navigated = true;
                break;
            case 16:
                // pause the current track
                if ((audioService != null) && (playlist != null)) {
                    // Pause acts only when the row is the player's current track in this same
                    // list; for any other row nothing happens.
                    isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                // stop the current track
                if ((audioService != null) && (playlist != null)) {
                    // Stop has the same check as pause.
                    isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // rewind the track and reset its cache progress
                if ((audioService != null) && (playlist != null)) {
                    // The player's current track is rewound and its cache progress zeroed; for any
                    // other row only the progress is zeroed, and only with the cache bound. The
                    // list is redrawn only when one of these ran.
                    boolean changed = false;
                    isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.urlAt(selectedPosition), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(playlist.urlAt(selectedPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // remove the track from the cache
                if (playlist == null) {
                    // Removes the cached copy through the bound service, or through a DELETE
                    // command when it is not bound.
                    break;
                }
                item = playlist.getItem(selectedPosition);
                if (item == null) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.deleteCache(item.source);
                }
                else {
                    Intent deleteIntent = new Intent("com.lormelix.mydu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.lormelix.mydu.extra.FROM_URI", item.source);
                    startService(deleteIntent);
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        if (navigated) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        // True for every handled group, even when checks stopped the action.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play gives the player this list and plays its current index, or 0 without a list,
            // whichever track the player was on before.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.lormelix.mydu.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lormelix.mydu.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the player holds this list it steps itself; otherwise only the local
                // selection moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.playPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the list's
                // own field.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing each
                // with a toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True only when the player is bound and holds the same playlist as this screen, by
     * isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up again on each call, since onStop clears the field. Without the
     * player on this list, the bar shows the idle state with 0:00 times and the no_track title.
     * Otherwise it shows the track's duration, position and title and restarts the progress loop
     * while playing.
     */
    private void updatePlayerUi() {
        if ((seekBar = (SeekBar)findViewById(R.id.seekbar)) != null) {
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when the view was looked up again, nothing was
                    // set yet, or it shows no_track, so a blanked or error title is otherwise
                    // kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeStamp;
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the player means no position, shown as 0 and 0:00; the same applies
                    // to the duration below.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeStamp = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeStamp = "0:00";
                    }
                    setCurrentTimeText(timeStamp);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeStamp = TimeFormatter.format(duration);
                    }
                    else {
                        timeStamp = "0:00";
                    }
                    setTotalTimeText(timeStamp);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call. A drag seeks the player only while it
                // holds this list, but the time text follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The pause button shows only when the caller says playing and the player holds this list;
     * otherwise the play button shows. The button views are found lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentlyPlaying = false;
        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                currentlyPlaying = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentlyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rewinds the bar and time to zero without changing the duration or the buttons.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Expands the refresh item's action view; before the menu exists the request is kept in
     * progressStartPending for onCreateOptionsMenu.
     */
    void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        }
        else {
            // the menu is not ready yet; show it once it is created
            progressStartPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu, so a later menu does not expand the item.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The blink stops only once the time view is known, and the view is made visible, since a
     * blink tick may have hidden it.
     */
    void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both indicators are drawn from the saved modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws if the stored name is not a
     * constant. The playlist, player and OFF fallbacks are used only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String spValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(spValue);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String spValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(spValue);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the mode on the local list and on the player's list, shuffling each when turning
     * shuffle on, then redraws the indicator, saves PLAYLIST_MODE and shows the toast if one is
     * given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    // When the player's list holds the same tracks as the local one it is not
                    // shuffled a second time; with no local list it is shuffled.
                    shouldShuffle = !servicePlaylist.isSameTracks(playlist);
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sequential resets the plain shuffle icon in the indicator color; shuffle keeps the current
     * drawable and tints it with the icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = indicatorColor;
                    break;
                case SHUFFLE:
                    tintColor = iconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the player and the local list, then to the indicator and to REPEAT_MODE in
     * the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the indicator color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the icon color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = iconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A default of -1 means take the color from the toolbar theme; if there is no toolbar theme,
     * iconColor keeps its earlier value. indicatorColor starts as iconColor and is then derived
     * from the toolbar theme when one exists. Buttons and texts get iconColor; the shuffle and
     * repeat indicators get indicatorColor.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getThemeColor(ThemeUtils.getTheme(this, toolbarTheme));
                iconColor = defaultColor;
            }
        }
        else {
            iconColor = defaultColor;
        }

        indicatorColor = iconColor;
        int toolbarTheme = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getIconColor(ThemeUtils.getTheme(this, toolbarTheme), iconColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named preferences file, while the list position
     * and player state go to the activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.lormelix.mydu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The time views are found on first use and cached in fields.
     */
    private void setCurrentTimeText(String timeStamp) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStamp);
        }
    }

    private void setTotalTimeText(String timeStamp) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStamp);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still see the text.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Null gives false; any other value is new when it differs from lastTrackInfoHtml, which may
     * itself be null.
     */
    private boolean hasNewTrackHtml(String html) {
        boolean isNew = false;

        if (html != null) {
            if (!html.equals(lastTrackInfoHtml)) {
                isNew = true;
            }
        }

        return isNew;
    }

    /**
     * Clears the fetch task and pending item at once, then on the handler's thread removes the
     * waiting dialog, fills the track info fields from the item and result, and shows dialog 2.
     * Artist, album and year are cleared, so only the title, stream data and description appear.
     */
    void showTrackInfo(AudioItem item, DataResult dataResult) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // Both null and the empty result are treated as no stream data, leaving only
                    // the item title and no stream section.
                    if ((dataResult == null) || (dataResult == DataResult.empty())) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String newline = System.getProperty("line.separator");

                        if (dataResult.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + dataResult.getStreamName();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online value counts as online. The stream section then has
                        // one line each for status, current and unique listeners, peak, maximum
                        // and bitrate, the last without a trailing line break.
                        if (dataResult.online != 0) {
                            shoutcastInfo = getString(R.string.metadata_status_online) + newline;
                        }
                        else {
                            shoutcastInfo = getString(R.string.metadata_status_offline) + newline;
                        }

                        shoutcastInfo += getString(R.string.metadata_current_listeners, dataResult.currentListeners, dataResult.uniqueListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, dataResult.peakListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, dataResult.maxListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate, dataResult.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    // dialog ids: 2 track info, 3 waiting for track info
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so updateTrackInfoViews and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so a recreated screen
                            // does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the waiting dialog stops the running fetch and forgets the
                        // item; without a task this does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is refilled only while it is meant to be showing.
        if (dialogId == 2) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        }
        else if (dialogId == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch metadata only when hasNewTrackHtml says the source differs
                // from lastTrackInfoHtml; otherwise the dialog opens with an empty result.
                boolean isLiveStream = item.type.isLive();

                if (isLiveStream) {
                    if (hasNewTrackHtml(item.source)) {
                        pendingItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio366368ShowTrackInfoListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.source);
                        return;
                    }
                    showTrackInfo(item, DataResult.empty());
                    return;
                }

                pendingItem = item;
                Audio366368TrackInfoLoadedListener callback = new Audio366368TrackInfoLoadedListener(this, item);

                // Assets are read from a file descriptor in the app's assets; other items go
                // through RemoteMetadataTask by their source.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.source;
                        String folder = playlist.folder;
                        // A non-empty folder is joined in front: folder "audio" and source "a.mp3"
                        // give "audio/a.mp3"; without a folder the source is used as it is.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio366368ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
                trackInfoTask = remoteMetadataTask;
                remoteMetadataTask.execute(item.source);
                return;
            }
            // With no pending item, an error runnable is posted to the handler.
            if (handler != null) {
                handler.post(new Audio366368TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields. The track info helpers call it
     * too, before they show the dialog.
     */
    void updateTrackInfoViews() {
                // Each section's heading, divider and text are hidden together when its value is
                // null or empty, and shown with the text otherwise. The title is never hidden; it
                // falls back to the track_has_no_title string.
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)){
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has laid out the
                                // new text; scrolling before layout would have no content to move
                                // through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch was found, and the control bar keeps its background; the text color
        // is still applied below.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first; it presumably sets the content view through
        // setContentView() below, since the view lookups that follow depend on it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio366368_activity_title);

        int contentViewId = R.layout.music_controls;
        // The stub is filled with the music_controls layout. NO_ID leaves the inflated bar with
        // the id from its own layout, which onToolbarSwatchReady looks up later.
        ViewStub mediaBarStub = (ViewStub)findViewById(R.id.music_controls);
        if (mediaBarStub != null) {
            mediaBarStub.setLayoutResource(contentViewId);
            mediaBarStub.setInflatedId(View.NO_ID);
            View inflated = mediaBarStub.inflate();
            if (inflated == null) {
                mediaBarStub.setVisibility(View.GONE);
            }
        }

        // The control buttons all report to onClick; the shuffle and repeat indicators are looked
        // up as ImageButtons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ItemTextUtils.getAccent(this);
        }

        boolean hasTrackInfo;
        // Restores the track info dialog state, title, refresh flags and expandability. A saved
        // pending item counts as track info in progress, even if the dialog was not showing.
        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back on the bar at once, before any player broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            hasTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves -1, meaning no auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is loaded from its file, and a
        // fixed one is built here from the resource arrays and shown at once.
        if (!Audio366368_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio366368_track_types, R.array.Audio366368_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // reload immediately while track info is pending, otherwise accept a day-old playlist
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // With track info pending, maxAgeMillis is 0, so the stored file is accepted only
                // if it is no older than that, which leads to expanding again through
                // PLAYLIST_NOT_LOADED when it is older.
                if ((showingTrackInfo) || (hasTrackInfo)) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // The same storage key, source, modes and id are used as in expandPlaylist, but
                // the tracks are filled from the resource arrays right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio366368/playlist_833141_702461_366368";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio366368_track_files, R.array.Audio366368_track_titles, R.array.Audio366368_track_descriptions, R.array.Audio366368_track_types);
                filledExpander.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getSavedShuffleMode();
                filledExpander.repeatMode = getSavedRepeatMode();
                filledExpander.playlistId = getClass().getName();
                playlist = filledExpander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, the flags are worked out only on a fresh start, since a
            // restored state already holds them; the refresh item expands if an expand is running.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio366368_track_types, R.array.Audio366368_track_files);
            }
            if (Audio366368_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is read once here.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again each start, so a change in the preferences applies on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while one from playTrack or an earlier start is still
        // pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lormelix.mydu.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lormelix.mydu.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and set to null in onStop, so the null test
        // prevents double registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormelix.mydu.broadcast.STATE_CHANGED");
            filter.addAction("com.lormelix.mydu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lormelix.mydu.broadcast.POSITION_CHANGED");
            filter.addAction("com.lormelix.mydu.broadcast.TRACK_CHANGED");
            filter.addAction("com.lormelix.mydu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormelix.mydu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lormelix.mydu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the player connects, this shows the idle bar; the connection callback refreshes
        // it again.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After coming back, an expanded list is expanded again and a saved one is reloaded, if it
        // is less than a day old.
        if (playlistExpandable) {
            AdLoader.clear();
            PlaylistStatus playlistStatus = Audio366368_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a fetch is running; onCreate treats its presence as
        // track info in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read only while it is showing; otherwise the saved value
        // stays 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are stored each time the screen is paused.
        savePlaylistState();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Audio366368_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since the task reads
        // cacheService from its worker thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding follows bindRequested and not serviceBound, so a bind that never connected is
        // still released.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so they are looked up again after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // A running track info fetch is cancelled and the player reference cleared, so nothing
        // holds on to the service after the screen is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeSupport.hasTheme(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366368_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        switch (requestCode) {
            // 50 is the code used when opening the write settings page. If access was given, the
            // stored request continues through requestSetSound; otherwise the pending values are
            // cleared.
            case 50:
                // returning from the write settings screen
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code maps to the sound type, and the stored row is used. A denial does
        // nothing, and the pending values are cleared in every case, including codes handled by
        // the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshList can scroll back to it
            // when the expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat mode items act only when a playlist exists, and show no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String listeningToText = "";
                // With a track in the player, the text is the player's now-playing text plus its
                // source when the item has a URL; example: "Song" and source "s" give the
                // listening_to text for "Song", then " s". Without one, the local current item is
                // formatted by buildListeningText. An empty result falls back to the app's default
                // name.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (listeningToText.length() > 0) {
                                listeningToText += " ";
                            }
                            listeningToText += audioItem.source;
                        }
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        listeningToText = buildListeningText(audioItem);
                    }
                }
                if (listeningToText.length() == 0) {
                    String appName = ItemTextUtils.getDefaultName(this, accentColor);
                    listeningToText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop sends the player's stop action only when it is bound, but the item counts as
            // handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu is shown; OFF and any unknown repeat mode check the off entry.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleModeMenu.findItem(shuffleModeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = repeatModeMenu.findItem(repeatModeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is shown in the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded is set, and any expand that was waiting
        // for the menu starts now; otherwise the reference is cleared so showRefreshItem only
        // records the request.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded into the same layout as in onCreate.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
