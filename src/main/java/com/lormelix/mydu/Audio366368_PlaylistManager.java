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

/**
 * Loads, expands and saves a playlist on this IntentService's worker thread.
 * The outcome is published as local broadcast intents -- whether the playlist
 * has been loaded (or not), expanded (or not) and saved (or not).
 */

public class Audio366368_PlaylistManager extends IntentService {

	/** Publishes the local broadcast intents of this class. */
	private LocalBroadcastManager broadcastManager;
	/** Set when a cancel request arrives. */
	private volatile boolean cancelled;
	
	/** The playlist most recently loaded or expanded. */
	private static Playlist currentPlaylist;
	/** The playlist loader used by this class. */
	private volatile Playlist.PlaylistLoader loader;
	/** The playlist expander used by this class (if any). */
	private volatile Playlist.PlaylistExpander expander;
	
	/** 
	 * The status of loading, expanding, or saving the playlist.
	 * This is stored in the shared preferences for this service by
	 * setStatus() and read back by readStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio366368_PlaylistManager() {
		super(Audio366368_PlaylistManager.class.getSimpleName());
	}

	/** 
	 * Returns a new intent that asks this service to load a playlist file.
	 * @param context - A context within the app
	 * @param filename - The name of the playlist file to load
	 */
	static Intent newLoadIntent(Context context, String filename) 
	{
		// Must equal the string onHandleIntent() compares against, so the prefix and the suffix
		// have to stay in step with it.
		String actionName = getPackagePrefix() + "action.LOAD";

		Intent intent = new Intent(actionName, null, context, Audio366368_PlaylistManager.class);
		
		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
		// An explicit 0 is needed because onHandleIntent() falls back to 86400000 ms when this
		// extra is missing.
		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0L);	// 0 turns off the age check
		
		return intent;	
	}
	
	/**
	 * Loads a playlist file. Returns null if the file is older than
	 * maxCachedAgeInMS (when that is positive), if loading was stopped,
	 * or if the file couldn't be loaded.
	 * @param filename String
	 * @param maxCachedAgeInMS long
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxCachedAgeInMS) {
		Playlist playlist = null;
		
        // A new loader replaces any earlier one, so onStartCommand() and onDestroy() always stop
        // the most recent load.
        loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;	// can't load anything
		}
		
		try {
	        // Taken before read(), so the time spent reading does not count toward the file's age.
	        long loadStartTime = System.currentTimeMillis();
			loader.read(this, filename);
			
			// A cancelled load returns without changing the status, which stays LOADING;
			// onHandleIntent() then checks the loader for cancellation.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;	// loader was stopped
			}
			
			// Example: a file last modified 25 h before the load started gives 90000000 ms, which
			// is over a 86400000 ms limit, so the file is STALE. A negative age means the modified
			// time is after the start time, and that is also treated as stale.
			long fileAge = loadStartTime - loader.timestamp;
			
			if (maxCachedAgeInMS > 0   		
					&& (fileAge < 0 || fileAge > maxCachedAgeInMS) ) {	
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// Hand the loaded playlist to the audio service.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException fnf) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status of the current (or most recent) playlist loading,
	 * expanding or saving task. The status is stored in this service's shared preferences.
	 * @param contextWrapper
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// Returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences name and the key must match those written by setStatus().
		String key = "STATUS";
		SharedPreferences preferences
				= contextWrapper.getSharedPreferences(
		    		                "com.lormelix.mydu.Audio366368.PlaylistManager", 
		    		                Context.MODE_PRIVATE); 
		
		if (preferences != null && preferences.contains(key))
		{
			String statusStr = preferences.getString(key, 
				PlaylistStatus.UNKNOWN.name());
	    	// setStatus() stores name(), so valueOf() reads back the same constant. A stored
	    	// string that names no constant would throw IllegalArgumentException.
	    	status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
	public static String getPackagePrefix() {
		return "com.lormelix.mydu.Audio366368.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio366368_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to the specified filename and broadcasts the result.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and the
		// error broadcast.
		if (playlist != null
				&& filename != null && !"".equals(filename) 
       		) 
		{
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				// Skips the error path below. An IOException from save() falls through to it.
				return;	// finished saving the playlist
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Something isn't quite copacetic above...
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/** 
	 * Sets the status of the playlist being loaded, expanded or saved and 
	 * stores it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences 
    		preferences = getSharedPreferences("com.lormelix.mydu.Audio366368.PlaylistManager", 
    		                MODE_PRIVATE);
		if (preferences != null) {
	 		SharedPreferences.Editor editor = preferences.edit();
	 		if (editor != null) {
		 		String key = "STATUS";
		 		editor.putString(key, status.name());
		 		// commit() writes synchronously, so readStatus() in another component already sees
		 		// the new value when the following broadcast arrives.
		 		editor.commit();
	 		}
		}
    }
	
    /** 
     * Broadcasts an intent to indicate that an error occurred.
     * The PlaylistStatus is added as a field.
     * @param filename - optional filename added to intent as a field (may be null)
     * @param playlistId - optional playlist ID added to intent as a field (may be null)
     */
    private void broadcastError(final String filename, final String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Uses the status field, so callers must call setStatus() before this.
    	intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null)
    		intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	broadcastManager.sendBroadcast(intent);
    }
	
	/**
	 * Gets the playlist most recently loaded or expanded by this class
	 * (or set via setCurrentPlaylist()).
	 * @return Playlist (may be null)
	 */
	static Playlist getCurrentPlaylist()
	{
		return Audio366368_PlaylistManager.currentPlaylist;
	}
    
	/**
	 * Returns true if the current playlist is being expanded into tracks-- 
	 * false if not.
	 * @param contextWrapper - An activity 
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the current playlist is being loaded or expanded--
	 * false if not.
	 * @param contextWrapper - An activity 
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;	
	}
	
	/**
	 * Returns true if the current playlist is being saved or expanded--
	 * false if not.
	 * @param contextWrapper - An activity 
	 * @return boolean
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onHandleIntent() runs only after onCreate() and depends on it for every
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save is not stopped halfway. The expander is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING) {	// safe to cancel the loader
			if (loader != null && (loader.isStarted() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		// Called last, after the running work has been told to stop.
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
		    if ("com.lormelix.mydu.Audio366368.PlaylistManager.action.LOAD".equals(action)) {
		    	
		    	// Load
		    	setStatus(PlaylistStatus.LOADING);
		    	
				String filename = 
				    intent.getStringExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME");
				
				// The one-day default applies only when the extra is absent; newLoadIntent()
				// always sends 0.
				long maxAgeInMS = 
					intent.getLongExtra("com.lormelix.mydu.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
		 		if (filename == null 
		    			|| "".equals(filename)) {
		 			
		 			// Couldn't load the playlist
		 			setStatus(PlaylistStatus.ERROR_LOADING);
		 			broadcastError(filename, null);
		 			return;	// Done. Could not load the playlist.
		 		} 
		 		else 
		 		{
		    			playlist = loadPlaylist(filename, maxAgeInMS);
		    	}
		 			    		
			    // Runs on the worker thread while onStartCommand() can set these on the main
			    // thread, hence the volatile fields. A cancellation is reported even if a playlist
			    // was loaded.
			    if (cancelled
		    			|| (loader != null && loader.isCancelled()) 
		    			|| (expander != null && expander.isCancelled())) 
			    {
			    	// Loading was cancelled.
			    	// Broadcast an error and return from this method.
			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	broadcastError(filename, null);
			    	return;	// Done--  loading was cancelled.
			    }

			    
			    if (playlist != null) {
			    	// Broadcast a message indicating a new playlist has 
			    	// been loaded.
			    	if (playlist != null) {
			    		Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only after a successful, uncancelled load.
						Audio366368_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.lormelix.mydu.PlaylistManager.extra.PLAYLIST_ID", 
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
			    	}
			    } else {
			    	// Broadcast that the playlist couldn't be loaded.
			    	Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.lormelix.mydu.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
			    }
		    	
		    } else if ("com.lormelix.mydu.Audio366368.PlaylistManager.action.EXPAND".equals(action)) {
		    	
		    	// Expand
		    	setStatus(PlaylistStatus.EXPANDING);
		    	
		    	Playlist playlist = null;
		    	String playlistId = null;
		    	
		    	// Expanding works on the in-memory playlist, so a LOAD or setCurrentPlaylist()
		    	// must have run in this process first.
		    	Playlist partialPlaylist = Audio366368_PlaylistManager.currentPlaylist;
		    	if (partialPlaylist != null) {
		    		playlistId = partialPlaylist.id;
		    	} else {
		    		// Can't expand if no playlist has been loaded into memory
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
		    		return;	// Done. Nothing to expand.
		    	}
		    		    	
				// Each id must name a string-array resource. The 0 default names none, and
				// getStringArray() throws Resources.NotFoundException for it.
				int filesId = intent.getIntExtra("com.lormelix.mydu.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.lormelix.mydu.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId 
					= intent.getIntExtra("com.lormelix.mydu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);	
				int trackTypesId 
					= intent.getIntExtra("com.lormelix.mydu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveAsFilename = 
			    			intent.getStringExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME");
				// An empty filename turns off the save even when the flag is set.
				boolean saveAfterExpanding 
					= !"".equals(saveAsFilename)
					&& intent.getBooleanExtra("com.lormelix.mydu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    	
		    	if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, partialPlaylist.id);
		    		return;
		    	} else {
		 		Resources resources = null;    		    	
		    	if (partialPlaylist == null
		    			|| (resources = getResources()) == null) 
		    	{
		    		playlist = null;
		    	} else {
		    		// A new expander replaces the earlier one, so a later cancel reaches this one.
		    		expander = new Playlist.PlaylistExpander(partialPlaylist.id, 
		    				partialPlaylist.name);
		    		if (expander != null) {

				String[] files = resources.getStringArray(filesId); 
				String[] titles = resources.getStringArray(titlesId);
				String[] descriptions = resources.getStringArray(descriptionsId);
				String[] trackTypes = resources.getStringArray(trackTypesId);
				
				// Carry the partial playlist's details over to the expander.
				// Copied before addTracks() so that the built playlist carries these details.
				expander.storageKey = partialPlaylist.storageKey;
				expander.playlistSource = partialPlaylist.playlistSource;
				expander.shuffleMode = partialPlaylist.shuffleMode;
				expander.repeatMode = partialPlaylist.repeatMode;
				
				playlist = expander.addTracks(files, titles, 
						descriptions, trackTypes).build();
		    		} 
		    	}
		    	}
		    		
		    	
				// A cancelled expansion is dropped, and currentPlaylist keeps the partial
				// playlist.
				if (expander != null && expander.isCancelled()) {
			    	// Expanding the playlist was cancelled 
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	
			    	// Broadcast an error, indicating that expanding 
			    	// the playlist was cancelled.
			    	broadcastError(null, playlistId);
			    	return;	// Done-- expanding was cancelled
			    }
				
				if (playlist != null) {
			    	setStatus(PlaylistStatus.EXPANDED);
					
					// Broadcast a message indicating that the playlist
					// has been expanded.
			    	AudioService.onPlaylistExpanded(playlist);
			    	if (playlist != null) {
			    		Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lormelix.mydu.Audio366368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here on, SAVE and the next EXPAND act on the expanded playlist.
						Audio366368_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("com.lormelix.mydu.PlaylistManager.extra.PLAYLIST_ID", 
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
			    	}
			    	
			    	// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
			    	// then SAVED or ERROR_SAVING.
			    	if (saveAfterExpanding) {
			    		// Save the expanded playlist under the requested filename.
			    		savePlaylist(playlist, saveAsFilename);
			    	}
			    } else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	
			    	// Problem creating the expanded playlist,
			    	// so broadcast an error and quit.
			    	broadcastError(null, playlistId);
		    	}
									
		    }  else if ("com.lormelix.mydu.Audio366368.PlaylistManager.action.SAVE".equals(action)) {
		    	
		    	// Save
		    	setStatus(PlaylistStatus.SAVING);
		    	
		    	// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
		    	savePlaylist(Audio366368_PlaylistManager.currentPlaylist, 
		    		intent.getStringExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME"));
		    
		    } else if ("com.lormelix.mydu.Audio366368.PlaylistManager.action.CANCEL".equals(action)) {
		    	
		    	// Cancel is handled in onStartCommand().
		    } 
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
		    if ("com.lormelix.mydu.Audio366368.PlaylistManager.action.CANCEL".equals(action)
		    		) {
				// Only this line sets the flag and nothing clears it, so it holds for the rest of
				// this service instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Calling stopSelf() will result in onDestroy() being
				// called automatically.
				stopSelf();
		    }
		}
		
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent(), where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
