package com.lormelix.mydu;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screens bind to it to read its state and
 * start it with the PLAY, PAUSE, STOP, PREV and NEXT actions; it reports state, position,
 * now-playing text, track changes and errors with local broadcasts. A file track plays from
 * assets/<folder>/, a remote track from its downloaded copy when the audio cache holds one, else
 * from the network.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String ACTION_PLAY = "com.lormelix.mydu.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.lormelix.mydu.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.lormelix.mydu.audio.action.STOP";
    public static final String ACTION_PREV = "com.lormelix.mydu.audio.action.PREV";
    public static final String ACTION_NEXT = "com.lormelix.mydu.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.lormelix.mydu.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.lormelix.mydu.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.lormelix.mydu.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.lormelix.mydu.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lormelix.mydu.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.lormelix.mydu.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.lormelix.mydu.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.lormelix.mydu.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.lormelix.mydu.extra.ERROR_MESSAGE";

    public static final String STATE_CHANGED_BROADCAST = "com.lormelix.mydu.broadcast.STATE_CHANGED";
    public static final String POSITION_CHANGED_BROADCAST = "com.lormelix.mydu.broadcast.POSITION_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.lormelix.mydu.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String TRACK_CHANGED_BROADCAST = "com.lormelix.mydu.broadcast.TRACK_CHANGED";
    public static final String ERROR_BROADCAST = "com.lormelix.mydu.broadcast.ERROR";

    /**
     * The audio cache file whose map holds the downloaded copies of remote tracks.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    /**
     * The running service, for the playlist managers' static hooks. They run on the managers'
     * worker threads, so the hand-over goes through the main thread's handler.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in ms. It is used once and then reset to 0.
     */
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;

    /**
     * Set by a PLAY for a playlist the service does not hold. When that playlist arrives through
     * onPlaylistLoaded or onPlaylistExpanded, the pending track plays. setAutoStart(false) drops it.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by a playlist manager when it has loaded a playlist from its file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Called by a playlist manager when it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist playlist) {
        final AudioService service = instance;
        if ((service != null) && (playlist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPendingTrack(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Provide access to the services public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.playPrevious();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    // Handles a PLAY: resumes a paused track, plays the given one, or waits for its playlist.
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            // Not the playlist held here: its manager loads it, and the track plays when it arrives.
            autoStart = true;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoStart = false;
                }
            }
        } else if ((state == PlaybackState.Paused) && (playlist != null)
                && AudioItem.tracksMatch(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    // Plays the pending track once the playlist it waits for arrives.
    private void playPendingTrack(Playlist newPlaylist) {
        if (autoStart && (newPlaylist.id != null) && newPlaylist.id.equals(pendingPlaylistId)) {
            autoStart = false;
            setPlaylist(newPlaylist);
            playTrack(pendingTrackIndex);
        }
    }

    // Starts preparing the playlist's track at the given index; onPrepared starts it.
    private void playTrack(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        releasePlayer();
        broadcast(new Intent(TRACK_CHANGED_BROADCAST));
        setNowPlayingText(currentItem.title);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.source);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                String path = getDownloadedPath(currentItem);
                streaming = (path == null);
                player.setDataSource(streaming ? currentItem.source : path);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    // The downloaded copy of a remote item, or null when the audio cache holds none.
    private String getDownloadedPath(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if ((cacheMap != null) && cacheMap.isCached(item.source)) {
            String path = cacheMap.getPath(item.source);
            if ((path.length() > 0) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist picks the next track by its repeat and shuffle modes; at its end, stop.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = (currentItem != null) ? currentItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(ERROR_BROADCAST);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
        broadcast(intent);
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(STATE_CHANGED_BROADCAST);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = (text != null) ? text : "";
        Intent intent = new Intent(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns on or off the start of a PLAY that waits for its playlist.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Sets the playlist that PLAY, PREV, NEXT and completion work on. The current track plays on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent(POSITION_CHANGED_BROADCAST);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * The position in the current track in ms, or -1 when there is no prepared track.
     */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the current track in ms, or -1 when there is no prepared track.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while the current track comes from the network rather than an asset or a download.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True while a track is being prepared or a PLAY waits for its playlist.
     */
    public boolean isLoading() {
        return (state == PlaybackState.Preparing) || autoStart;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when a track is prepared, playing or paused.
     */
    public boolean hasTrack() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
