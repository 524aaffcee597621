package com.lormelix.mydu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service class to load, expand and save playlists
public class Audio366303_PlaylistManager extends IntentService {
	// loader used for loading and saving; its state is set to cancelled to stop it early
	private volatile Playlist.PlaylistLoader loader;
	// expander used for expanding the current playlist; gets cancelled to stop it early
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	// status of the last operation, also stored in the SharedPreferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// keeps track of whether current playlist operations have been flagged for cancellation
	private volatile boolean cancelled;
	// the current playlist, shared with other classes
	private static Playlist currentPlaylist;

	public Audio366303_PlaylistManager() {
		super("Audio366303_PlaylistManager");
	}

	// creates an Intent to use for starting the service to load the specified playlist file
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.lormelix.mydu.Audio366303.PlaylistManager.action.LOAD", null, context, Audio366303_PlaylistManager.class);
		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check. Without this extra, onHandleIntent falls
		// back to one day.
		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	// load the current playlist
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Now is taken before the load, so a file modified during the load gives a
				// negative age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					// return with a null playlist on cancellation or failure
					return playlist;
				long age = now - loader.timestamp;
				// The stale check runs only when maxAgeInMillis > 0. For example, with a one-day
				// limit (86400000) and a file modified two days ago, age is 172800000, so the
				// result is STALE and null. A negative age, where the file is newer than now, also
				// counts as stale.
				if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// parse into a playlist
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// pass the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// static method to expose the PlaylistManager's status as a PlaylistStatus enum
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// access the status from the SharedPreferences
		SharedPreferences prefs = context.getSharedPreferences("com.lormelix.mydu.Audio366303.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored string that isn't an enum name.
			// Renaming a PlaylistStatus constant breaks reading a value stored under the old name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// static method to expose the PlaylistManager's action prefix
	public static String getActionPrefix() {
		return "com.lormelix.mydu.Audio366303.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio366303_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// update status and post a notification
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// broadcast that the playlist has been saved
			Intent intent = new Intent();
			intent.setAction("com.lormelix.mydu.Audio366303.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// sets the class status and updates the SharedPreferences
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// set the status in the SharedPreferences
		SharedPreferences prefs = getSharedPreferences("com.lormelix.mydu.Audio366303.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the stored status is in place before the next
				// step and its broadcast.
				editor.commit();
			}
		}
	}

	// broadcasts the specified error
	private void broadcastError(String filename, String playlistId) {
		// broadcast the error
		Intent intent = new Intent();
		intent.setAction("com.lormelix.mydu.Audio366303.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field here, so callers must call setStatus before
		// broadcastError.
		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.STATUS", status.name());
		// if error related to a specific file, include that file in the broadcast
		if (filename != null)
			intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
		// if error related to a specific playlist, include that playlist id in the broadcast
		if (playlistId != null)
			intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	// static method to expose the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// flag any loading or saving operation for cancellation (but don't interrupt a saving task)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// flag any expanding operation for cancellation
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lormelix.mydu.Audio366303.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME");
				// The default is one day when the extra is absent.
				long maxAgeInMillis = intent.getLongExtra("com.lormelix.mydu.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
				// This check must come before the null-playlist check. On cancellation
				// loadPlaylist also returns null, and would otherwise be reported as
				// PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					// broadcast that the playlist has not been loaded
					Intent i = new Intent();
		    		i.setAction("com.lormelix.mydu.Audio366303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    		i.addCategory(Intent.CATEGORY_DEFAULT);
		    		// The status is STALE, NOT_FOUND or ERROR_LOADING.
		    		i.putExtra("com.lormelix.mydu.PlaylistManager.extra.STATUS", status.name());
		    		i.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
		    		broadcaster.sendBroadcast(i);
					return;
				}
				// if we have a valid playlist, broadcast that it has been loaded
				if (playlist != null) {
					Intent i = new Intent();
		    		i.setAction("com.lormelix.mydu.Audio366303.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    		i.addCategory(Intent.CATEGORY_DEFAULT);
		    		// The current playlist is set before the broadcast so receivers calling
		    		// getCurrentPlaylist get the new one. A failed load leaves the previous
		    		// playlist in place.
		    		currentPlaylist = playlist;
		    		i.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
		    		i.putExtra("com.lormelix.mydu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    		broadcaster.sendBroadcast(i);
				}
			} else if ("com.lormelix.mydu.Audio366303.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// grab the current playlist
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					// we want to track the original (non-expanded) playlist id
					String sourcePlaylistId = sourcePlaylist.id;
					// parse the extras to know what resources to use while expanding the playlist
			    	int filesResId = intent.getIntExtra("com.lormelix.mydu.PlaylistManager.extra.FILES_RES_ID", 0);
			    	int titlesResId = intent.getIntExtra("com.lormelix.mydu.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	int descriptionsResId = intent.getIntExtra("com.lormelix.mydu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	int trackTypesResId = intent.getIntExtra("com.lormelix.mydu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    	String filename = intent.getStringExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME");
			    	// an empty filename turns off saving after expanding
			    	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.lormelix.mydu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					// Once set in onStartCommand, this flag stays set for the life of this service
					// instance.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						// load the new resources from the resources object
						Resources resources = getResources();
						if (resources != null) {
							// make sure we have an expander
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
							    	String[] tracks = resources.getStringArray(filesResId);
							    	String[] titles = resources.getStringArray(titlesResId);
							    	String[] descriptions = resources.getStringArray(descriptionsResId);
							    	String[] trackTypes = resources.getStringArray(trackTypesResId);
							    	expander.storageKey = sourcePlaylist.storageKey;
							    	expander.playlistSource = sourcePlaylist.playlistSource;
							    	expander.shuffleMode = sourcePlaylist.shuffleMode;
							    	expander.repeatMode = sourcePlaylist.repeatMode;
									expandedPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// pass the expanded playlist to the audio service before it is broadcast
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// if we have a new expanded playlist, broadcast that the new playlist has been loaded
					    if (expandedPlaylist != null) {
				    		Intent i = new Intent();
				    		i.setAction("com.lormelix.mydu.Audio366303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    		i.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The same ordering applies here: receivers of PLAYLIST_EXPANDED find
				    		// the expanded playlist in currentPlaylist.
				    		currentPlaylist = expandedPlaylist;
				    		i.putExtra("com.lormelix.mydu.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				    		broadcaster.sendBroadcast(i);
					    }
					    // save if requested, passing in the expanded playlist
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		// The error names the original playlist id, since no expanded playlist
			    		// exists.
			    		broadcastError(null, sourcePlaylistId);
					}
				} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
				}
			} else if ("com.lormelix.mydu.Audio366303.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set up front so isSavingOrExpanding reports it at once. savePlaylist
				// replaces it with ERROR_SAVING on a null playlist or empty filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.lormelix.mydu.Audio366303.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
        	if ("com.lormelix.mydu.Audio366303.PlaylistManager.action.CANCEL".equals(action)) {
            	// flag the loader and expander so that any running tasks can stop their processing
        		cancelled = true;
        		if (loader != null)
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		if (expander != null)
        			expander.cancel();
        		// Stopping runs onDestroy, which flags the loader and expander again.
        		stopSelf();
        	}
        }
        // The CANCEL intent is still queued by the superclass, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
