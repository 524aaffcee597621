package com.lormelix.mydu;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A list of tracks with a current track and a play order. The rows keep their positions; shuffle()
 * only changes the order that advance() and playPrevious() follow in SHUFFLE mode.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	public enum AdvanceReason {
		/** The user asked for the next track: the list wraps around at its end. */
		MANUAL,
		/** The track played to its end: the repeat mode decides what comes next. */
		COMPLETED
	}

	private static final Random RANDOM = new Random();

	public String id;
	public String name;
	/** The asset folder of the FILE tracks: the part of storageKey before its '/'. */
	public String folder;
	public String storageKey;
	public PlaylistSource playlistSource;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The play order in SHUFFLE mode: positions in items. */
	private final int[] order;
	private int currentIndex = -1;

	Playlist(String id, String name, String storageKey, PlaylistSource playlistSource,
			ShuffleMode shuffleMode, RepeatMode repeatMode, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.storageKey = storageKey;
		int slash = storageKey == null ? -1 : storageKey.indexOf('/');
		this.folder = slash < 0 ? storageKey : storageKey.substring(0, slash);
		this.playlistSource = playlistSource;
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		this.items = new ArrayList<AudioItem>(items);
		order = new int[this.items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		}
		// publishes the new playlist to the thread that calls syncState next
		syncState();
	}

	/** True when one of the tracks named by the resource arrays is a list to expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (PlaylistExpander.typeOf(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Playlists are built on the managers' worker threads and used on the main thread. Both sides
	 * pass through this lock, so a playlist built before the call is seen whole after it.
	 */
	public static synchronized void syncState() {
	}

	/** Same id: the same playlist, whatever its tracks. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/** The same tracks in the same play order. */
	public boolean isSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int position = 0; position < size(); position++) {
			if (!AudioItem.tracksMatch(items.get(indexAt(position)),
					other.items.get(other.indexAt(position)))) {
				return false;
			}
		}
		return true;
	}

	public int size() {
		return items.size();
	}

	/** The item at the index, or null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The index of the current track, -1 if there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An invalid index leaves no current track. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** A valid index of a track the player can play (not a list still to expand). */
	public boolean isPlayableIndex(int index) {
		return isValidIndex(index) && items.get(index).type != AudioItem.TrackType.PLAYLIST;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** The source of the item at the index, or null. */
	public String urlAt(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.source;
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (url != null && url.equals(items.get(i).source)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the previous track in the play order, from the first to the last.
	 * @return false when the playlist is empty
	 */
	public boolean playPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		int position = positionOf(currentIndex);
		currentIndex = indexAt(position > 0 ? position - 1 : items.size() - 1);
		return true;
	}

	/**
	 * Moves to the next track in the play order. A COMPLETED track is played again in ONE_TRACK
	 * mode, and past the last track only ALL_TRACKS (or a MANUAL advance) starts over.
	 * @return false when there is no track to play next; the current index then stays
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		int position = positionOf(currentIndex);
		if (position + 1 < items.size()) {
			currentIndex = indexAt(position + 1);
		} else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = indexAt(0);
		} else {
			return false;
		}
		return true;
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		for (int i = order.length - 1; i > 0; i--) {
			int j = RANDOM.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		for (int position = 1; position < order.length; position++) {
			if (order[position] == currentIndex) {
				order[position] = order[0];
				order[0] = currentIndex;
			}
		}
	}

	/** The item index at a position of the play order. */
	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/** The position of an item index in the play order, -1 for none. */
	private int positionOf(int index) {
		for (int position = 0; position < items.size(); position++) {
			if (indexAt(position) == index) {
				return position;
			}
		}
		return -1;
	}

	/**
	 * Builds a playlist from the track arrays of a screen, replacing each PLAYLIST track by the
	 * entries of the M3U or PLS list it names, fetched over HTTP. cancel() stops it from another
	 * thread.
	 */
	public static class PlaylistExpander {

		private enum State {
			NEW, STARTED, RUNNING, DONE, FAILED, CANCELLED
		}

		private static final int TIMEOUT_MS = 15000;

		public String storageKey;
		public PlaylistSource playlistSource = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String playlistId;

		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.NEW;
		/** The list being fetched, so that cancel() can cut it off. */
		private volatile HttpURLConnection connection;

		/** A playlist named after the context's class, which is also its id until set. */
		public PlaylistExpander(Context context) {
			this(context.getClass().getName(), context.getClass().getSimpleName());
		}

		public PlaylistExpander(String id, String name) {
			this.playlistId = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int files, int titles,
				int descriptions, int types) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(types));
		}

		/**
		 * Adds a track for each file; a missing title, description or type counts as empty (an
		 * empty type is a file). A list that cannot be fetched makes build() return null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			moveTo(State.STARTED);
			for (int i = 0; i < files.length && state == State.STARTED; i++) {
				String title = valueAt(titles, i);
				String description = valueAt(descriptions, i);
				AudioItem.TrackType type = typeOf(valueAt(types, i));
				if (type == AudioItem.TrackType.PLAYLIST) {
					try {
						addEntries(files[i], title, description);
					} catch (IOException | RuntimeException e) {
						// a connection cut off by cancel() may throw anything
						if (!isCancelled()) {
							e.printStackTrace();
						}
						moveTo(State.FAILED);
					}
				} else {
					items.add(new AudioItem(title, description, files[i], type));
				}
			}
			moveTo(State.DONE);
			return this;
		}

		/** The playlist, or null when expanding failed or was cancelled. */
		public Playlist build() {
			if (state == State.FAILED || state == State.CANCELLED) {
				return null;
			}
			return new Playlist(playlistId, name, storageKey, playlistSource, shuffleMode,
					repeatMode, items);
		}

		public synchronized void cancel() {
			state = State.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Adding tracks. */
		public boolean isStarted() {
			return state == State.STARTED;
		}

		/** Fetching a list. */
		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/** Neither a cancel nor a failure is undone. */
		private synchronized void moveTo(State next) {
			if (state != State.CANCELLED && state != State.FAILED) {
				state = next;
			}
		}

		/** The track type named in a *_track_types array; an empty name is a file. */
		static AudioItem.TrackType typeOf(String name) {
			return name == null || name.length() == 0 ? AudioItem.TrackType.FILE
					: AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
		}

		private static String valueAt(String[] values, int i) {
			return values != null && i < values.length ? values[i] : "";
		}

		/** Fetches the list and adds its entries; they take the list's title when they have none. */
		private void addEntries(String url, String title, String description) throws IOException {
			moveTo(State.RUNNING);
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			connection = c;
			try {
				if (isCancelled()) {
					return;
				}
				c.setConnectTimeout(TIMEOUT_MS);
				c.setReadTimeout(TIMEOUT_MS);
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(),
						"UTF-8"));
				List<String> lines = new ArrayList<String>();
				for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
					line = line.trim();
					if (line.length() > 0) {
						lines.add(line);
					}
				}
				URL base = c.getURL();
				if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
					// PLS: FileN=url and TitleN=title, in the order of N
					TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
					for (String line : lines) {
						String key = line.toLowerCase(Locale.US);
						int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
						int equals = line.indexOf('=');
						if (field >= 0 && equals > 0) {
							try {
								Integer n = Integer.valueOf(line.substring(field == 0 ? 4 : 5, equals).trim());
								if (!entries.containsKey(n)) {
									entries.put(n, new String[2]);
								}
								entries.get(n)[field] = line.substring(equals + 1).trim();
							} catch (NumberFormatException e) {
								// not an entry line
							}
						}
					}
					for (String[] entry : entries.values()) {
						if (entry[0] != null) {
							addEntry(new URL(base, entry[0]).toString(), entry[1], title, description);
						}
					}
				} else {
					// M3U: each line not starting with '#' names an entry, "#EXTINF:secs,title" titles it
					String entryTitle = null;
					for (String line : lines) {
						if (line.startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
						} else if (!line.startsWith("#")) {
							addEntry(new URL(base, line).toString(), entryTitle, title, description);
							entryTitle = null;
						}
					}
				}
			} finally {
				connection = null;
				c.disconnect();
			}
			if (isCancelled()) {
				throw new IOException("Cancelled: " + url);
			}
			moveTo(State.STARTED);
		}

		private void addEntry(String url, String entryTitle, String title, String description) {
			items.add(new AudioItem(entryTitle == null || entryTitle.length() == 0 ? title : entryTitle,
					description, url, AudioItem.TrackType.URL));
		}
	}

	/**
	 * Reads and writes a playlist file: JSON in the app's files dir, with the time it was saved.
	 * Setting state to CANCELLED from another thread stops a read.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		/** A loader that writes the playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its save time; toPlaylist then makes the playlist.
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read or is not a playlist file
		 */
		public void read(Context context, String filename) throws IOException {
			moveTo(LoaderState.STARTED);
			if (isCancelled()) {
				return;
			}
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					moveTo(LoaderState.RUNNING);
					byte[] buffer = new byte[8192];
					for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("saved");
				moveTo(LoaderState.DONE);
			} catch (JSONException e) {
				moveTo(LoaderState.FAILED);
				throw new IOException("Not a playlist file: " + filename, e);
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist of the file read, or null before a read. */
		public Playlist toPlaylist(Context context) throws IOException {
			if (json == null) {
				return null;
			}
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(string(track, "title"), string(track, "description"),
							string(track, "source"), value(track, "type", AudioItem.TrackType.class));
					item.artist = string(track, "artist");
					item.album = string(track, "album");
					item.year = string(track, "year");
					items.add(item);
				}
				return new Playlist(string(json, "id"), string(json, "name"), string(json, "storageKey"),
						value(json, "playlistSource", PlaylistSource.class),
						value(json, "shuffleMode", ShuffleMode.class),
						value(json, "repeatMode", RepeatMode.class), items);
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a playlist file", e);
			}
		}

		/** Writes the playlist with the time now as its save time. A save is never cut off. */
		public void write(Context context, String filename) throws IOException {
			state = LoaderState.STARTED;
			try {
				long now = System.currentTimeMillis();
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist)
							.put("album", item.album).put("year", item.year)
							.put("description", item.description).put("source", item.source)
							.put("type", name(item.type)));
				}
				byte[] data = new JSONObject().put("saved", now).put("id", playlist.id)
						.put("name", playlist.name).put("storageKey", playlist.storageKey)
						.put("playlistSource", name(playlist.playlistSource))
						.put("shuffleMode", name(playlist.shuffleMode))
						.put("repeatMode", name(playlist.repeatMode)).put("tracks", tracks)
						.toString().getBytes("UTF-8");
				state = LoaderState.RUNNING;
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Cannot write " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		/** Opening the file. */
		public boolean isStarted() {
			return state == LoaderState.STARTED;
		}

		/** Reading or writing the file. */
		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		/** A cancel is not undone. */
		private synchronized void moveTo(LoaderState next) {
			if (state != LoaderState.CANCELLED) {
				state = next;
			}
		}

		private static String name(Enum<?> value) {
			return value == null ? null : value.name();
		}

		private static String string(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}

		private static <E extends Enum<E>> E value(JSONObject json, String key, Class<E> type) {
			return json.isNull(key) ? null : Enum.valueOf(type, json.optString(key));
		}
	}
}
