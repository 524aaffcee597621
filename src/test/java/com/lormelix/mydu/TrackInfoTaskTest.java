package com.lormelix.mydu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.lormelix.mydu.stubs.AudioStandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private AudioStandInServer server;
    /** What the listeners heard, in order: DataResult, "failure:source:code" or TrackInfo/"null". */
    private final List<Object> heard = new ArrayList<>();

    /**
     * Failures are recorded as failure:source:code so one string comparison checks both the source
     * and the code.
     */
    private final MetadataTask.ResultListener resultListener = new MetadataTask.ResultListener() {
        @Override
        public void onResult(DataResult result) {
            heard.add(result);
        }

        @Override
        public void onFailure(String source, int code) {
            heard.add("failure:" + source + ":" + code);
        }
    };

    /**
     * A null info is stored as the string null so it still shows up as an entry in heard.
     */
    private final TrackInfoListener infoListener = trackInfo -> heard.add(trackInfo == null ? "null" : trackInfo);

    @Before
    public void setUp() throws Exception {
        server = new AudioStandInServer(0).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the task to its end and delivers what it posts to the main thread. */
    @SafeVarargs
    private static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        // execute runs the work off the test thread; get blocks until it ends, or throws
        // TimeoutException after 30 seconds.
        task.execute(params);
        task.get(30, TimeUnit.SECONDS);
        // Results are posted to the main looper, so they reach the listeners only when it is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DataSource assetSource(AssetFileDescriptor asset) {
        // Builds the key from the asset's descriptor, offset and length, matching the data source
        // the asset task is expected to set, so the scripted exception applies to its call.
        return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }

    @Test
    public void metadataTaskFailsThenReportsTheEmptyResult() throws Exception {
        // A server whose /7.html is a plain page, not a stats page.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The test expects the task to read /7.html on the source's host; this page holds no
        // stats, and the expected failure code is -3.
        plain.createContext("/7.html", exchange -> {
            byte[] page = "<html><body><p>Welcome</p></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        plain.start();
        String plainSource = "http://127.0.0.1:" + plain.getAddress().getPort() + "/live";
        try {
            run(new MetadataTask(resultListener), plainSource);
        }
        finally {
            plain.stop(0);
        }
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a loopback port with nothing
        // listening, so the connection is refused; the expected failure code is -1.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/live";
        run(new MetadataTask(resultListener), unreachable);

        // Each task reports its failure and then the empty result, giving four entries in this
        // order.
        assertEquals(4, heard.size());
        assertEquals("failure:" + plainSource + ":-3", heard.get(0));
        // assertSame: both failures are expected to deliver the same shared empty instance.
        assertSame(DataResult.empty(), heard.get(1));
        assertEquals("failure:" + unreachable + ":-1", heard.get(2));
        assertSame(DataResult.empty(), heard.get(3));
    }

    @Test
    public void statsPageFieldsMissingAtTheEndReadAsZero() {
        // Only three comma-separated values are present: the first three fields take 3, 1 and 7,
        // and the missing later fields default to 0 and an empty stream name.
        DataResult result = DataResult.parse("<HTML><BODY>3,1,7</BODY></HTML>");
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(7, result.peakListeners);
        assertEquals(0, result.maxListeners);
        assertEquals(0, result.uniqueListeners);
        assertEquals(0, result.bitrate);
        assertEquals("", result.getStreamName());
        // An empty first field, or text without the HTML body tags, makes parse return null; the
        // lower-case tags are still accepted.
        assertNull(DataResult.parse("<html><body>,1,7</body></html>"));
        assertNull(DataResult.parse("3,1,7"));
    }

    @Test
    public void remoteTaskReadsTheTags() throws Exception {
        String url = server.url("/tone.ogg");
        // The scripted metadata is keyed on the URL with empty headers, which must match the data
        // source the task sets for the lookup to find it.
        DataSource remoteSource = DataSource.toDataSource(url, Collections.<String, String>emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(remoteSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist B");
        ShadowMediaMetadataRetriever.addMetadata(remoteSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2002");

        run(new RemoteMetadataTask(infoListener), url);

        assertEquals(1, heard.size());
        TrackInfo fromRemote = (TrackInfo) heard.get(0);
        assertEquals("Artist B", fromRemote.artist);
        // No album was scripted, so it stays null.
        assertNull(fromRemote.album);
        assertEquals("2002", fromRemote.year);
    }

    @Test
    public void assetAndRemoteTasksReportNullForAnUnreadableSource() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio366371/tone_b.ogg");
        // Scripted exceptions make setting either data source throw; each task is expected to
        // report null instead of passing the exception on.
        ShadowMediaMetadataRetriever.addException(assetSource(asset), new IllegalArgumentException());
        String url = server.url("/missing.ogg");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, Collections.<String, String>emptyMap()),
                new IllegalArgumentException());

        run(new AssetInfoTask(infoListener), asset);
        run(new RemoteMetadataTask(infoListener), url);

        assertEquals(2, heard.size());
        assertEquals("null", heard.get(0));
        assertEquals("null", heard.get(1));
    }
}
