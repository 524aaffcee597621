package com.lormelix.mydu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService handles long-running task, such as expanding playlists
 */
public class Audio366369_PlaylistManager extends IntentService {

	// these extras are intent arguments
	final static public String PLAYLIST_ID_EXTRA = "com.lormelix.mydu.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extras share the prefix "com.lormelix.mydu.PlaylistManager.extra.", which differs from the
	 * action prefix returned by getActionPrefix().
	 */
	final static public String FILENAME_EXTRA = "com.lormelix.mydu.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum playlist file age in milliseconds. A value of 0 or less turns the age check off, so
	 * any file is loaded.
	 */
	final static public String MAX_AGE_EXTRA = "com.lormelix.mydu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static public String FILES_RES_ID_EXTRA = "com.lormelix.mydu.PlaylistManager.extra.FILES_RES_ID";
	final static public String TITLES_RES_ID_EXTRA = "com.lormelix.mydu.PlaylistManager.extra.TITLES_RES_ID";
	final static public String DESCRIPTIONS_RES_ID_EXTRA = "com.lormelix.mydu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static public String TRACK_TYPES_RES_ID_EXTRA = "com.lormelix.mydu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static public String SAVE_AFTER_EXPANDING_EXTRA = "com.lormelix.mydu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static public String STATUS_EXTRA = "com.lormelix.mydu.PlaylistManager.extra.STATUS";

	// the out-bound intent we use to tell the UI that the playlist has loaded
	// or expanded
	public static final String PLAYLIST_LOADED_ACTION = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_ACTION = getActionPrefix()
			+ "broadcast.ERROR";
	public static final String PLAYLIST_SAVED_ACTION = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	// we use this to broadcast when we load, expand, save, or fail to do
	// any of them
	private LocalBroadcastManager broadcaster;

	// internal actions we perform in this intent service
	final static private String LOAD_ACTION = getActionPrefix() + "action.LOAD";
	final static private String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	final static private String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
	final static public String SAVE_ACTION = getActionPrefix() + "action.SAVE";

	@SuppressWarnings("JavadocReference")
	public Audio366369_PlaylistManager() {
		// IntentService uses this name for its worker thread, where every onHandleIntent call runs
		// one at a time.
		super(Audio366369_PlaylistManager.class.getSimpleName());

	} // PlaylistManager constructor

	public static String getActionPrefix() {
		return "com.lormelix.mydu.Audio366369.PlaylistManager.";

	} // getActionPrefix

	// we have a static reference to the current playlist that we keep
	private static Playlist currentPlaylist = null;

	// updating status persistently so we can query it in the UI thread
	public static final String SHARED_PREFS_KEY = "com.lormelix.mydu.Audio366369.PlaylistManager";
	public static final String STATUS_PREF = "STATUS";

	/**
	 * Returns the status last written by setStatus, or UNKNOWN if none has ever been written. The
	 * stored string must be a PlaylistStatus name, or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_KEY,
				MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS_PREF)) {
				result = PlaylistStatus.valueOf(sp.getString(STATUS_PREF,
						PlaylistStatus.UNKNOWN.name()));
			} // if we have a status

		} // if we have SharedPreferences

		return result;

	} // getStatus

	// if we have a PlaylistLoader, we save it here; we're making these
	// instance members
	// so that we can stop them from a different thread
	private volatile Playlist.PlaylistLoader playlistFileHandler;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// we provide a simple flag for people to tell us to stop
	// loading/expanding/saving
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// here's how we find out if we're doing anything
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;

	} // isLoading

	// here's how we find out if we're saving
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		// EXPANDING counts as saving too, because an expand request can end with a save.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;

	} // isSaving

	// here's how we find out if we're expanding
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.EXPANDING;
	} // isExpanding

	// static method to create an Intent for the PlaylistManager to load a
	// playlist
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context,
				Audio366369_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 disables the age check, so this load accepts the file however old it is.
		intent.putExtra(MAX_AGE_EXTRA, 0L);

		return intent;

	} // createLoadIntent

	// static method to get the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // getCurrentPlaylist

	// this sets the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;

	} // setCurrentPlaylist

	// this loads a playlist from a file
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist result = null;

		playlistFileHandler = new Playlist.PlaylistLoader();
		if (playlistFileHandler != null) {
			try {
				// Taken before read() so time spent opening doesn't count toward the file's age.
				long now = System.currentTimeMillis();

				playlistFileHandler.read(this, filename);
				if (!playlistFileHandler.isCancelled()
						&& !playlistFileHandler.isFailed()) {
					long ageMillisec = now
							- playlistFileHandler.timestamp;
					// A negative age (modified in the future) counts as stale unless the check is
					// off. Example: max age 86,400000 ms and a file modified 90,000,000 ms ago
					// gives STALE.
					if (maxAgeMillisec <= 0 || (ageMillisec >= 0 && ageMillisec <= maxAgeMillisec)) {
						result = playlistFileHandler.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} // if the playlist is young enough

					else {
						setStatus(PlaylistStatus.STALE);
					} // else the playlist is too old
				} // if the load wasn't cancelled or failed
				else if (playlistFileHandler.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// This catch must stay ahead of IOException, since FileNotFoundException is a
				// subclass and would otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			} // catch

		} // if we have a fileHandler

		return result;

	} // loadPlaylist

	@SuppressWarnings("JavadocReference")
	// this saves a playlist to a file - this can only be used from a background
	// thread
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the loader is created, so onDestroy won't cancel a save in
			// progress.
			setStatus(PlaylistStatus.SAVING);

			playlistFileHandler = new Playlist.PlaylistLoader(playlist);

			if (playlistFileHandler != null) {

				try {
					playlistFileHandler
							.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent outboundIntent = new Intent();
					outboundIntent.setAction(PLAYLIST_SAVED_ACTION);
					outboundIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outboundIntent.putExtra(FILENAME_EXTRA, filename);
					broadcaster.sendBroadcast(outboundIntent);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);

				} // catch

			} // if we got a file handler

		} // if we have a playlist and a filename
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} // else we didn't have a playlist or a filename

	} // savePlaylist

	// keep and track our status here because we're gonna want to query it from
	// the UI thread
	private void setStatus(PlaylistStatus status) {
		// Each status is written before its broadcast, because broadcastError and the not-loaded
		// intent read this field.
		this.status = status;

		// now we need to save this for the UI thread
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_KEY,
				MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				// commit() writes synchronously, so the UI sees the new status by the time the
				// broadcast that follows arrives.
				editor.commit();

			} // if we got the Editor

		} // if we got the SharedPreferences

	} // setStatus

	@SuppressWarnings("JavadocReference")
	// this broadcasts our current error status
	private void broadcastError(String filename, String playlistId) {
		Intent outboundIntent = new Intent();
		outboundIntent.setAction(ERROR_ACTION);
		outboundIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever setStatus stored last, so callers must set the status first.
		outboundIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			outboundIntent.putExtra(FILENAME_EXTRA, filename);
		} // if we have a filename
		if (playlistId != null) {
			outboundIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		} // if we have a playlist ID
		broadcaster.sendBroadcast(outboundIntent);

	} // broadcastError

	@Override
	public void onCreate() {
		super.onCreate();

		// we'll use this to broadcast our load/expand/save status
		broadcaster = LocalBroadcastManager.getInstance(this);

	} // onCreate

	@Override
	public void onDestroy() {
		// we'll let people save a playlist even if they're trying to stop
		// loading it...
		if (status != PlaylistStatus.SAVING) {
			if (playlistFileHandler != null
					&& (playlistFileHandler.isStarted() || playlistFileHandler.isRunning())) {
				playlistFileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} // if we were loading something

		} // if we are not saving
		if (playlistExpander != null) {
			if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			} // if we are loading or expanding
		} // if we have a playlist expander

		super.onDestroy();

	} // onDestroy

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// If the extra is absent, the max age defaults to 24 * 60 * 60 * 1000 = 86,400,000
				// ms, one day.
				long maxAgeMillisec = intent.getLongExtra(MAX_AGE_EXTRA, 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (playlistFileHandler != null && playlistFileHandler.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} // if we cancelled

					else if (playlist != null) {
						Intent outboundIntent = new Intent();
						outboundIntent.setAction(PLAYLIST_LOADED_ACTION);
						outboundIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is stored before the broadcast so receivers can read it through
						// getCurrentPlaylist().
						currentPlaylist = playlist;
						outboundIntent.putExtra(FILENAME_EXTRA, filename);
						outboundIntent.putExtra(PLAYLIST_ID_EXTRA,
								playlist.id);
						broadcaster.sendBroadcast(outboundIntent);

					} // else the load succeeded

					else {
						Intent outboundIntent = new Intent();
						outboundIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						outboundIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						outboundIntent.putExtra(STATUS_EXTRA, status.name());
						outboundIntent.putExtra(FILENAME_EXTRA, filename);
						broadcaster.sendBroadcast(outboundIntent);

					} // else the playlist was stale, missing or unreadable
				} // if we have a filename

				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} // else we have no filename
			} // if we are loading a playlist

			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					// Kept so error broadcasts name the playlist that was being expanded.
					String oldPlaylistId = playlist.id;

					int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA,
							0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

					Playlist result = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} // if we're cancelled
					else {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);

							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesId);
								String[] titles = resources
										.getStringArray(titlesId);
								String[] descriptions = resources
										.getStringArray(descriptionsId);
								String[] types = resources
										.getStringArray(trackTypesId);

								// The storage key, source and modes are copied so the expanded
								// playlist keeps them.
								playlistExpander.storageKey = playlist.storageKey;
								playlistExpander.playlistSource = playlist.playlistSource;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;

								result = playlistExpander.addTracks(files,
										titles, descriptions, types).build();

							} // if we have a playlist expander

						} // if we have a Resources

					} // else we're not cancelled

					// we check for expander non-null here because we need to get
					// our
					// handler back here before the UI does
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);

					} // if the expander was cancelled

					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);

						Intent outboundIntent = new Intent();
						outboundIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						outboundIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is replaced before the broadcast and before the optional save,
						// which writes this same result.
						currentPlaylist = result;
						outboundIntent.putExtra(PLAYLIST_ID_EXTRA,
								result.id);
						broadcaster.sendBroadcast(outboundIntent);

						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						} // if we should save the playlist

					} // else the expand succeeded
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);

					} // else we failed to expand the playlist

				} // if we have a playlist
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} // else there is no playlist to expand

			} // if we are expanding a playlist

			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saves whatever playlist is current. If none is set, the result is ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);

			} // else we are saving a playlist
			else if (CANCEL_ACTION.equals(action)) {
				// we'll handle actually cancelling this in onStartCommand()
				// because it needs to go through there
			} // else we are cancelling an in-progress load/expand

		} // if we have an Intent

	} // onHandleIntent

	@Override
	// we override this method because we want to be able to cancel this service
	// if it's in non-interruptible code
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				// This flag is never cleared, so it lasts until this instance is destroyed.
				cancelled = true;

				if (playlistFileHandler != null) {
					playlistFileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} // if we have a file handler
				if (playlistExpander != null) {
					playlistExpander.cancel();
				} // if we have a playlist expander
				// Stopping leads to onDestroy, which cancels any loader or expander that is still
				// active.
				stopSelf();

			} // if we have an action

		} // if we have an Intent

		// The cancel intent still gets queued for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);

	} // onStartCommand

} // PlaylistManager
