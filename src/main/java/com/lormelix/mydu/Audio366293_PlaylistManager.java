/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent action and reporting each outcome through local broadcasts.
 * Every step records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read progress from any Context. The
 * playlist most recently loaded or expanded is kept in a static field that EXPAND and SAVE take as
 * their input, so one of them needs a prior LOAD, EXPAND or setCurrentPlaylist to have something
 * to work on. A CANCEL intent is handled on arrival in onStartCommand, which flags the service,
 * cancels any running loader or expander and stops the service.
 */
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

public class Audio366293_PlaylistManager extends IntentService {
    /**
     * The loader and expander are created on the worker thread but cancelled from onStartCommand
     * and onDestroy on the main thread, hence volatile; each new request replaces the previous
     * object.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives the service instance, which stops when its queue drains; it holds the
     * LOAD and EXPAND results, feeds EXPAND and SAVE, and backs the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL in onStartCommand; LOAD checks it after the read and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;
    
    public Audio366293_PlaylistManager() {
        super("Audio366293_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit; an
     * intent without this extra would get a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.lormelix.mydu.Audio366293.PlaylistManager.action.LOAD", null, context, Audio366293_PlaylistManager.class);
        intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Reads the file through a fresh PlaylistLoader and returns the playlist, or null when it is
     * stale, missing, unreadable or the read was cancelled; every outcome except cancellation
     * leaves a status behind for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus status;
            try {
                // The clock is sampled before the read, so time spent reading does not add to the
                // playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.read(this, filename);
                // A cancelled header read returns null without touching the status, and
                // onHandleIntent then checks for cancellation. A failed one is ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example: with the one-day default of 86,400,000 ms and a timestamp written
                    // 25 hours earlier, age is 90,000,000 and the playlist is STALE; a timestamp
                    // later than now gives a negative age, also STALE.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent records the playlist as current
                    // and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(status);
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus, so callers outside the service can poll progress;
     * it stays UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = unknown;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.lormelix.mydu.Audio366293.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", unknown.name()));
            }
        }
        return status;
    }
    
    /**
     * The prefix shared by the action and broadcast names used below; the extra keys use a
     * different prefix without Audio366293.
     */
    public static String getActionPrefix() {
        return "com.lormelix.mydu.Audio366293.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio366293_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Writes the playlist through a PlaylistLoader wrapped around it and broadcasts PLAYLIST_SAVED
     * with the filename; a null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.lormelix.mydu.Audio366293.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached both when the arguments are rejected and when the write throws, because the
        // success path returns early.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a readStatus issued right after this returns sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lormelix.mydu.Audio366293.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The STATUS extra is taken from the field, so callers set the error status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.lormelix.mydu.Audio366293.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lormelix.mydu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio366293_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because IntentService calls onCreate before any intent reaches
        // onHandleIntent, which sends every broadcast through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a write in progress is not
        // marked cancelled when the service is torn down.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isStarted() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lormelix.mydu.Audio366293.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME");
                // An intent without this extra gets a one-day limit; createLoadIntent sets 0
                // instead.
                final long maxAgeMilliseconds = intent.getLongExtra("com.lormelix.mydu.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation outranks any result, so a playlist read before a CANCEL arrived is
                // discarded and reported as CANCELLED_LOADING.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.lormelix.mydu.Audio366293.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Recorded as current before the broadcast goes out, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        Audio366293_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.lormelix.mydu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.lormelix.mydu.Audio366293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.lormelix.mydu.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(notLoadedIntent);
            }
            else if ("com.lormelix.mydu.Audio366293.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current; with none it falls through to
                // ERROR_EXPANDING with neither filename nor id.
                final Playlist sourcePlaylist = Audio366293_PlaylistManager.currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Each resource id defaults to 0 when absent; the four string arrays they name
                    // are passed together to addTracks.
                    final int filesResId = intent.getIntExtra("com.lormelix.mydu.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.lormelix.mydu.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.lormelix.mydu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.lormelix.mydu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING and an error broadcast.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.lormelix.mydu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                // The storage key, source and modes are copied onto the
                                // expander so that the built playlist keeps them.
                                expander.storageKey = sourcePlaylist.storageKey;
                                expander.playlistSource = sourcePlaylist.playlistSource;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while tracks are being added is detected here, after
                    // build, and the built playlist is dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // Saving starts only after the EXPANDED broadcast, and savePlaylist then
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.lormelix.mydu.Audio366293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio366293_PlaylistManager.currentPlaylist = playlist;
                            expandedIntent.putExtra("com.lormelix.mydu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else if ("com.lormelix.mydu.Audio366293.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE stores whatever playlist is current; savePlaylist sets SAVING again itself
                // before writing.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio366293_PlaylistManager.currentPlaylist, intent.getStringExtra("com.lormelix.mydu.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.lormelix.mydu.Audio366293.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is acted on in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so CANCEL can
        // reach a loader or expander that onHandleIntent is still running; the intent is still
        // queued by super.onStartCommand but does nothing there.
        if (intent != null && "com.lormelix.mydu.Audio366293.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
