/*
 * Starts the app under AppHost, finds every activity the manifest lists for the launcher, opens
 * each one, prints its title, visible rows, track title, times and play state, and saves a PNG of
 * its window. AppHost.start and stop bracket each test. The AppHost shadows, a 360 by 640 dp
 * screen and native graphics give the views real sizes and real pixels to draw.
 */
package com.lormelix.mydu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the app in its host and opens each launcher screen of the manifest, prints what
 * it shows and writes a screenshot to target/screens/. Run it with
 * {@code mvn test -Dtest=StartScreens}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.HostContext.class, AppHost.HostActivity.class}, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {

    @Before
    public void setUp() throws IOException {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void start() throws Exception {
        // setPackage limits the query to this app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            // The resolved class name is loaded and checked to be an Activity before it is
            // launched.
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = AppHost.launch(screen).get();
            System.out.println(describe(activity));
            System.out.println("screenshot: " + screenshot(activity));
            // Each screen is finished before the next one is launched.
            activity.finish();
        }
    }

    /** What the screen shows: title, rows, track title, times, play or pause. */
    static String describe(Activity activity) {
        // Expects an AppCompatActivity with an action bar and the views recycler, track_title,
        // time_current, time_total and play; if any is missing, describe throws instead of
        // printing.
        StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + ": \""
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle() + "\"\n");
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Only rows currently laid out as children of the list are printed, numbered from 1.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            text.append("  row ").append(i + 1).append(": ").append(textOf(row, R.id.title))
                    .append(" - ").append(textOf(row, R.id.description)).append('\n');
        }
        text.append("  track title: ").append(textOf(activity.getWindow().getDecorView(), R.id.track_title))
                .append("\n  time: ").append(textOf(activity.getWindow().getDecorView(), R.id.time_current))
                .append(" / ").append(textOf(activity.getWindow().getDecorView(), R.id.time_total))
                .append("\n  shows: ")
                .append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause");
        return text.toString();
    }

    private static CharSequence textOf(View parent, int id) {
        // The id must name a TextView inside parent, or the cast or the null lookup throws.
        return ((TextView) parent.findViewById(id)).getText();
    }

    /** Draws the screen's window into a PNG under target/screens/ and returns the file. */
    static File screenshot(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file lands under the working directory, one per class name,
        // overwritten on each run.
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
