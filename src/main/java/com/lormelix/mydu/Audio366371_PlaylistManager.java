/*
 * An IntentService that runs playlist work off the main thread: it loads a saved playlist file,
 * expands the current playlist with tracks taken from string-array resources, saves it, and
 * handles cancel requests. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences through setStatus, so the static query helpers can read the state from any context.
 * Results go out as local broadcasts. The static currentPlaylist passes the playlist from LOAD to
 * EXPAND and SAVE, so those two act only after a load or setCurrentPlaylist has filled it.
 * Cancellation arrives through onStartCommand, which sets flags that the worker thread checks.
 */
package com.lormelix.mydu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lormelix.mydu.Playlist.PlaylistExpander;
import com.lormelix.mydu.Playlist.PlaylistLoader;
import com.lormelix.mydu.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and hands them to onHandleIntent one at a time on a single worker
 * thread, so LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Audio366371_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.lormelix.mydu.Audio366371.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ERROR_BROADCAST = ACTION_PREFIX
			+ "broadcast.ERROR";
	public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILES_RES_ID = "com.lormelix.mydu.PlaylistManager."
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lormelix.mydu.PlaylistManager."
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lormelix.mydu.PlaylistManager."
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lormelix.mydu.PlaylistManager."
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.lormelix.mydu.PlaylistManager."
			+ "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.lormelix.mydu.PlaylistManager."
			+ "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lormelix.mydu.PlaylistManager."
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lormelix.mydu.PlaylistManager."
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.lormelix.mydu.PlaylistManager."
			+ "extra.STATUS";

	public static final String SHARED_PREFERENCES_NAME = "com.lormelix.mydu.Audio366371.PlaylistManager";
	public static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is the default maximum age used when a LOAD intent
	 * carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY_IN_MS = 24 * 60 * 60 * 1000;

	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * This field is static and not volatile, so it outlives any one service instance and is shared
	 * with callers of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio366371_PlaylistManager() {
		super("Audio366371_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the staleness check, so intents built
	 * here never end as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio366371_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}
	
	/**
	 * Reads the persisted status rather than the field, so callers that hold no service instance
	 * still see the last state written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null for a stale, cancelled, failed, missing or unreadable file, and the status set
	 * here tells those cases apart. If the loader was cancelled without failing, the status stays
	 * LOADING and onHandleIntent handles the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				playlistLoader.read(
						this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: load starts at 1,000,000 and the file timestamp is 900,000, so the
					// age is 100,000. With maxAge 86,400,000 the file passes. A timestamp later
					// than the start gives a negative age and is also treated as stale.
					long fileAgeMillis = loadStartTime
							- playlistLoader.timestamp;
					
					if (maxAgeMillis > 0) {
						if (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					result = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent replaces currentPlaylist and
					// sends the loaded broadcast.
					AudioService.onPlaylistLoaded(result);

				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// no playlist has been saved on the device yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	
	/**
	 * A null playlist, or a null or empty filename, skips the write and falls through to
	 * ERROR_SAVING plus an error broadcast. A failed write does the same. Only success returns
	 * early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this,
							filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					// deliver the broadcast to everyone interested in it
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers depend on this field, which the service lifecycle sets before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day, and an explicit 0 or a negative value disables
				// the age check in loadPlaylist.
				long maxAgeMillis = intent
						.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								ONE_DAY_IN_MS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Three signals count as cancelled: the service flag, the loader's state, and an
				// expander left from an earlier EXPAND in this instance. Any one of them turns the
				// result into CANCELLED_LOADING.
				if (!cancelled
						&& (playlistLoader == null || !playlistLoader
								.isCancelled())
						&& (playlistExpander == null || !playlistExpander
								.isCancelled())) {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent intentLoaded = new Intent();
							intentLoaded.setAction(PLAYLIST_LOADED_BROADCAST);
							intentLoaded
									.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a load succeeds and was not
							// cancelled.
							currentPlaylist = loadedPlaylist;
							intentLoaded.putExtra(
									EXTRA_FILENAME, filename);
							intentLoaded.putExtra(
									EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
							// deliver the broadcast to everyone interested in
							// it
							broadcastManager.sendBroadcast(intentLoaded);
						}
					} else {
						// deliver the broadcast to everyone interested in
						// it
						Intent intentNotLoaded = new Intent();
						intentNotLoaded
								.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						intentNotLoaded
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn the reason from the status name. Following loadPlaylist,
						// it is STALE, NOT_FOUND or ERROR_LOADING here.
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentNotLoaded
								.putExtra(
										EXTRA_FILENAME,
										filename);
						broadcastManager.sendBroadcast(intentNotLoaded);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local snapshot keeps expansion working on one playlist even if
				// setCurrentPlaylist is called during it.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = "";
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// A missing id defaults to 0. Resources.getStringArray throws for an id it
					// cannot find, so callers need to supply all four arrays.
					int filesResId = intent
							.getIntExtra(
									EXTRA_FILES_RES_ID,
									0);
					int titlesResId = intent
							.getIntExtra(
									EXTRA_TITLES_RES_ID,
									0);
					int descriptionsResId = intent
							.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent
							.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					
					// An empty filename disables saving. A null filename passes this check, but
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!"".equals(filename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING,
										false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
	
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
	
								// The expander is kept in the field so that onStartCommand and
								// onDestroy can cancel it while addTracks and build run.
								playlistExpander = new PlaylistExpander(
										sourcePlaylist.id,
										sourcePlaylist.name);
								if (playlistExpander != null) {
									String[] filenames = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// The expanded playlist keeps the source playlist's storage
									// key, source and shuffle and repeat modes.
									playlistExpander.storageKey = sourcePlaylist.storageKey;
									playlistExpander.playlistSource = sourcePlaylist.playlistSource;
									playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
									playlistExpander.repeatMode = sourcePlaylist.repeatMode;
									expandedPlaylist = playlistExpander
											.addTracks(filenames, titles,
													descriptions, trackTypes)
											.build();
								}
							}
						}
	
					}
					// This covers a cancel that arrived during expansion. The broadcast carries
					// the id captured before expanding.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, and this call happens before
						// currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(PLAYLIST_EXPANDED_BROADCAST);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							// deliver the broadcast to everyone interested in it
							broadcastManager.sendBroadcast(intentExpanded);
						}
						// The save runs inside the same intent, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING before the next queued
						// intent runs.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

			} else if (ACTION_SAVE.equals(action)) {
				// This saves whatever currentPlaylist holds at the time. When it is null,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(
								EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The status name is read from the field, so every caller sets the status first. The filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// deliver the broadcast to everyone interested in it
		Intent intentError = new Intent();
		intentError.setAction(ERROR_BROADCAST);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentError.putExtra(EXTRA_FILENAME, filename);		
		}
		if (playlistId != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentError);
	}
	
	/**
	 * The field updates first, and the preferences copy is then written with commit, which blocks
	 * the worker thread until the write finishes.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences playlistStatePrefs
		= getSharedPreferences(SHARED_PREFERENCES_NAME,
				MODE_PRIVATE);
		if (playlistStatePrefs != null) {
			SharedPreferences.Editor editor = playlistStatePrefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_STATUS_KEY,
						status.name());
				// try saving the status - if the editor
				// fails for some reason, oh well...try
				// again next time
				editor.commit();
			}
		}
	}
	
	/**
	 * When the key is absent, the result is UNKNOWN. The stored string goes through valueOf, so it
	 * must match a PlaylistStatus constant or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// check the shared preferences to retrieve the playlist manager's state
		// in
		// case it was restarted but the state of the objects in memory can't
		// be recovered - the manager's state is the same if it was restarted
		SharedPreferences playlistStatePrefs = ctxWrapper
				.getSharedPreferences(
						SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (playlistStatePrefs != null) {
			if (playlistStatePrefs.contains(SHARED_PREFERENCES_STATUS_KEY)) {
				// if there is a put status in the manager
				// use it to decide where to start
				String statusString = playlistStatePrefs
						.getString(SHARED_PREFERENCES_STATUS_KEY,
								PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}
	
	/**
	 * This runs on the main thread as each intent arrives, before the intent waits in the worker
	 * queue. That lets CANCEL reach work already in progress. The CANCEL intent is still queued
	 * afterwards, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left alone, so that a save in progress is not
		// cut off.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isStarted() || playlistLoader.isRunning())) {
			// cancel loading unless saving
			playlistLoader.state = LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whenever it is active, whatever the status.
		if (playlistExpander != null
				&& (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Exposes the prefix shared by every action and broadcast name, so receivers can match on it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
