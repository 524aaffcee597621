package com.lormelix.mydu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.lormelix.mydu.AudioItem.TrackType;
import com.lormelix.mydu.Playlist.AdvanceReason;
import com.lormelix.mydu.Playlist.RepeatMode;
import com.lormelix.mydu.Playlist.ShuffleMode;
import com.lormelix.mydu.stubs.AudioStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** The rules the managers' jobs rest on: expanding, the playlist file, and moving through a list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void expanderKeepsTrackTypesAndReplacesListsByTheirEntries() throws Exception {
		AudioStandInServer server = new AudioStandInServer(0).start();
		try {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
			expander.storageKey = "Folder/key";
			Playlist playlist = expander.addTracks(
					new String[] {"a.ogg", server.url("/tone.ogg"), server.url("/live"),
							server.url("/list.m3u"), server.url("/list.pls")},
					new String[] {"A", "Remote", "Live", "M3U", "PLS"},
					new String[] {"", "", "", "from m3u", "from pls"},
					new String[] {"file", "url", "live", "playlist", "playlist"}).build();
			assertEquals(7, playlist.size());
			assertEquals("Folder", playlist.folder);
			assertTrue(playlist.getItem(0).isAsset());
			assertTrue(playlist.getItem(1).isRemote() && !playlist.getItem(1).type.isLive());
			assertTrue(playlist.getItem(2).type.isLive());
			String[] titles = {"Tone One", "Tone Two", "Tone One", "Tone Two"};
			String[] paths = {"/tone.ogg", "/tone2.ogg", "/tone.ogg", "/tone2.ogg"};
			for (int i = 0; i < 4; i++) {
				AudioItem entry = playlist.getItem(3 + i);
				assertEquals(titles[i], entry.title);
				assertEquals(server.url(paths[i]), entry.source);
				assertEquals(TrackType.URL, entry.type);
				assertEquals(i < 2 ? "from m3u" : "from pls", entry.description);
			}

			// a list that cannot be fetched fails the whole expansion
			assertNull(new Playlist.PlaylistExpander("id", "name").addTracks(
					new String[] {server.url("/missing.m3u")}, null, null, new String[] {"playlist"}).build());
		} finally {
			server.stop();
		}
		assertTrue(Playlist.isExpandable(context, R.array.Audio366368_track_types, R.array.Audio366368_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio366371_track_types, R.array.Audio366371_track_files));
	}

	@Test
	public void cancelStopsAFetchInProgress() throws Exception {
		AudioStandInServer server = new AudioStandInServer(0).start();
		try {
			// the live stream never ends, so the expander is still reading it when cancelled
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
			Thread worker = new Thread(() -> expander.addTracks(new String[] {server.url("/live")},
					null, null, new String[] {"playlist"}));
			worker.start();
			while (!expander.isRunning()) {
				Thread.sleep(10);
			}
			Thread.sleep(300);
			expander.cancel();
			worker.join(5000);
			assertFalse(worker.isAlive());
			assertTrue(expander.isCancelled());
			assertNull(expander.build());
		} finally {
			server.stop();
		}
	}

	@Test
	public void loaderWritesAndReadsThePlaylistWithItsSaveTime() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Name");
		expander.storageKey = "Folder/key";
		expander.shuffleMode = ShuffleMode.SHUFFLE;
		expander.repeatMode = RepeatMode.ONE_TRACK;
		Playlist playlist = expander.addTracks(new String[] {"a.ogg", "http://h/b", "http://h/c"},
				new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"},
				new String[] {"file", "url", "live"}).build();
		playlist.getItem(1).artist = "Artist";

		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).write(context, "p.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.read(context, "p.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist read = loader.toPlaylist(context);
		assertTrue(read.isSamePlaylist(playlist));
		assertEquals("Name", read.name);
		assertEquals("Folder", read.folder);
		assertEquals(ShuffleMode.SHUFFLE, read.shuffleMode);
		assertEquals(RepeatMode.ONE_TRACK, read.repeatMode);
		for (int i = 0; i < 3; i++) {
			assertTrue(read.getItem(i).isSameTrack(playlist.getItem(i)));
			assertEquals(playlist.getItem(i).description, read.getItem(i).description);
		}
		assertEquals("Artist", read.getItem(1).artist);
		assertNull(read.getItem(0).artist);

		try {
			new Playlist.PlaylistLoader().read(context, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
			// NOT_FOUND
		}
		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("{\"tracks\": []}".getBytes("UTF-8"));
		}
		try {
			new Playlist.PlaylistLoader().read(context, "bad.json");
			fail();
		} catch (IOException expected) {
			// ERROR_LOADING, not NOT_FOUND
			assertFalse(expected instanceof FileNotFoundException);
		}
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist playlist = tracks(3);
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.playPrevious());
		assertEquals(2, playlist.getCurrentIndex());

		// past the end: a manual advance starts over, a finished track stops unless repeating all
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		assertFalse(playlist.advance(AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());

		// one track repeats when it finishes, not when the user moves on
		playlist.repeatMode = RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		assertFalse(tracks(0).advance(AdvanceReason.MANUAL));
		assertFalse(tracks(0).playPrevious());
	}

	@Test
	public void shuffledListPlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = tracks(20);
		Playlist unshuffled = tracks(20);
		playlist.setCurrentIndex(7);
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertEquals(7, playlist.getCurrentIndex());
		assertFalse(playlist.isSameTracks(unshuffled));
		assertTrue(playlist.isSamePlaylist(unshuffled));

		Set<Integer> played = new HashSet<>();
		played.add(7);
		for (int i = 1; i < 20; i++) {
			assertTrue(playlist.advance(AdvanceReason.COMPLETED));
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(20, played.size());
		int last = playlist.getCurrentIndex();
		assertFalse(playlist.advance(AdvanceReason.COMPLETED));
		assertTrue(playlist.playPrevious());
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(last, playlist.getCurrentIndex());

		// back to sequential order: the rows' order
		playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
		assertTrue(playlist.isSameTracks(unshuffled));
		assertFalse(playlist.isSamePlaylist(new Playlist.PlaylistExpander("other", "name").build()));
		assertFalse(playlist.isSamePlaylist(null));
	}

	private static Playlist tracks(int count) {
		String[] files = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "http://h/" + i;
		}
		return new Playlist.PlaylistExpander("id", "name").addTracks(files, null, null, null).build();
	}
}
