/*
 * Checks Playlist on its own. One test covers the expander, which should replace a PLS entry with
 * the tracks that list names and return null when a list can't be fetched. The others cover how
 * advance, playPrevious and shuffle move the current index under each repeat and shuffle mode. The
 * tracks helper builds plain lists of numbered URLs with no titles, descriptions or types.
 */
package com.lormelix.mydu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lormelix.mydu.AudioItem.TrackType;
import com.lormelix.mydu.Playlist.AdvanceReason;
import com.lormelix.mydu.Playlist.RepeatMode;
import com.lormelix.mydu.Playlist.ShuffleMode;
import com.lormelix.mydu.stubs.AudioStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The rules the managers' and the player's jobs rest on: expanding, and moving through a list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	@Test
	public void expanderReplacesAPlsListByItsEntriesAndFailsOnAMissingList() throws Exception {
		// Port 0 lets the server pick a free port; url builds addresses against it.
		AudioStandInServer server = new AudioStandInServer(0).start();
		try {
			// One row of type playlist pointing at /list.pls; each expanded entry is expected to
			// take its title and URL from the list and the row's description.
			Playlist playlist = new Playlist.PlaylistExpander("id", "name").addTracks(
					new String[] {server.url("/list.pls")}, new String[] {"PLS"},
					new String[] {"from pls"}, new String[] {"playlist"}).build();
			assertEquals(2, playlist.size());
			String[] titles = {"Tone One", "Tone Two"};
			String[] paths = {"/tone.ogg", "/tone2.ogg"};
			for (int i = 0; i < 2; i++) {
				AudioItem entry = playlist.getItem(i);
				assertEquals(titles[i], entry.title);
				assertEquals(server.url(paths[i]), entry.source);
				assertEquals(TrackType.URL, entry.type);
				assertEquals("from pls", entry.description);
			}

			// a list that cannot be fetched fails the whole expansion
			assertNull(new Playlist.PlaylistExpander("id", "name").addTracks(
					new String[] {server.url("/missing.m3u")}, null, null, new String[] {"playlist"}).build());
		} finally {
			server.stop();
		}
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		// On a fresh list a manual advance lands on index 0, and previous from 0 wraps to 2, the
		// last of three tracks.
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

		// An empty list can move neither forwards nor backwards.
		assertFalse(tracks(0).advance(AdvanceReason.MANUAL));
		assertFalse(tracks(0).playPrevious());
	}

	@Test
	public void shuffledListPlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = tracks(20);
		Playlist unshuffled = tracks(20);
		// Index 7 of 20 is set before shuffling and is expected to stay current afterwards.
		playlist.setCurrentIndex(7);
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertEquals(7, playlist.getCurrentIndex());
		// The order differs from an unshuffled copy while the list still counts as the same
		// playlist; an unchanged order among 20! orders is very unlikely.
		assertFalse(playlist.isSameTracks(unshuffled));
		assertTrue(playlist.isSamePlaylist(unshuffled));

		Set<Integer> played = new HashSet<>();
		played.add(7);
		// Nineteen completed advances after track 7 must visit each of the other 19 tracks once,
		// so the set reaches 20.
		for (int i = 1; i < 20; i++) {
			assertTrue(playlist.advance(AdvanceReason.COMPLETED));
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(20, played.size());
		int last = playlist.getCurrentIndex();
		// Without repeat, the 20th completion stops; previous and then a manual advance return to
		// the same last track.
		assertFalse(playlist.advance(AdvanceReason.COMPLETED));
		assertTrue(playlist.playPrevious());
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(last, playlist.getCurrentIndex());

		// back to sequential order: the rows' order
		playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
		assertTrue(playlist.isSameTracks(unshuffled));
	}

	private static Playlist tracks(int count) {
		String[] files = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "http://h/" + i;
		}
		return new Playlist.PlaylistExpander("id", "name").addTracks(files, null, null, null).build();
	}
}
