package com.lormelix.mydu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lormelix.mydu.stubs.AudioStandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The managers' jobs, each run as the host runs it: the intent handed to the service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix shared by every manager extra key; the test appends names such as FILENAME, STATUS or
	 * PLAYLIST_ID to build both request extras and the keys it reads from broadcasts.
	 */
	private static final String EXTRA = "com.lormelix.mydu.PlaylistManager.extra.";
	/**
	 * Name of the file under the app's files directory that jobs save to and load from; the stale
	 * test rewrites it there directly.
	 */
	private static final String FILE = "list.json";

	/**
	 * Broadcasts seen since the last handle call; the receiver fills it on the main looper, so it
	 * is read only after the looper has been idled.
	 */
	private final List<Intent> received = new ArrayList<>();
	private Application app;

	/** Collects what the managers broadcast. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// An intent whose categories are not all in the filter is not matched, so DEFAULT is added
		// to let intents carrying that category through as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Cross product of 5 managers by 5 outcomes gives 25 actions, so one receiver hears
		// whichever manager a test drives.
		for (String number : new String[] {"293", "303", "368", "369", "371"}) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
					"PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction("com.lormelix.mydu.Audio366" + number + ".PlaylistManager.broadcast." + name);
			}
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@Test
	public void eachManagerExpandsSavesAndLoads() throws Exception {
		AudioStandInServer server = startServer();
		AudioService audio = start(AudioService.class).get();
		try {
			// Runs the same expand, save and load round trip against each manager in turn, sharing
			// one audio service and one server.
			for (String number : new String[] {"293", "303", "368", "369", "371"}) {
				Class<? extends Service> manager = Class.forName("com.lormelix.mydu.Audio366" + number
						+ "_PlaylistManager").asSubclass(Service.class);
				// Hands the manager its template before the service starts, as the screens do; a
				// distinct id per pass keeps each pass's broadcasts and playlist apart.
				call(null, manager, "setCurrentPlaylist", template("id" + number));
				Service service = start(manager).get();
				// a PLAY of the list's second track waits for the list
				audio.onStartCommand(new Intent("com.lormelix.mydu.audio.action.PLAY")
						.putExtra("com.lormelix.mydu.extra.PLAYLIST_ID", "id" + number)
						.putExtra("com.lormelix.mydu.extra.TRACK_INDEX", 1), 0, 1);

				// Expands from four resource arrays and asks for a save afterwards, so one job is
				// expected to yield PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
				Intent expand = job(number, "EXPAND").putExtra(EXTRA + "FILENAME", FILE)
						.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
						.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio366368_track_files)
						.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio366368_track_titles)
						.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio366368_track_descriptions)
						.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio366368_track_types);
				List<Intent> sent = handle(service, expand);
				// The manager number is the assertion message, so a failure names the manager that
				// broke.
				assertEquals(number, 2, sent.size());
				assertTrue(sent.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
				assertEquals("id" + number, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
				assertTrue(sent.get(1).getAction().endsWith("PLAYLIST_SAVED"));
				assertEquals(PlaylistStatus.SAVED, status(manager, number));
				Playlist expanded = (Playlist) call(null, manager, "getCurrentPlaylist");
				// The four rows come from the resource arrays; index 1 is the second row, the one
				// the waiting PLAY asked for.
				assertEquals(4, expanded.size());
				assertEquals("Tone One", expanded.getItem(1).title);
				// assertSame checks that the audio service holds the very object the manager
				// expanded and that its current item is the requested second track, so the pending
				// PLAY was served by this expand.
				assertSame(number, expanded, audio.getPlaylist());
				assertEquals("Tone One", audio.getCurrentItem().title);
				// The expected folder matches the first path segment of the template's storage
				// key, and the shuffle and repeat modes are expected to carry over from the
				// template.
				assertEquals("Audio366368", expanded.folder);
				assertEquals(Playlist.ShuffleMode.SEQUENTIAL, expanded.shuffleMode);
				assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

				// Casting to Object passes one null argument rather than a null varargs array,
				// which would make args.length throw; clearing the list means the LOAD below can
				// only succeed from the saved file.
				call(null, manager, "setCurrentPlaylist", (Object) null);
				sent = handle(service, job(number, "LOAD").putExtra(EXTRA + "FILENAME", FILE));
				assertEquals(number, 1, sent.size());
				assertTrue(sent.get(0).getAction().endsWith("PLAYLIST_LOADED"));
				assertEquals("id" + number, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
				assertEquals(FILE, sent.get(0).getStringExtra(EXTRA + "FILENAME"));
				// After a load the status is FRESH, not SAVED; the file is only seconds old, far
				// under the one-day default the stale test relies on.
				assertEquals(PlaylistStatus.FRESH, status(manager, number));
				Playlist loaded = (Playlist) call(null, manager, "getCurrentPlaylist");
				// The loaded list is rebuilt from the file, so it is compared by tracks rather
				// than by identity.
				assertTrue(expanded.isSameTracks(loaded));
				assertEquals("Audio366368", loaded.folder);
			}
		} finally {
			// Stopping the server frees port 18366 for the next test or for the silent socket.
			server.stop();
		}
	}

	@Test
	public void savedFileOlderThanMaxAgeIsStale() throws Exception {
		// Only manager 371 is used here, with its status read through readStatus.
		Audio366371_PlaylistManager.setCurrentPlaylist(template("saved"));
		Service service = start(Audio366371_PlaylistManager.class).get();
		List<Intent> sent = handle(service, job("371", "SAVE").putExtra(EXTRA + "FILENAME", FILE));
		assertTrue(sent.get(0).getAction().endsWith("PLAYLIST_SAVED"));
		assertEquals(PlaylistStatus.SAVED, Audio366371_PlaylistManager.readStatus(app));

		// saved 25 hours ago: over the one-day default
		File file = new File(app.getFilesDir(), FILE);
		// Rewrites the saved time to 25 hours ago: 25 * 3600 * 1000 = 90,000,000 ms before now,
		// one hour past 24 hours; the L suffix makes the product a long before it is subtracted
		// from the millisecond clock.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("saved", System.currentTimeMillis() - 25 * 3600 * 1000L);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		// A plain LOAD applies the default age check, so the 25-hour-old file is refused with
		// STALE, and that status is also what readStatus returns afterwards.
		sent = handle(service, job("371", "LOAD").putExtra(EXTRA + "FILENAME", FILE));
		assertTrue(sent.get(0).getAction().endsWith("PLAYLIST_NOT_LOADED"));
		assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, Audio366371_PlaylistManager.readStatus(app));

		// the load intent the player gets turns the age check off
		sent = handle(service, Audio366371_PlaylistManager.createLoadIntent(app, FILE));
		assertTrue(sent.get(0).getAction().endsWith("PLAYLIST_LOADED"));
		// The id shows that the file written from the template named saved is the one that was
		// loaded.
		assertEquals("saved", Audio366371_PlaylistManager.getCurrentPlaylist().id);
	}

	@Test
	public void missingFileAndEmptyNamesAreReported() throws Exception {
		// Nothing has been saved in this test yet, so the first LOAD is expected to report
		// NOT_FOUND.
		Service service = start(Audio366371_PlaylistManager.class).get();
		List<Intent> sent = handle(service, job("371", "LOAD").putExtra(EXTRA + "FILENAME", FILE));
		assertTrue(sent.get(0).getAction().endsWith("PLAYLIST_NOT_LOADED"));
		assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio366371_PlaylistManager.readStatus(app));

		// a file that is not a playlist is a load error, not a missing file
		try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			// Valid JSON with an empty tracks array, which the test expects to be refused as a
			// playlist with ERROR_LOADING.
			out.write("{\"tracks\": []}".getBytes(StandardCharsets.UTF_8));
		}
		sent = handle(service, job("371", "LOAD").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		// assertTrue also proves the file existed; removing it lets the SAVE check at the end test
		// for absence.
		assertTrue(app.deleteFile(FILE));

		// An empty file name is reported with the ERROR action rather than PLAYLIST_NOT_LOADED,
		// yet carries the same ERROR_LOADING status.
		sent = handle(service, job("371", "LOAD").putExtra(EXTRA + "FILENAME", ""));
		assertTrue(sent.get(0).getAction().endsWith("ERROR"));
		assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio366371_PlaylistManager.readStatus(app));

		// With no current playlist a SAVE has nothing to write: it reports ERROR_SAVING and no
		// file is created.
		Audio366371_PlaylistManager.setCurrentPlaylist(null);
		sent = handle(service, job("371", "SAVE").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals("ERROR_SAVING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		assertFalse(new File(app.getFilesDir(), FILE).exists());
	}

	@Test
	public void cancelIntentStopsAnExpandInProgress() throws Exception {
		ServiceController<Audio366371_PlaylistManager> controller = start(Audio366371_PlaylistManager.class);
		Audio366371_PlaylistManager service = controller.get();
		// Here the cancel is a second intent, delivered through onStartCommand, while
		// onHandleIntent runs on the worker thread.
		expandAgainstSilentServer("371", service, () -> service.onStartCommand(job("371", "CANCEL"), 0, 2));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio366371_PlaylistManager.readStatus(app));
	}

	@Test
	public void destroyingPm303StopsItsExpand() throws Exception {
		ServiceController<Audio366303_PlaylistManager> controller = start(Audio366303_PlaylistManager.class);
		// For manager 303 the cancel is destroying the service through its controller.
		expandAgainstSilentServer("303", controller.get(), controller::destroy);
		// Manager 303 exposes its status as getStatus rather than readStatus.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio366303_PlaylistManager.getStatus(app));
	}

	/**
	 * Runs an EXPAND on its own thread against a server that accepts the list's connection and
	 * never answers, cancels it once it is fetching, and checks that it ends at once, cancelled.
	 */
	private void expandAgainstSilentServer(String number, Service service, Runnable cancel) throws Exception {
		// The class is taken from the running service so that the static helpers reached by call
		// belong to the same manager.
		Class<?> manager = service.getClass();
		call(null, manager, "setCurrentPlaylist", template("cancelled"));
		// No file name or save flag is given; the job only has to reach the fetch of the list's
		// track.
		Intent expand = job(number, "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio366368_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio366368_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio366368_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio366368_track_types);
		// Binds the port the tracks name, on loopback with backlog 1, so the fetch connects here
		// and never gets a reply.
		try (ServerSocket silent = bind()) {
			// onHandleIntent blocks on the fetch, so it runs on its own thread while the test
			// thread cancels; checked exceptions are wrapped because a Runnable cannot throw them.
			Thread worker = new Thread(() -> {
				try {
					call(service, manager, "onHandleIntent", expand);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			worker.start();
			try (Socket connection = silent.accept()) {
				connection.getInputStream().read(); // the request: the fetch now waits for the answer
				cancel.run();
				// Waits at most 5 seconds; a worker still alive after that means the cancel did
				// not free the blocked fetch.
				worker.join(5000);
				assertFalse("the expand is still waiting for the server", worker.isAlive());
			}
		}
		// Broadcasts from the worker are delivered only when the main looper is idled here, after
		// the join.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one broadcast, an ERROR carrying the template's id, and the template is still
		// the current playlist afterwards.
		assertEquals(1, received.size());
		assertTrue(received.get(0).getAction().endsWith("ERROR"));
		assertEquals("cancelled", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("cancelled", ((Playlist) call(null, manager, "getCurrentPlaylist")).id);
	}

	/** The template the screens hand to the manager before an EXPAND. */
	private static Playlist template(String id) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Radio");
		// The storage key and repeat mode set here are what the expand test later expects to see
		// as the folder and the repeat mode.
		expander.storageKey = "Audio366368/playlist";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return expander.build();
	}

	private static Intent job(String number, String action) {
		// For example, number 371 and EXPAND give
		// com.lormelix.mydu.Audio366371.PlaylistManager.action.EXPAND.
		return new Intent("com.lormelix.mydu.Audio366" + number + ".PlaylistManager.action." + action);
	}

	private <T extends Service> ServiceController<T> start(Class<T> manager) {
		// Only create() is run; jobs are then fed straight to onHandleIntent instead of through
		// onStartCommand.
		return Robolectric.buildService(manager).create();
	}

	private List<Intent> handle(Service service, Intent intent) throws Exception {
		// Clearing first limits the result to this job's broadcasts, and returning a copy keeps it
		// unchanged when later jobs clear the list.
		received.clear();
		call(service, service.getClass(), "onHandleIntent", intent);
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(received);
	}

	private PlaylistStatus status(Class<?> manager, String number) throws Exception {
		// Managers 303 and 369 name their static status reader getStatus, the others readStatus;
		// both take the context.
		String reader = number.equals("303") || number.equals("369") ? "getStatus" : "readStatus";
		return (PlaylistStatus) call(null, manager, reader, app);
	}

	private static Object call(Object target, Class<?> type, String name, Object... args) throws Exception {
		// Picks the first declared method with this name and argument count, ignoring parameter
		// types, and opens it to private access; a null target calls a static method. Inherited
		// methods are not searched.
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The tracks name port 18366; another test run on this machine may hold it for a while. */
	private static AudioStandInServer startServer() throws Exception {
		// Retries once a second while the port is taken: tries 0 to 60 make 61 attempts, about a
		// minute, before the BindException is rethrown.
		for (int tries = 0; ; tries++) {
			try {
				return new AudioStandInServer(18366).start();
			} catch (BindException e) {
				if (tries == 60) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}

	private static ServerSocket bind() throws Exception {
		// Same one-minute retry loop as startServer, for a bare loopback socket with a backlog of
		// 1.
		for (int tries = 0; ; tries++) {
			try {
				return new ServerSocket(18366, 1, InetAddress.getLoopbackAddress());
			} catch (BindException e) {
				if (tries == 60) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}
}
