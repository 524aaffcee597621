/*
 * Tests AudioCacheMap's path generation and path replacement under Robolectric. setUp creates the
 * map's base directory so that the tests can create files in it. The map's delete listener records
 * each report as one "uri path success" string. The replacement test idles the main looper between
 * 20 ms sleeps until a report arrives.
 */
package com.lormelix.mydu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Each delete report becomes one string, so a whole run can be checked with a single toString
     * comparison.
     */
    private final List<String> deleted = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            deleted.add(uri + " " + path + " " + success);
        }
    });

    @Before
    public void setUp() {
        NetworkState.init(RuntimeEnvironment.getApplication());
        // The base directory has to exist before createNewFile can make files inside it.
        new File(map.getBasePath()).mkdirs();
    }

    @Test
    public void generatePathAvoidsFilesAndOtherEntries() throws Exception {
        String first = map.generatePath("http://a.invalid/music/song.ogg");
        assertTrue(first.startsWith(map.getBasePath()));
        map.setPath("http://a.invalid/music/song.ogg", first);
        String second = map.generatePath("http://b.invalid/song.ogg");
        assertNotEquals(first, second);
        assertTrue(second.endsWith(".ogg"));
        // The second path is put on disk but never registered in the map, so the third path must
        // avoid both a registered entry and an existing file.
        new File(second).createNewFile();
        String third = map.generatePath("http://c.invalid/song.ogg");
        assertNotEquals(first, third);
        assertNotEquals(second, third);
    }

    @Test
    public void setPathDeletesReplacedFile() throws Exception {
        File old = new File(map.getBasePath(), "old.ogg");
        old.createNewFile();
        map.setPath("uri", old.getPath());
        // This replaces the registered path for the same uri, which should remove the old file.
        map.setPath("uri", map.generatePath("uri"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 500 rounds of 20 ms, about 10 s, for the delete report.
        for (int i = 0; i < 500 && deleted.isEmpty(); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // The assertion expects exactly one report, for the old file, with success true.
        assertEquals("[uri " + old.getPath() + " true]", deleted.toString());
        assertFalse(old.exists());
    }
}
