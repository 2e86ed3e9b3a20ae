/*
 * Runs one MediaPlayer at a time for the track at the playlist's cursor and reports each change as
 * a local broadcast: STATE_CHANGED with the new PlayerState, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR. Commands arrive through onStartCommand.
 * PLAY may first send the caller's PendingIntent to load the playlist and then wait for
 * notifyPlaylistLoaded, which reaches the service through the static running field. Each play
 * releases the old player, builds a new one and prepares it asynchronously. onPrepared starts it,
 * onCompletion asks the playlist what comes next, and onError stops with a message.
 */
package com.quariria.songs.bryou;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets of the app, files from the download cache,
 * and http addresses, which it streams. It takes its commands as intents and tells its clients
 * what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is both the starting state and
     * the state after stop or an error.
     */
    enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.quariria.songs.bryou.audio.action.";
    private static final String BROADCAST = "com.quariria.songs.bryou.broadcast.";
    private static final String EXTRA = "com.quariria.songs.bryou.extra.";
    /** The download cache that the screen makes current. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist manager's notices. */
    private static volatile AudioService running;

    int playIndex;
    private Playlist playlist;
    /**
     * Set when the held playlist was rebuilt elsewhere, so the next PLAY that carries a load
     * intent reloads it even when the id matches.
     */
    private boolean needsReload;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; getDuration, getCurrentPosition and
     * seekTo act only while it is set.
     */
    private boolean prepared;
    /**
     * Set by play when neither an asset nor a cached file was used, so the player reads the http
     * address itself.
     */
    private boolean streaming;
    private PlayerState playerState = PlayerState.Stopped;
    private AudioItem currentItem;
    /** A PLAY whose playlist is being loaded from its file: the playlist's id and the track. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private LocalBroadcastManager broadcaster;
    /**
     * Main-looper handler, so a notice posted from any thread changes the service's fields on the
     * main thread, where onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** A playlist was loaded from its file: a PLAY that waits for it goes on with it. */
    static void notifyPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once into a local, so the check and the post see the same
        // service.
        final AudioService service = running;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist a PLAY is waiting for is taken. A load of another id, or
                    // one that arrives after the wait was cleared, is ignored. For example, with
                    // pending id "a", a loaded playlist "b" changes nothing.
                    if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.needsReload = false;
                        // A PLAY sent without a track index (-1) starts at track 0.
                        service.play(Math.max(service.pendingIndex, 0));
                    }
                }
            });
        }
    }

    /** A playlist was built again: the copy the service holds is out of date. */
    static void notifyPlaylistExpanded(Playlist expanded) {
        AudioService service = running;
        // Only the flag is set; the held copy is replaced at the next PLAY that carries a load
        // intent.
        if (service != null && expanded.matches(service.playlist)) {
            service.needsReload = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The field is cleared only if no newer instance has taken it.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches none of the actions below and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A load is needed when the caller names a playlist and gives a way to load it, and
            // the held playlist is missing, has another id, or was marked out of date.
            if (playlistId != null && loadIntent != null
                    && (needsReload || playlist == null || !playlistId.equals(playlist.playlistId))) {
                // The playlist comes from its file first; notifyPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so no later load starts playback.
                    pendingPlaylistId = null;
                }
            } else if (playerState == PlayerState.Paused && (index < 0
                    || AudioItem.isSameTrack(playlist.trackAt(index), currentItem))) {
                player.start();
                setPlayerState(PlayerState.Playing);
            } else {
                // Any other PLAY starts the track from the beginning with a new player.
                play(Math.max(index, 0));
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE outside Playing is ignored, so a pause during Preparing does not reach the
            // player.
            if (playerState == PlayerState.Playing) {
                player.pause();
                setPlayerState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // previous and advance move the playlist's cursor themselves; play ignores the -1
                // they return for an empty list.
                play(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                play(playlist.advance(Playlist.AdvanceMode.MANUAL));
            }
        }
        // Not sticky: the system does not recreate the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        return currentItem == null ? "" : currentItem.title;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    boolean isPreparing() {
        return playerState == PlayerState.Preparing;
    }

    /** True while the track comes from its http address rather than a file on the device. */
    boolean isStreaming() {
        // streaming keeps its value after stop, so the state check hides it once stopped.
        return streaming && playerState != PlayerState.Stopped;
    }

    boolean hasTrack() {
        return currentItem != null && playerState != PlayerState.Stopped;
    }

    int getDuration() {
        // Returns -1 until onPrepared has run for the current player.
        return prepared ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast goes out as soon as the seek is asked for, not when it completes.
            Intent broadcast = new Intent(BROADCAST + "POSITION_CHANGED");
            broadcast.putExtra(EXTRA + "SEEK_POSITION", position);
            send(broadcast);
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Changes only the held playlist; the preferences that getStoredRepeatMode reads are
            // not written here.
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getStoredRepeatMode() {
        // Reads the audio screen's preferences; a stored name that is not a RepeatMode makes
        // valueOf throw IllegalArgumentException.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    Playlist.ShuffleMode getStoredShuffleMode() {
        return Playlist.ShuffleMode.valueOf(
                getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quariria.songs.bryou.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Plays the playlist's track at index: from the assets, the download cache, or its address. */
    private void play(int index) {
        // An invalid index does nothing at all, and the current player keeps running.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The cursor moves before the player is built, so even a track that fails becomes the
        // current one.
        playlist.setCurrentIndex(index);
        currentItem = playlist.trackAt(index);
        // Releasing the old player also clears prepared, so position and duration read -1 until
        // the new track is ready.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (currentItem.isLocal()) {
                String path = currentItem.uri;
                // Asset paths are relative to the playlist's folder when it has one. For example,
                // folder "music" and uri "a.mp3" open the asset "music/a.mp3".
                if (playlist.folderPath != null && playlist.folderPath.length() > 0) {
                    path = playlist.folderPath + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The player keeps its own hold on the file, so the descriptor is closed once the
                // data source is set.
                descriptor.close();
            } else {
                // A remote track is played from the current download cache only when the map has
                // its address and the file still exists; otherwise the address is streamed.
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
                String cachedPath = cache != null && cache.isInCache(currentItem.uri)
                        ? cache.getPath(currentItem.uri) : null;
                if (cachedPath != null && new File(cachedPath).exists()) {
                    player.setDataSource(cachedPath);
                } else {
                    streaming = true;
                    player.setDataSource(currentItem.uri);
                }
            }
            // The state and track broadcasts go out before prepareAsync, so clients show Preparing
            // and the new title while the track loads.
            setPlayerState(PlayerState.Preparing);
            send(new Intent(BROADCAST + "TRACK_CHANGED"));
            Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(EXTRA + "NOW_PLAYING_TEXT", currentItem.title);
            send(text);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        } catch (RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
    }

    /** The track can't be played: the player stops and the clients get the error message. */
    private void fail() {
        // Stopping comes first, so clients get STATE_CHANGED to Stopped before the ERROR
        // broadcast.
        stop();
        Intent broadcast = new Intent(BROADCAST + "ERROR");
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, getTrackTitle()));
        send(broadcast);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player.
        prepared = false;
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        Intent broadcast = new Intent(BROADCAST + "STATE_CHANGED");
        broadcast.putExtra(EXTRA + "STATE", state.name());
        send(broadcast);
    }

    private void send(Intent broadcast) {
        // Each broadcast gets CATEGORY_DEFAULT, so receivers whose filters list that category
        // match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before the start, so duration and position answer as soon as Playing is
        // broadcast.
        prepared = true;
        mp.start();
        setPlayerState(PlayerState.Playing);
    }

    /** The track ended: the playlist's repeat mode says what plays next, if anything. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A missing playlist counts as the end of the list.
        int next = playlist == null ? -1 : playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        if (next < 0) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }
}
