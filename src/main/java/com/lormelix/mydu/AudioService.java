package com.lormelix.mydu;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlists. For now only the hooks the playlist managers call.
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	/** The playlist a playlist manager handed over last. */
	static volatile Playlist handedPlaylist;

	/** Called by the playlist managers when they have loaded a playlist from its file. */
	static void onPlaylistLoaded(Playlist playlist) {
		handedPlaylist = playlist;
	}

	/** Called by the playlist managers with the playlist they have expanded. */
	static void onPlaylistExpanded(Playlist playlist) {
		handedPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
