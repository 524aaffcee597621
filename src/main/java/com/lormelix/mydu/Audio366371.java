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
 * Audio playlist screen. It binds to AudioService for playback and talks to it and the playlist
 * manager through local broadcasts, and it offers per-track context actions: sound setting,
 * sharing, downloads and track info.
 */
public class Audio366371 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	// Instance state keys.
	private static final String K_INSTANCE_LIST_INDEX = "listIndex";
	/**
	 * Keys into the saved instance Bundle. The first three belong to the activity preferences in
	 * savePlaylistState.
	 */
	private static final String K_INSTANCE_PLAYER_STATE = "playerState";
	private static final String K_INSTANCE_CURRENT_TRACK = "currentTrack";
	private static final String K_LAST_BAD_HTML = "LastBad7Html";
	private static final String K_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String K_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String K_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String K_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String K_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String K_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String K_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String K_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String K_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String K_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String K_TRACK_INFO_DESCR = "TrackInfoDescription";
	private static final String K_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String K_STATUS_TEXT = "StatusText";

    // Context menu groups
    private static final int RINGTONE_MENU = 1;
    /**
     * Group ids of context menu items. onContextItemSelected dispatches on the group, while the
     * item id holds the playlist position.
     */
    private static final int SOUND_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int TRACK_INFO_MENU = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU = 11;
    private static final int DOWNLOAD_MENU = 12;
    private static final int CANCEL_MENU = 13;
    private static final int PLAY_MENU = 14;
    private static final int RESUME_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int RESET_MENU = 18;
    private static final int DELETE_MENU = 19;

	// Dialogs
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int PROGRESS_DIALOG = 3;

	// Request codes for permissions requests.
	private static final int REQUEST_RINGTONE_AND_EXT_STORAGE = 1;
	/**
	 * Also the keys of the switches in applySoundWithPermission and onRequestPermissionsResult.
	 * They must differ from REQUEST_CODE_WRITE_SETTINGS (50).
	 */
	private static final int REQUEST_NOTIFICATION_AND_EXT_STORAGE = 2;
	private static final int REQUEST_ALARM_AND_EXT_STORAGE = 3;

	// Request code for the write settings screen.
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static boolean initialized = true;
	private static AndromoActivity.ThemeSupport themeSupport = new AndromoActivity.ThemeSupport();

    // Request code that will be used for the next manifest write permission request.
    private int pendingRequestCode = -1;

    // Playlist position of the item waiting for the permission request to finish.
    private int pendingItemIndex = -1;

	/**
	 * -1 means not yet resolved.
	 */
	int accentColor = -1;

	// Audio player type.
	private PlayerType playerType = PlayerType.STREAM;

	// The last status text from the player service.
	private String statusText;

	// The media player service and the receivers used to communicate with the services.
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

    // The cache service.
    private AudioCacheService audioCacheService;

    // True when connected to the cache service.
    private boolean cacheBound;

    // Cleared when the cache service disconnects.
    private AudioCacheManager pendingAction;

    // The async task used to synchronize the cache with the state of the device.
    private CacheSyncTask cacheSyncTask;

    // The playlist.
    private Playlist playlist;

    // The text of the current toast (if any).
    private Toast toast = null;

	// True if the track info dialog is showing.
    boolean showingTrackInfo;

	// The async task used to fetch info about a track.
    TrackInfoTask pendingTrackTask;

    // The item whose track info is being fetched.
    AudioItem pendingTrackItem;

    // Compared against a stream's source before its metadata is fetched.
    volatile String lastBadHtml;

    // The track info shown in the track info dialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The track info dialog's view.
    private View trackInfoView;

    // Color of the player control text and icons.
    private int textColor = 0xdfffffff;

    // Color of the shuffle and repeat icons when they are off.
    private int iconColor = 0xdfffffff;

	// Connection state of the player service.
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop unbinds, including while the connection is still pending.
	 */
	private boolean bindRequested = false;

    // True if the playlist can be refreshed.
    private boolean playlistExpandable;

    // True to start playing the first track once the playlist and the service are ready.
    private boolean autoPlayPending;

    // Track index to automatically start playing, if the intent included this extra.
	private int autoPlayTrack = -1;

	// True while the activity instance is being retained across a configuration change.
	private boolean retainingInstance;

	// The display rotation at creation.
	private int lastDisplayRotation = -1;

    // True to add the ringtone setter to the context menu.
    private boolean ringtoneMenuEnabled = true;

    // True to add the notification sound setter to the context menu.
    private boolean notificationMenuEnabled = true;

    // True to add the alarm sound setter to the context menu.
    private boolean alarmMenuEnabled = true;

    // True to add the Share To menu item to the context menu.
    private boolean shareMenuEnabled = true;

    // True to add the Share To icon to the action bar.
    private boolean shareIconEnabled = true;

    // Menu item used to show progress of playlist refresh.
    private MenuItem refreshMenuItem;

    // True to start the progress when the refresh action is ready.
    private boolean progressWhenReady;

    // True to show the refresh action.
    private boolean needRefreshAction;

    // The scroll y offset for the track info dialog.
    int trackInfoScrollY;

	// The play button and pause button.
	private ImageButton playButton;
	private ImageButton pauseButton;

	// The seek bar.
	private SeekBar seekBar;

	// "Current time" widget.
	private TextView currentTimeView;

	// "Total time" widget.
	private TextView totalTimeView;

	// The widget used to display the status text and track title.
	private TextView trackTitleView;

	// The playlist view.
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	// The toolbar color applied to the music controls.
	private int toolbarColor;

	// Current visibility state of the blinking current time text.
	private boolean titleBlinkOn = false;

	// Internal handler used to communicate with the UI thread.
	private final Handler handler = new Handler();

	// The playlist manager actions.
    private static final String LOAD_ACTION = "com.lormelix.mydu.Audio366371.PlaylistManager.action.LOAD";
    /**
     * Actions sent to Audio366371_PlaylistManager. Its replies arrive on PlaylistManagerReceiver.
     */
    private static final String SAVE_ACTION = "com.lormelix.mydu.Audio366371.PlaylistManager.action.SAVE";
    private static final String EXPAND_ACTION = "com.lormelix.mydu.Audio366371.PlaylistManager.action.EXPAND";

	/**
	 * Interface for service connection used by the main player.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference that may no longer hold the service, so audioService
			// can be null even after a successful connect. The checks below allow for that.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			// Indicate connection status.
			serviceBound = true;

			// Update the player controls.
			updatePlaybackUi();

			// A connect while paused restarts the blinking time text, which would otherwise stay
			// steady until the next state broadcast.
			if ((audioService != null) && isPlaylistActive()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					// The current track is paused.
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				// Determine if we're already running the current playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
			    if (servicePlaylist != null && servicePlaylist.size() != 0) {
				    // When the service already runs this playlist, its instance is adopted, so the
				    // list shows the service's current index and state. Starting at position 0
				    // with auto-start off keeps this rebind from starting playback.
				    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
				        audioService.startPosition = 0;
				        audioService.setAutoStart(false);
				        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    // The service has no playlist, so give it this one.
                    audioService.setPlaylist(playlist);
                    // Handing over a playlist on connect must not start playback, so the start
                    // position is zeroed and auto-start turned off.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit AutoPlayTrack index takes precedence over autoPlayPending. Both are
                // cleared so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
					// Auto-play the desired track.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Start play on track 0.
					playTrack(0);
					autoPlayPending = false;
				}
			}

            // The icons are refreshed after the playlist is settled, because getShuffleMode and
            // getRepeatMode fall back to the playlist and then the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

    /**
     * Interface for service connection used by the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the cache service. The two file names are set as
            // soon as it connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio366371_cache.dat");

            // Bring the rows' cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio366371.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A pending action cannot run without the service, so it is dropped.
            pendingAction = null;
        }
    };

    // Causes the current time text field to blink when the audio is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time text between visible and invisible. stopTitleBlink restores
            // it to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

	// Updates the current playing position once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Without a service the updates stop until updatePlaybackUi schedules them again.
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means none is available, and the time text then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // The updater reposts itself every second only while playing. Pausing or
                    // stopping ends the chain.
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize the local broadcast manager, for communication with the audio service.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar title.
        setToolbarTitle(R.string.Audio366371_activity_title);

		// Inflate the music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// setInflatedId(NO_ID) lets the inflated root keep the id from its own layout. If nothing
		// was inflated, the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Retrieve the play button.
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Retrieve the pause button.
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

        // Retrieve the previous, next, shuffle and repeat buttons.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

		// Set up the playlist view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The playlist view is used without null checks throughout, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Resolve the accent color.
        if (accentColor == -1) {
            // accentColor is -1 until resolved, so it is resolved only once per instance.
            accentColor = ItemTextUtils.getAccent(this);
        }

        // Check for a saved instance.
        boolean gettingTrackInfo = false;
        // Track info state is restored before the playlist load below, because an in-flight or
        // shown dialog changes the maximum age passed to it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(K_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(K_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(K_GETTING_TRACK_INFO);
            gettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(K_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(K_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(K_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(K_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(K_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(K_TRACK_INFO_DESCR);
            trackInfoScrollY = savedInstanceState.getInt(K_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(K_STATUS_TEXT);
            // A restored status text is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(K_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(K_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(K_PLAYLIST_IS_EXPANDABLE);
        }

        // Initialize the intent-related settings.
        Intent intent = getIntent();
        if (intent != null) {
			// Track to play automatically, if any.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

        // Establish the playlist. If the PlaylistManager is busy with it, its receiver
        // performs the view initialization later.
        if (!Audio366371_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio366371_track_types,
                    R.array.Audio366371_track_files);
            // An expandable playlist comes from the saved file. Its maximum age is 0 while track
            // info was being fetched or shown, and otherwise one day (86,400,000 ms).
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist from the last saved playlist file.
                loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Build the static playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio366371/playlist_833141_702461_366371";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio366371_track_files, R.array.Audio366371_track_titles,
                        R.array.Audio366371_track_descriptions, R.array.Audio366371_track_types);
                // The static playlist takes its modes from the preferences. Its id is the class
                // name, as in expandPlaylist.
                resourceExpander.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = this.getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are computed here. After a recreation they came from the
            // saved state.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio366371_track_types,
                        R.array.Audio366371_track_files);
                playlistExpandable = needRefreshAction;
            }

            // The playlist is being updated. Make sure the refresh animation is running.
            if (Audio366371_PlaylistManager.isExpanding(this)) {
                // A refresh started before recreation keeps its animation running.
                // PLAYLIST_EXPANDED or an expanding error stops it.
                startRefreshAnimation();
            }
        }

		// Initialize the audio player settings.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the initial display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastDisplayRotation = display.getRotation();
		}

		// Apply the theme colors to the views.
		applyToolbarColor(-1);
    }

	@Override
	protected void onStart() {
		super.onStart();

        // Get the audio player we're currently using.
        playerType = PodcastPreferences.getPlayerType(this);

		// If the service isn't bound and we aren't waiting on the service
		// to connect, bind to it now.
		if ((!serviceBound) && (!bindRequested)) {
			// bindRequested blocks a second bind while the first connection is still pending.
			// onStop clears it only after unbinding.
			bindRequested = true;
			Intent playerServiceIntent = new Intent("com.lormelix.mydu.audio.action.START", null, this,
					AudioService.class);
			playerServiceIntent.putExtra("com.lormelix.mydu.extra.PLAYER_TYPE", 0);
			bindService(playerServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service the same way.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the audio service receiver so the activity can keep up with status changes
		// from the audio player.
		if (audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// sets it back to null, so start/stop pairs never register twice.
			IntentFilter serviceFilter = new IntentFilter("com.lormelix.mydu.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.lormelix.mydu.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.lormelix.mydu.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.lormelix.mydu.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.lormelix.mydu.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

        // Register the ringtone setter receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.lormelix.mydu.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lormelix.mydu.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Register the playlist manager receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter(
                    "com.lormelix.mydu.Audio366371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.lormelix.mydu.Audio366371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.lormelix.mydu.Audio366371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.lormelix.mydu.Audio366371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.lormelix.mydu.Audio366371.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

		// (Re)initialize the player UI elements.
		updatePlaybackUi();
	}

    @Override
    protected void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is saving or expanding it.
		if ((playlistExpandable) && (!Audio366371_PlaylistManager.isSavingOrExpanding(this))) {
			// Saving is skipped while the manager is saving or expanding, so a save does not start
			// during its work.
			savePlaylist();
		}

        if (cacheSyncTask != null) {
            // The cache scan is cancelled on stop. isCancelled stops its loop between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the player service.
		if (bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

        // Disconnect from the cache service.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the receivers.
		if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear UI element references.
        trackTitleView = null;
        // These views are looked up again later by updatePlaybackUi and setTrackTitle.
        seekBar = null;

        // Stop the refresh animation.
		stopRefreshAnimation();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(K_GETTING_TRACK_INFO, pendingTrackItem);
        }
		outState.putString(K_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(K_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is stored only while the dialog is shown and its view exists.
        // Otherwise onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(K_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(K_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(K_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(K_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(K_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(K_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(K_TRACK_INFO_DESCR, trackInfoDescription);
        outState.putBoolean(K_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(K_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(K_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(K_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Flag that the activity instance is being retained.
        retainingInstance = true;
		// retainingInstance is true only from this call until the next onPause.
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
	protected void onPause() {
		super.onPause();

        // Save the playlist view state.
        savePlaylistState();

        // Reset the instance retention flag.
		retainingInstance = false;
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	    if (playlistExpandable) {
            // Only an expandable playlist continues its last manager status on restart. EXPANDED
            // re-expands, SAVED reloads with a one-day maximum age, and any other status leaves
            // the playlist as it is.
            AdLoader.resume();

            // Continue with the playlist according to its last status.
            PlaylistStatus status = Audio366371_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

    @Override
	protected void onDestroy() {
        // A cancelled AsyncTask skips onPostExecute, so no track info result is handled after
        // destruction.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;

        // Release the service reference.
        audioService = null;

        super.onDestroy();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Set the audio player service up to play and start it.
					audioService.setPlaylist(playlist);
					// Play starts at the playlist's current index, or track 0 when there is no
					// playlist.
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.lormelix.mydu.extra.TRACK_INDEX", playlist != null ? playlist
							.getCurrentIndex() : 0);
					intent.putExtra("com.lormelix.mydu.extra.PLAYER_TYPE", 0);
					startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					// Send the pause action to the audio service.
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
            else if (id == R.id.stop) {
                if (audioService != null) {
                    // Send the stop action to the audio service.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
			else if (id == R.id.prev) {
                // While the service is on this playlist, prev and next go to the service.
                // Otherwise only the local current index moves, and the list is redrawn without
                // playback.
                if (isPlaylistActive()) {
                    // Send the previous action to the audio service.
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
                else if (playlist != null) {
                    // Move to the previous item in the playlist.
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
                if (isPlaylistActive()) {
                    // Send the next action to the audio service.
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
                else if (playlist != null) {
                    // Move to the next item in the playlist.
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle will be turned on.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // Shuffle will be turned off.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Set the next repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
		}
	}


    /**
     * Initializes the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not be
     *         shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the options menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Handle the Share menu item.
        if (shareIconEnabled) {
            // Always shown in the action bar when the share icon is enabled. Otherwise the item is
            // removed from the menu.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh, if needed.
        if (needRefreshAction) {
            // The item is kept so startRefreshAnimation and stopRefreshAnimation can reach it. It
            // is null whenever the refresh action is not shown.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the pending refresh animation now that the menu item is available.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * This hook is called whenever an item in options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processItem = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                processItem = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                processItem = true;
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                // processItem stays false for the shuffle items, so they are also passed to the
                // parent handler.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled here only with a playlist. Without one they go to the
                // parent.
                if (playlist != null)  {
                    processItem = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)  {
                    processItem = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)  {
                    processItem = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.share: {
                processItem = true;

                // Get the description of the current item in the format "Listening to xxx". If that's not
                // available, mention the app.
                String listeningToText = "";
                // The service's text is used unless it equals the no-track string. The current
                // item's URL follows after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (listeningToText.length() > 0) {
                            listeningToText = listeningToText + " ";
                        }
                        listeningToText = listeningToText + currentItem.source;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The audio service has no track, but the playlist has a current item.
                    listeningToText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If there still is no text available, use the default.
                String shareText = listeningToText;
                // With no service text and no current playlist item, the default name is shared
                // instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ItemTextUtils.getDefaultName(this, accentColor));
                }

                // Share the item.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                processItem = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
        }

        // Leave unhandled items to the parent.
        return processItem || super.onOptionsItemSelected(item);
    }


	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Only valid positions get a menu. The position is stored as each item's id for
		// onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				// Set the context menu's header, and then add the track info
				// menu item.
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add a menu item to set the ringtone / notification / alarm sound.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				// The ringtone entry appears only on devices with phone service, matching the
				// refusal in setSoundAs.
				menu.add(RINGTONE_MENU, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(SOUND_MENU, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ALARM_MENU, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			// Add the share item if enabled.
			if (shareMenuEnabled) {
				menu.add(SHARE_MENU, position, Menu.NONE, R.string.audio_context_menu_share);
			}

			// Add the download and player items whose handlers can act on the row: by its cache
			// entry, and by the player's state when the row is its current track.
			if (item != null) {
				CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getCacheItem(item.source)
						: CacheItem.empty();
				boolean current = isPlaylistActive() && playlist.isCurrentIndex(position);
				boolean playing = current && audioService.isPlaying();
				boolean paused = current && audioService.isPaused();
				if (item.isRemote() && !item.type.isLive() && !cacheItem.cached) {
					menu.add(DOWNLOAD_AND_PLAY_MENU, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(DOWNLOAD_MENU, position, Menu.NONE, R.string.audio_context_menu_download);
				}
				if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
					menu.add(CANCEL_MENU, position, Menu.NONE, R.string.audio_context_menu_cancel);
				}
				if (playing) {
					menu.add(PAUSE_MENU, position, Menu.NONE, R.string.audio_context_menu_pause);
				}
				else if (paused) {
					menu.add(RESUME_MENU, position, Menu.NONE, R.string.audio_context_menu_resume);
				}
				else {
					menu.add(PLAY_MENU, position, Menu.NONE, R.string.audio_context_menu_play);
				}
				if (playing || paused) {
					menu.add(STOP_MENU, position, Menu.NONE, R.string.audio_context_menu_stop);
				}
				if (playing || paused || ((audioService != null) && (cacheItem.progress > 0))) {
					menu.add(RESET_MENU, position, Menu.NONE, R.string.audio_context_menu_reset);
				}
				if (cacheItem.cached) {
					menu.add(DELETE_MENU, position, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu item ids carry the playlist position, and group ids carry the action. See
		// onCreateContextMenu.
		int position = item.getItemId();
		// A -1 id means the item was not added with a position here, so the parent handles it.
		if (position == -1) {
			// The item doesn't refer to a playlist position.
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == TRACK_INFO_MENU) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // The fetch itself starts in onPrepareDialog, which reads pendingTrackItem.
                    pendingTrackItem = audioItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
		}

		switch (groupId) {
			case RINGTONE_MENU: {
				if (ringtoneMenuEnabled) {
					// Set the selected item to be the default ringtone. Check for write permission.
					if (canWriteSettings()) {
						// Write-settings access is checked first. The storage permission step
						// follows in applySoundWithPermission.
						applySoundWithPermission(REQUEST_RINGTONE_AND_EXT_STORAGE, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_AND_EXT_STORAGE, position);
					}
				}
				break;
			}
			case SOUND_MENU: {
				if (notificationMenuEnabled) {
					// Set the selected item to be the default notification sound. Check for write permission.
					if (canWriteSettings()) {
						applySoundWithPermission(REQUEST_NOTIFICATION_AND_EXT_STORAGE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_AND_EXT_STORAGE, position);
					}
				}
				break;
			}
			case ALARM_MENU: {
				if (alarmMenuEnabled) {
					// Set the selected item to be the default alarm sound. Check for write permission.
					if (canWriteSettings()) {
						applySoundWithPermission(REQUEST_ALARM_AND_EXT_STORAGE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_AND_EXT_STORAGE, position);
					}
				}
				break;
			}
			case SHARE_MENU: {
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						// Get the item clicked by the user.
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// If there is track text to share, use it. Otherwise, use the default text.
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										ItemTextUtils.getDefaultName(this, accentColor));
							}

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// Start the share activity.
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

            // Download the track and play it when the download finishes.
			case DOWNLOAD_AND_PLAY_MENU: {
                if (playlist != null)  {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLive()) {
                        // Two separate request codes keep the play and playlist-load pending
                        // intents from matching each other. PendingIntent reuses an existing one
                        // when the request code and intent match.
                        int playRequestCode = RequestCodes.next();
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.lormelix.mydu.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lormelix.mydu.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lormelix.mydu.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.lormelix.mydu.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The manager's action prefix and load intent go with the play intent, so
                        // the playlist can be reloaded when the download finishes.
                        playIntent.putExtra("com.lormelix.mydu.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio366371_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.lormelix.mydu.extra.TITLE", title);
                        }

                        // Provide the playlist manager's load intent so the playlist can be reloaded
                        // if the playlist isn't available when the download finishes.
                        Intent playlistIntent = Audio366371_PlaylistManager.createLoadIntent(this,
                                "Audio366371_playlist.json");
                        playIntent.putExtra("com.lormelix.mydu.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        playlistIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestCode,
                                playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // Without a bound cache service, the same download goes through a
                            // service intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                // Start the download with the play intent to run when done.
                                audioCacheService.downloadFile(currentItem.source, false, true,
                                        pendingPlayIntent);
                            }
                            else {
                                // No audio cache service is bound. Use service intents instead.
                                Intent cacheIntent = new Intent("com.lormelix.mydu.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lormelix.mydu.extra.FROM_URI", currentItem.source);
                                cacheIntent.putExtra("com.lormelix.mydu.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lormelix.mydu.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download the track without playing it.
            case DOWNLOAD_MENU: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    // Only remote, non-live items can be downloaded. Other items are ignored
                    // without a message.
                    if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.isInCache(currentItem.source);
                        }
                        else {
                            // No audio cache service is bound. Use service intents instead.
                            Intent cacheIntent = new Intent("com.lormelix.mydu.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lormelix.mydu.extra.FROM_URI", currentItem.source);
                            cacheIntent.putExtra("com.lormelix.mydu.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Cancel menu item.
            case CANCEL_MENU: {
                // Cancelling needs a bound cache service. There is no intent fallback here.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.source);
                    }
                }
                break;
            }

            // Play menu items.
			case PLAY_MENU:
			case RESUME_MENU: {
				playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
				break;
			}

            // Pause menu item.
            case PAUSE_MENU: {
                // Pause and stop act only when the service is on this playlist and the position is
                // playable. Otherwise the item is ignored.
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayableIndex(position)) {
                    // Pause the selected player.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Stop menu item.
            case STOP_MENU: {
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayableIndex(position)) {
                    // Stop the selected player.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Reset menu item.
            case RESET_MENU: {
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    // A track on the active playlist is also rewound in the player. Any other
                    // track only has its saved progress set to 0, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayableIndex(position)) {
                        // Rewind the selected player.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        // Set the progress to 0 for the specified item.
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.urlAt(position), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null)  {
                        // Set the progress to 0 for the specified item.
                        audioCacheService.updateProgress(playlist.urlAt(position), 0);
                        reset = true;
                    }

                    if (reset) {
                        // Update the UI so the change is shown.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete menu item.
            case DELETE_MENU: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(currentItem.source);
                        }
                        else {
                            // No audio cache service is bound. Use service intents instead.
                            Intent cacheIntent = new Intent("com.lormelix.mydu.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lormelix.mydu.extra.FROM_URI", currentItem.source);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Audio366371_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no swatch, so the panel background is left alone. The text color is
        // applied either way, and -1 there also falls back to the theme.
        if (color != -1) {
            toolbarColor = color;

            // Apply the toolbar color to the music controls panel.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the swatch text color to the controls.
		applyToolbarColor(textColor);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system write-settings screen. When write access is now granted, the
		// pending request continues into the storage permission step. Otherwise it is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			// Redo the request if the user granted permission.
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					applySoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				// Reset the pending request.
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_AND_EXT_STORAGE:
				// A single permission is requested, so only the first result is checked. An empty
				// result array, as on an interrupted request, counts as a refusal.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_AND_EXT_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_AND_EXT_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including refusals and unknown codes.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				// Initialize the dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// The track info dialog is created once and then reused by the managed dialog API.
				// Dismissing or cancelling it clears showingTrackInfo, so it is not reopened on
				// recreation.
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
				break;
			}
			case PROGRESS_DIALOG: {
				// Set up a progress dialog that shows a spinner.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task is pending. removeDialog discards the
                        // cached progress dialog, so the next showDialog builds a new one.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG: {
				if (showingTrackInfo) {
					updateTrackInfoViews();
				}
				break;
			}
			case PROGRESS_DIALOG: {
				// onPrepareDialog runs on every showDialog call, so each show of the progress
				// dialog starts exactly one fetch for pendingTrackItem.
				AudioItem pendingItem = pendingTrackItem;
				if (pendingItem != null) {
					if (pendingItem.type.isLive()) {
                        // A live stream is fetched only when its source differs from lastBadHtml.
                        // A null source also skips the fetch and shows the info without stream
                        // data.
                        if (differsFromLastHtml(pendingItem.source)) {
                            // Fetch the stream's metadata.
                            pendingTrackItem = pendingItem;
                            ShowTrackInfoListener metadataCallback = new ShowTrackInfoListener(this, pendingItem);
                            MetadataTask metadataTask = new MetadataTask(metadataCallback);
                            pendingTrackTask = metadataTask;
                            metadataTask.execute(pendingItem.source);
                        }
                        else {
                            // Show the track info without stream metadata.
                            showTrackInfo(pendingItem, DataResult.empty());
                        }
                    }
					else {
                        pendingTrackItem = pendingItem;
                        TrackInfoLoadedListener trackInfoCallback = new TrackInfoLoadedListener(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                            pendingTrackTask = assetTask;
                            try {
                                // Asset paths are folder/source when the playlist has a folder.
                                // For example, folder "tracks" and source "a.mp3" give
                                // "tracks/a.mp3". An empty folder uses the source alone.
                                String filename = pendingItem.source;
                                String folder = playlist.folder;
                                String path = ((folder != null) && (!"".equals(folder))) ?
                                        folder + "/" + filename : filename;
                                assetTask.execute(getAssets().openFd(path));
                            }
                            catch(IOException e) {
                                // On a failed open, the pending state is cleared before the error
                                // is posted, so a later track info request starts clean.
                                e.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, pendingItem));
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(trackInfoCallback);
                            pendingTrackTask = remoteTask;
                            remoteTask.execute(pendingItem.source);
                        }
                    }
                }
                else if (handler != null) {
                    // The message is posted to run after the dialog preparation has finished.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

	// Fills the track info dialog's views from the trackInfo fields. The track info helpers call it
	// too, before they show the dialog.
	void updateTrackInfoViews() {
					if (trackInfoView != null) {
						// Set the current track's general dialog information.
						TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (tv != null) {
							// An empty or null title falls back to the no-title string. The other
							// sections are hidden with GONE instead.
							tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
									trackInfoTitle : getString(R.string.track_has_no_title));
						}

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section shows its heading, divider and text only when the
                        // value is non-empty. Otherwise all three are GONE, so no empty heading is
                        // left.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);

                                // Restore the scrollview scroll position.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog's pending
                                    // layout. The position is restored only when a description is
                                    // present.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
					}
	}

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
	    // Update the shuffle menu.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    // Set the check state.
                    item.setChecked(true);
                }
            }
        }

        // Update the repeat menu.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    // Set the check state.
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Handles the player broadcasts registered in onStart, for as long as the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist.
			if (!isPlaylistActive()) {
				// Every broadcast is ignored while the service is on another playlist or none, so
				// this screen shows only its own playlist's state.
				return;
			}

			if ("com.lormelix.mydu.broadcast.STATE_CHANGED".equals(action)) {
				// Get the current state of playback.
				String stateName = intent.getStringExtra("com.lormelix.mydu.extra.STATE");

                // Update the UI.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // The valueOf call above throws if the STATE extra is missing or names no
                // PlaybackState.
                switch(state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset the progress.
                        if (seekBar == null) {
                            // onStop clears seekBar, so a Stopped broadcast after a restart looks
                            // it up again.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();
                        // The track title is blanked only when a real title is shown. The no-track
                        // text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

				// Update the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lormelix.mydu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lormelix.mydu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
			} else if ("com.lormelix.mydu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.lormelix.mydu.extra.NOW_PLAYING_TEXT");
				// If the text is empty or null, show the default string.
                if ((nowPlayingText == null) || nowPlayingText.length() == 0) {
                    // An empty or missing text shows the no-track string. While stopped, a text
                    // arriving over a shown title blanks it instead.
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lormelix.mydu.broadcast.TRACK_CHANGED".equals(action)) {
                // No action.
			} else if ("com.lormelix.mydu.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.lormelix.mydu.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
		}
	}

	/**
	 * Both results are received but cause no UI change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No action is taken on either result.
            if ("com.lormelix.mydu.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lormelix.mydu.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies to the LOAD, SAVE and EXPAND actions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The playing flag is computed before the field is replaced, so it compares the
            // service's playlist against the previous one. Moving it below the assignment would
            // compare against the newly loaded list instead.
            if ("com.lormelix.mydu.Audio366371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the service has no playlist or is using this one.
                boolean playing = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read from the preferences before the loaded playlist is installed,
                // and then written over the loaded values. The user's current shuffle and repeat
                // choices therefore win over whatever the saved file held.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio366371_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    syncServicePlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving straight after a load writes the file back with the preference modes
                    // just applied.
                    savePlaylist();

                    // Only a service that had no playlist, or was already running this one, is
                    // switched to the loaded list. A service playing another activity's playlist
                    // keeps it.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // If the current track is paused, start the title blinker.
                    if ((audioService != null) && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }

            // Expand the playlist, since it couldn't be loaded.
            else if ("com.lormelix.mydu.Audio366371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resources.
                expandPlaylist();
            }

            // The playlist has been expanded.
            else if ("com.lormelix.mydu.Audio366371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // True if the service has no playlist or is using this one.
                boolean playing = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Same order as the loaded case: playing is computed before the field changes.
                // There is no savePlaylist call here because expandPlaylist asks the manager to
                // save after expanding.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio366371_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    syncServicePlaylist(expandedPlaylist);
                    playlist = expandedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
					refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.lormelix.mydu.Audio366371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action.
            }
            else if ("com.lormelix.mydu.Audio366371.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lormelix.mydu.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status names no PlaylistStatus. Only an expanding
                    // error stops the refresh animation, while load and save errors leave the UI
                    // unchanged.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Synchronizes the cache states of the playlist items with the device state.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio366371 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			// Reads the activity's fields from the background thread. The loop checks isCancelled
			// on every item, so onStop's cancel(true) ends the scan early.
			Playlist playlist = activity.playlist;
			boolean needRefresh = false;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				// Get the network states.
				boolean wifi = NetworkState.isWifi();
				// A cached file counts as usable only while on Wi-Fi and while it exists under the
				// cache path. Queued downloads start only when isAutoDownloadAllowed is true.
				boolean autoDownloadAllowed = NetworkState.isAutoDownloadAllowed();

				if (activity.audioService != null) {
					// Get the playlist's current playback track.
					boolean isPlaylistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in as the
                    // current track for the comparisons below.
                    AudioItem currentItem = (isPlaylistCurrent) ?
							activity.audioService.getCurrentItem() :
                            AudioItem.empty();

					// Check each item in the playlist.
					for (int i = 0, n = activity.playlist.size();
                         (i < n) && !isCancelled(); i++) {
					    AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.source;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Cached entries only lose their cached flag. Their state is never
                                // reset here.
                                if (cacheItem.cached) {
                                    // If the local file isn't usable, reset the cached flag.
                                    if (!(wifi && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Set the cached flag if the local file is usable. Otherwise, reset the download.
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                // Start a queued download if allowed. Stop items marked as playing
                                // that aren't the current track.
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Only remote, non-live items are downloaded. A queued live stream
                                // stays queued.
                                if (autoDownloadAllowed && (currentState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.audioCacheService.isInCache(item.source);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING) ||
                                        (currentState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this playlist is moved to STOPPED, so at
                                    // most the current track shows as active.
                                    if (!isPlaylistCurrent || !isCurrentTrack) {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // If the item is currently playing or is paused, add that status to the cache table.
                            if (isPlaylistCurrent && isCurrentTrack) {
                                // The current track's entry is overwritten with the service's live
                                // state. Neither a loading nor a stopped service changes it.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
					}
				} else {
                    // Check each item in the playlist.
                    for (int i = 0, n = activity.playlist.size();
                        (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.source;
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // If the local file isn't usable, reset the cached flag.
                                    if (!(wifi && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Set the cached flag if the local file is usable. Otherwise, reset the download.
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
			}
			// needRefresh is true if any entry changed, and only then does onPostExecute redraw
			// the list.
			return needRefresh;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean needRefresh = ((Boolean) result).booleanValue();
			// A cancelled task skips the redraw, and cancelled tasks do not reach onPostExecute in
			// any case.
			if (!isCancelled() && needRefresh && (activity.recyclerView != null)) {
				// Update the items in the recycler view.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(SAVE_ACTION, null, this, Audio366371_PlaylistManager.class);
		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", "Audio366371_playlist.json");
		// The playlist goes to the manager through setCurrentPlaylist, not the intent. It is set
		// before the intent is sent, so it is in place when the save runs.
		Audio366371_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(LOAD_ACTION, null, this,
				Audio366371_PlaylistManager.class);
		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", "Audio366371_playlist.json");
		// The maximum age is in milliseconds. DAY_IN_MILLIS is 86,400,000.
		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		// The application context is used for this intent, not the activity.
		Intent intent = new Intent(EXPAND_ACTION, null, getApplicationContext(),
				Audio366371_PlaylistManager.class);

		// Build the playlist with the current repeat and shuffle modes.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The storage key and the class-name playlist id match the static playlist built in
		// onCreate.
		expander.storageKey = "Audio366371/playlist_833141_702461_366371";
		expander.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = this.getClass().getName();

        // Store the playlist in preparation for its expansion.
        Audio366371_PlaylistManager.setCurrentPlaylist(expander.build());

		// The track resource arrays go with the intent, so the manager can fill the playlist.
		// SAVE_AFTER_EXPANDING makes it write the file afterwards.
		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366371_track_files);
		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366371_track_titles);
		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio366371_track_descriptions);
		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio366371_track_types);
		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", "Audio366371_playlist.json");
		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

        // Show the refresh progress.
        startRefreshAnimation();
    }

	private void savePlaylistState() {
		// Save the first visible list position, the player state and the current track index.
		if (layoutManager != null) {
			// The first completely visible row is stored. NO_POSITION (-1), for example with an
			// empty list, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(K_INSTANCE_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(K_INSTANCE_PLAYER_STATE,
								playlist.playbackState.name());
                        editor.putInt(K_INSTANCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
					// commit writes synchronously, so the values are on disk before the activity
					// is paused further.
					editor.commit();
				}
			}
		}
	}

	// Starts the refresh progress animation if the refresh menu item is available.
	void startRefreshAnimation() {
		// If the refresh MenuItem is null, flag the request so the animation starts
        // when the menu item becomes available.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			// The request is remembered and then taken up in onCreateOptionsMenu once the refresh
			// item exists.
			progressWhenReady = true;
		}
	}

	// Stops the refresh progress animation.
	private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

		// Cleared even without a menu item, so a stale request does not start the animation later.
		progressWhenReady = false;
	}

    private SharedPreferences getAudioPrefs() {
        // A named preferences file separate from getPreferences. It holds the shuffle and repeat
        // modes, while getPreferences holds the list position.
        return getSharedPreferences("com.lormelix.mydu.AudioActivity",
                Context.MODE_PRIVATE);
    }


    // Retrieves the current shuffle mode set by the user.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Get the shuffle mode from the shared preferences.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Shuffle mode is kept under PLAYLIST_MODE in the shared audio preferences, with
            // SEQUENTIAL as the default. valueOf throws if the stored name is not a ShuffleMode.
            String shuffleModeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        // If no shuffle mode was found, retrieve it from the active playlist or the play service.
        // If none of those sources are available, use the default mode.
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

    // Retrieves the current repeat mode set by the user.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Get the repeat mode from the shared preferences.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Repeat mode is kept under REPEAT_MODE, with OFF as the default. valueOf throws if
            // the stored name is not a RepeatMode.
            String repeatModeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        // If no repeat mode was found, retrieve it from the active playlist or the play service.
        // If none of those sources are available, use the default mode.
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

    // Set the desired shuffle mode.
    private void setShuffleMode(Playlist.ShuffleMode mode, String playerMsg) {
        // Set the shuffle mode of the playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Randomize the order when shuffle is turned on.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is updated separately. It is shuffled again only when it does not
        // hold the same tracks as this playlist, which was already shuffled above.
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist == null ||
                    !audioServicePlaylist.isSameTracks(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        // Update the UI.
        updateShuffleIcon(mode);

        // Store the new shuffle mode in the shared preferences.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is saved, so getShuffleMode returns it in every later read.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the new message.
        if (playerMsg != null && playerMsg.length() > 0) {
            showToast(playerMsg);
        }
    }


	private void setRepeatMode(Playlist.RepeatMode mode, String playerMsg) {
        // Update the service and the playlist.
        if (audioService != null) {
            // The service gets the mode through its setter, while the playlist field is set
            // directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Store the new repeat mode in the shared preferences.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the new message.
        if (playerMsg != null && playerMsg.length() > 0) {
            showToast(playerMsg);
        }
    }

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// Set up the adapter, or give the existing one the playlist.
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once. Later calls only hand it the current playlist.
			recyclerView.setAdapter(new AudioListAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio366371));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the last list index, if found.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Restores the first fully visible row stored by savePlaylistState, with 0 as the
			// default.
			int listIndex = prefs.getInt(K_INSTANCE_LIST_INDEX, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start a pending automatic playback if the service is loading, or is paused
		// on another playlist.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // A pending track is started only while the service is loading, or while it is
                    // paused on another playlist. In any other state the request is dropped.
                    boolean playIt = audioService.isLoading();
                    if (!playIt) {
                        playIt = audioService.isPaused() && !samePlaylist;
                    }
					// autoPlayTrack is cleared whether or not playback started, so a later refresh
					// does not replay it.
					if (playIt) {
						playTrack(autoPlayTrack);
					}

					// Disable the autostart flag.
					autoPlayTrack = -1;
				}
				else {
					// With no pending auto-play, the method returns before clearing anything.
					if (!autoPlayPending) {
						return;
					}
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playIt = audioService.isLoading();
                    if (!playIt) {
                        playIt = audioService.isPaused() && !samePlaylist;
                    }
                    if (playIt) {
						playTrack(0);
					}
				}

				// Disable the flag.
				autoPlayPending = false;
			}
		}
	}

	// Starts playback of a specific item in the playlist.
	private void playTrack(int index) {
		if (playlist != null) {
			// The current index is set even when playback cannot start, so the list still moves
			// its selection.
			playlist.setCurrentIndex(index);
		}

		// Get the item associated with the index.
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

		// Playback needs both an adapter item at the index and a service. Otherwise nothing is
		// sent.
		if ((item != null) && (audioService != null)) {
			// Set the audio player service up to play and start it.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.lormelix.mydu.extra.TRACK_INDEX", index);
			startService(intent);

			// Force the track title view to be looked up again.
			trackTitleView = null;

			// Bind to the player service if needed.
			if (!serviceBound) {
				// The play intent doubles as the bind intent when not yet bound.
				// onServiceConnected then refreshes the UI.
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// Set the correct indicator icon and color.
			switch (mode) {
                // SHUFFLE is tinted with the text color (on), and SEQUENTIAL with the icon color
                // (off).
                case SHUFFLE:
                    shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            // Set the correct indicator icon and color.
            switch (mode) {
                // Off uses the icon color. ONE_TRACK and ALL_TRACKS use the text color, and
                // ONE_TRACK uses its own icon.
                case OFF: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

	// Shows the pause button while playing this playlist, otherwise the play button.
	private void updatePlayPauseVisibility(boolean playing) {
        // Exactly one of the two buttons is visible. For example, playing is true but another
        // playlist is active: the play button shows.
        boolean showing = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showing ? View.VISIBLE : View.GONE);
        }
    }

	private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still stores
        // it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Builds the "Listening to" text for the given item: the title with any artist, album
    // and year in parentheses, followed by the URL if the item has one.
    private String buildNowPlayingText(AudioItem audioItem) {
        // The title gets the non-empty artist, album and year in parentheses. For example, "Song",
        // "A", "" and "1999" give "Song (A, 1999)".
        String itemText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // Add an enclosed artist name, album name, and year, if any were found.
                boolean artistContent = (artist != null) && (artist.length() > 0);
                boolean albumContent = (album != null) && (album.length() > 0);
                boolean yearContent = (year != null) && (year.length() > 0);
                if (artistContent || albumContent || yearContent) {
                    String text = title + " (";
                    if (artistContent) {
                        text = text + artist;
                        if (albumContent) {
                            text = text + ", " + album;
                        }
                        if (yearContent) {
                            text = text + ", " + year;
                        }
                    }
                    else if (albumContent) {
                        text = text + album;
                        if (yearContent) {
                            text = text + ", " + year;
                        }
                    }
                    else if (yearContent) {
                        text = text + year;
                    }
                    // An item with a URL appends its source after a space. Without a title, the
                    // source alone is used.
                    title = text + ")";
                }
                if (audioItem.hasUrl()) {
                    // Add the URL.
                    itemText = (title.length() > 0 ? title + " " : title) + audioItem.source;
                }
                else {
                    itemText = title;
                }
            }
            else {
                String source = audioItem.source;
                if ((source != null) && (source.length() > 0)) {
                    itemText = audioItem.source;
                }
            }
        }

        // Even with no title and no source, the listening_to format is still applied, with an
        // empty argument.
        return getString(R.string.listening_to, itemText);
    }

    // Sets the sound for the item at the given position once the external storage
    // permission is available, requesting the permission first if needed.
    private void applySoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        boolean mediaAccess = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!mediaAccess) {
            // Explain why the permission is needed if the user has denied it before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier refusal, the user is asked first. The permission request uses
                // pendingRequestCode, so it reports back under the same request code.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clkListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                ActivityCompat.requestPermissions(Audio366371.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset the pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, clkListener, cancelListener);
                return;
            }
            // Without a rationale, the permission is requested at once. The pending values stay
            // set until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // The permission is available, so set the sound.
        switch (requestCode) {
            case REQUEST_RINGTONE_AND_EXT_STORAGE:
                setSoundAs(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_AND_EXT_STORAGE:
                setSoundAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_AND_EXT_STORAGE:
                setSoundAs(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request is done.
        pendingRequestCode = -1;
        // Reached only when the permission was already granted. The request is finished here, so
        // the pending values are cleared.
        pendingItemIndex = -1;
	}

	// Asks the ringtone service to set the item at the given index as the given sound type,
	// or shows a toast explaining why it can't.
    private void setSoundAs(int index, int type) {
		String error = null;
		// External storage must be mounted. Live streams cannot be set as a sound, and a ringtone
		// needs a device with a phone.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLive()) {
						error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
					}
					else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
						error = getString(R.string.unable_to_set_ringtone_on_wifi);
					} else {
						// Set the sound as the requested type.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The item and the playlist folder go to SetRingtoneService. Its results
                        // arrive through SetRingtoneReceiver.
                        ringtoneIntent.putExtra("com.lormelix.mydu.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.lormelix.mydu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.lormelix.mydu.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
				}
				else {
					error = getString(R.string.error_could_not_get_selected_item);
				}
			}
			else {
				error = getString(R.string.error_no_playlist);
			}
		}
		else {
			error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
		}

		// If there was an error, display it.
		if (error != null) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Requests the write settings permission needed to apply a ringtone, notification,
     * or alarm sound.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
        // Keep the request until the permission request finishes.
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        // Ask the user if we can request Write Settings access.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system's write settings screen for this app.
                        Intent modifySystem = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings screen for this package only. The result
                        // returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
                        modifySystem.setData(Uri.parse("package:com.lormelix.mydu"));
                        startActivityForResult(modifySystem, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset the pending request.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, clkListener, cancelListener);
    }

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 (M) there is no runtime write-settings grant, so this always returns true
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE disables
        // the ringtone option.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Gets the sound type name to use when displaying an error.
	 */
	private String getSoundTypeName (int type) {
		String name = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				// Callers pass only the three RingtoneManager types used in this class. Any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

    /**
     * Displays the provided Toast message. If the message is empty or null, no message
     * will be shown.
     *
     * @param message The message to display.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a quick series of mode changes replaces the shown text
            // instead of queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only with the "material" theme.
		return themeSupport.hasTheme(this, "material");
	}

    /**
     * Shows a yes/no prompt.
     * @param message The message to display.
     * @param clkListener The listener to call with the response (yes or no).
     * @param cancelListener The listener to call if the dialog is cancelled.
     */
    private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener clkListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clkListener)
                .setNegativeButton(android.R.string.no, clkListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

	// True if the player service is using this activity's playlist.
	private boolean isPlaylistActive() {
		// True only when the service's playlist is the same playlist as this one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// True if the given cached file exists.
	private boolean isCachedFileAvailable(String path) {
		// A null or empty path, or no bound cache service, counts as not available. The path is
		// the cached file's own path.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	// Gives the service the given playlist, carrying over the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens unless both the service and the new playlist exist. A service without a
		// playlist simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.syncState();
				if (!audioServicePlaylist.isSamePlaylist(playlist)) {
					// A service running a different playlist keeps it, and the new list is not
					// handed over.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					// The service playlist's own index is kept only when its item there matches
					// the item the service is actually on. Otherwise the service's current item is
					// looked up in the new list, first as an item and then by its source URL.
					if (currentIndex == -1 || !AudioItem.tracksMatch(audioServicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOfItem(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.source);
							}
						}
						else {
							// With no current item in the service, the index stays -1, and the
							// isValidIndex check below leaves the new list's index untouched.
							currentIndex = -1;
						}
					}

					// Set the current index to that found in the service's playlist.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied, so the list rows show the same state the
				// service reports.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Causes the player view to reflect the current player state.
	private void updatePlaybackUi() {
        // Retrieve the seek bar and set it up, if present.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are enabled only while the service is on this playlist. Otherwise
            // everything resets to 0:00 and the no-track title.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, in the same units as
                    // getCurrentPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is known yet,
                    // or when it shows the no-track text. A status or error text already shown
                    // stays.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
					setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    String durationText = (duration != -1) ?
							TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is active.
                        // Programmatic setProgress calls do not reach the service.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Also sets the play/pause buttons for an active playlist without a track.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    void stopTitleBlink() {
        if (titleBlinker != null) {
            // The blinker is stopped only when the time view is known. The view is then forced
            // visible because the blinker may have left it hidden.
            if (currentTimeView != null) {
				titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

	// Shows the track info dialog for the given item and stream data.
	void showTrackInfo(final AudioItem item, final DataResult data) {
		// The pending task and item are cleared at once. The dialog work is posted to the handler,
		// which was created on the UI thread, so this can be called from the task's callback
		// thread.
		pendingTrackTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					String shoutcastText = "";
					// DataResult.empty() is compared by identity, so only that exact instance
					// counts as no stream data.
					if ((data != null) && (data != DataResult.empty())) {
						String newLine = System.getProperty("line.separator");
						// With a stream name the title becomes the item title, a blank line, and
						// then the stream name.
						boolean gotStreamName = (data.getStreamName().length() > 0);
						trackInfoTitle = (gotStreamName) ?
								item.title + newLine + newLine + data.getStreamName() :
								item.title;
                        // A non-zero online value selects the online status text. The listener
                        // counts and bitrate follow on separate lines.
                        int onlineStatusId = data.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        String onlineStatus = getString(onlineStatusId);
                        shoutcastText =
							onlineStatus + newLine +
                            getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, data.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, data.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
					// Artist, album and year are cleared on every call, so values from an earlier
					// dialog never show for this item. The scroll position also starts at the top.
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	/**
	 * Checks the given string against the last saved one.
	 * @param html The string to check.
	 * @return True if the string is not null and does not equal the last one that was saved.
	 */
	private boolean differsFromLastHtml(String html) {
		boolean differs = false;
		// A null string never differs, so a missing source skips the metadata fetch.
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				differs = true;
			}
		}
		return differs;
	}

	private static String getAnalyticsEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void applyToolbarColor(int color) {
		// Set the text color. If none is given, take it from the toolbar theme.
		if (color == -1) {
			// A color of -1 means no swatch color was given, so the text color comes from the
			// toolbar theme. Without a toolbar theme (resource 0), textColor keeps its default
			// 0xdfffffff: white at alpha 223 of 255.
			int toolbarThemeRes = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				color = ThemeUtils.getThemeColor(ThemeUtils.getTheme(this, toolbarThemeRes));
				textColor = color;
			}
		} else {
			textColor = color;
		}
        // Icon color follows the text color unless the toolbar theme supplies one. Shuffle and
        // repeat use it as their off color.
        iconColor = textColor;
		int toolbarThemeRes = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			iconColor = ThemeUtils.getIconColor(ThemeUtils.getTheme(this, toolbarThemeRes),
                    textColor);
		}

		// Apply the colors to the player controls.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
		TextView timeTextView = (TextView) findViewById(R.id.time_total);
		if (timeTextView != null) {
            timeTextView.setTextColor(textColor);
        }
    }

}
