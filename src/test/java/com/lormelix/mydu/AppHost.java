package com.lormelix.mydu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.lormelix.mydu.stubs.AudioStandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out, for the tests and the start (StartScreens). It runs
 * the stand-in audio server on the port the tracks name, delivers started service intents to the
 * real services on the main thread (an IntentService then works on its own thread), binds them,
 * and gives the media shadows what a device reads from the tracks: duration and tags of the Ogg
 * files (a live stream has no duration), and prepares a managed dialog on every show. Test classes
 * take it with {@code @Config(shadows = {AppHost.HostContext.class, AppHost.HostActivity.class})}
 * and call start() and stop().
 */
public final class AppHost {

    static final int PORT = 18366;

    private static AudioStandInServer server;
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    /** Starts the stand-in server and gives the media shadows the tracks' info. */
    static AudioStandInServer start() throws IOException {
        services.clear();
        server = new AudioStandInServer(PORT).start();
        // A new app process: no local broadcast receivers or cache maps of an earlier run; the
        // device's media store.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        // An asset's descriptor is the resource file at the asset's offset: name it by the asset.
        Context app = RuntimeEnvironment.getApplication();
        final Map<Long, String> assets = new HashMap<>();
        for (File folder : new File("src/main/assets").listFiles()) {
            for (File file : folder.listFiles()) {
                String path = folder.getName() + "/" + file.getName();
                AssetFileDescriptor fd = app.getAssets().openFd(path);
                assets.put(fd.getStartOffset(), "asset:" + path);
                fd.close();
                describe("asset:" + path, file);
            }
        }
        DataSource.setFileDescriptorTransform((fd, offset) ->
                assets.containsKey(offset) ? assets.get(offset) : fd.toString() + offset);
        for (File file : new File("stubs/server/www").listFiles()) {
            describe(server.url("/" + file.getName()), file);
            // Its downloaded copy, which keeps its name in the cache's folder.
            describe(new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), file.getName()).getPath(), file);
        }
        // A live stream never ends and has no duration.
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
        live.duration = -1;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/live")), live);
        return server;
    }

    /** Destroys the services and stops the server. */
    static void stop() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        server.stop();
    }

    /**
     * Opens a screen as the launcher does, with the services it starts running, and waits until it
     * shows its rows and its playlist manager is done with them.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), screen);
        final ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        waitFor(screen.getSimpleName() + "'s rows", () -> isSettled(controller.get()));
        pass(50);
        return controller;
    }

    private static boolean isSettled(Activity screen) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        try {
            Method busy = Class.forName(screen.getClass().getName() + "_PlaylistManager")
                    .getDeclaredMethod("isLoadingOrExpanding", ContextWrapper.class);
            return (rows.getAdapter() != null) && (rows.getAdapter().getItemCount() > 0)
                    && !((Boolean) busy.invoke(null, screen));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main thread's clock (playback, blinking, progress). */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds, while the services' threads work. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the row at the position. */
    static void tap(Activity screen, int position) {
        row(screen, position).performClick();
        idle();
    }

    /** Long-presses the row at the position and picks the context menu item with the given title. */
    static void choose(Activity screen, int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("No \"" + screen.getString(titleRes) + "\" in row " + position + "'s menu");
    }

    private static View row(Activity screen, int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text the screen shows in the given view. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The running instance of a service, if it was started or bound. */
    static <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()));
    }

    // The service an intent names, created on its first use.
    private static Service serviceFor(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // Gives the player the file's duration and the metadata retriever its tags, as Android maps them.
    private static void describe(String source, File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("\u0001vorbis");
        long rate = ByteBuffer.wrap(data, header + 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        long samples = ByteBuffer.wrap(data, text.lastIndexOf("OggS") + 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        DataSource dataSource = DataSource.toDataSource(source);
        ShadowMediaPlayer.addMediaInfo(dataSource, new ShadowMediaPlayer.MediaInfo((int) (samples * 1000 / rate), 0));

        ByteBuffer comments = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        comments.position(text.indexOf("\u0003vorbis") + 7);
        comments.position(comments.position() + 4 + comments.getInt(comments.position())); // the vendor
        for (int count = comments.getInt(); count > 0; count--) {
            byte[] comment = new byte[comments.getInt()];
            comments.get(comment);
            String[] field = new String(comment, StandardCharsets.UTF_8).split("=", 2);
            int key = TAGS.getOrDefault(field[0].toUpperCase(), -1);
            if (key != -1) {
                ShadowMediaMetadataRetriever.addMetadata(dataSource, key, field[1]);
            }
        }
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_DURATION,
                Long.toString(samples * 1000 / rate));
    }

    // The Vorbis comments a device's Ogg extractor passes on, by their retriever keys.
    private static final Map<String, Integer> TAGS = Map.of(
            "TITLE", MediaMetadataRetriever.METADATA_KEY_TITLE,
            "ARTIST", MediaMetadataRetriever.METADATA_KEY_ARTIST,
            "ALBUM", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "DATE", MediaMetadataRetriever.METADATA_KEY_DATE,
            "YEAR", MediaMetadataRetriever.METADATA_KEY_YEAR,
            "GENRE", MediaMetadataRetriever.METADATA_KEY_GENRE);

    /** The device's media store: numbers the rows inserted, each an audio/ogg file. */
    public static class MediaStoreProvider extends ContentProvider {
        private int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Delivers started and bound services, as the system does: on the main thread, after the call
     * that asked for them returns.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class HostContext extends ShadowContextImpl {

        @Implementation
        @Override
        protected ComponentName startService(final Intent intent) {
            super.startService(intent);
            post(() -> serviceFor(intent).onStartCommand(intent, 0, ++startId));
            return intent.getComponent();
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent intent) {
            return startService(intent);
        }

        @Implementation
        @Override
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            post(() -> connection.onServiceConnected(intent.getComponent(), serviceFor(intent).onBind(intent)));
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
        }
    }

    /**
     * Prepares a managed dialog on every showDialog, as Android does; Robolectric's own
     * showDialog calls onPrepareDialog only when it first creates the dialog.
     */
    @Implements(Activity.class)
    public static class HostActivity extends ShadowActivity {

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                try {
                    Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog",
                            int.class, Dialog.class, Bundle.class);
                    prepare.setAccessible(true);
                    prepare.invoke(realActivity, id, dialog, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return super.showDialog(id, args);
        }
    }
}
