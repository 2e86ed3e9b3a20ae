/*
 * Runs playlist loading, expanding and saving one intent at a time on IntentService's worker
 * thread, and reports each outcome through local broadcasts. A load reads a stored playlist file
 * and rejects it when it is older than a positive age limit. An expand builds a new playlist from
 * the current one plus four string-array resources and can then save it. A save writes the current
 * playlist to an app-private file. Each action records a LoadStatus both in a volatile field and
 * in shared preferences, and the static isLoading, isBusy and isExpanding checks read the
 * preferences. The static current playlist is shared between actions, so expand and save need an
 * earlier successful load or a setCurrentPlaylist call. A cancel is caught in onStartCommand,
 * which flags the active reader or expander.
 */
package com.quariria.songs.bryou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588017_PlaylistManager extends IntentService
{
    static final String ACTION_LOAD = "com.quariria.songs.bryou.Audio588017.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.quariria.songs.bryou.Audio588017.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.quariria.songs.bryou.Audio588017.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.quariria.songs.bryou.Audio588017.PlaylistManager.action.CANCEL";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.quariria.songs.bryou.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = "com.quariria.songs.bryou.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.quariria.songs.bryou.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.quariria.songs.bryou.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quariria.songs.bryou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.quariria.songs.bryou.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quariria.songs.bryou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.quariria.songs.bryou.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.quariria.songs.bryou.PlaylistManager.extra.PLAYLIST_ID";
    static final String BROADCAST_PLAYLIST_LOADED = "com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.quariria.songs.bryou.Audio588017.PlaylistManager.broadcast.ERROR";
    static final String SHARED_PREFS = "com.quariria.songs.bryou.Audio588017.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * The loader and the expander are kept in fields so that onStartCommand and onDestroy, which
     * run on the main thread, can cancel work on the worker thread.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * This is static, so it outlives the service instance between intents. Expand and save read
     * it, and successful loads and expands replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * A cancel intent sets this, and this class never clears it. Later load and expand intents
     * handled by the same instance therefore report a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio588017_PlaylistManager()
    {
        super("Audio588017_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String sourceFile)
    {
        Intent load_playlist_intent = new Intent(ACTION_LOAD,
                null, context,
                Audio588017_PlaylistManager.class);
        load_playlist_intent.putExtra(EXTRA_FILENAME, sourceFile);
        // A maximum age of 0 turns the age check in loadPlaylist off, so a load built here accepts
        // a file of any age.
        load_playlist_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load_playlist_intent;
    }

    /**
     * Returns null when the read is cancelled or fails, when the file is stale or missing, or on
     * an I/O error. The status set on each path tells these apart, except that a cancelled or
     * FAILED read sets nothing and leaves LOADING in place.
     */
    private Playlist loadPlaylist(String sourceFile, long maxAgeMillis)
    {
        Playlist p = null;

        fileLoader = new Playlist.PlaylistFile();
        if (null != fileLoader) {
            long now = 0;
            try {
                // The time is taken before reading, so the age compares the file's saved time with
                // the start of the load.
                now = System.currentTimeMillis();
                fileLoader.read(this, sourceFile);
                if (fileLoader.isCancelled()
                        || Playlist.PlaylistFile.State.FAILED == fileLoader.state)
                    return p;

                // A negative age, meaning a saved time later than now, also counts as stale.
                // Example: with a one-day limit of 86,400,000 ms, a file saved 90,000,000 ms ago
                // is STALE.
                long ms = now - fileLoader.savedTimeMillis;
                if (maxAgeMillis > 0L)
                    if (0 > ms || ms > maxAgeMillis) {
                        setStatus(LoadStatus.STALE);
                        return p;
                    }

                p = new Playlist(fileLoader, this, (byte) 0);
                setStatus(LoadStatus.FRESH);

                // AudioService is told here, before onHandleIntent checks for cancellation, so it
                // learns of a playlist even when the load is later reported as cancelled.
                AudioService.notifyPlaylistLoaded(p);

            } catch (FileNotFoundException fnfe) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the persisted name rather than the field, so callers without the service instance
     * still see the last status. It returns UNKNOWN when nothing has been saved yet. valueOf
     * throws if the stored string names no LoadStatus constant.
     */
    static LoadStatus getStatus(ContextWrapper appCtx)
    {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = appCtx.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREFS_STATUS))
            status = LoadStatus.valueOf(prefs.getString(PREFS_STATUS, LoadStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Every action and broadcast name above starts with this prefix. The extra keys do not,
     * because they lack the Audio588017 part.
     */
    public static String getActionPrefix() { return "com.quariria.songs.bryou.Audio588017.PlaylistManager."; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Checks its arguments, marks SAVING, and writes the playlist through a buffered data stream
     * to an app-private file, which MODE_PRIVATE replaces if it exists. On success it broadcasts
     * PLAYLIST_SAVED with the file name. Any failure ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String destFile){
        if (null == playlist
                || null == destFile || "".equals(destFile)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(destFile, null);
            return;
        }

        setStatus(LoadStatus.SAVING);

        fileLoader = new Playlist.PlaylistFile(playlist);
        if (null == fileLoader)
            return;

        DataOutputStream out = null;
        try {
            // The loader's state moves from WRITING to WRITTEN on success or to FAILED on error.
            fileLoader.state = Playlist.PlaylistFile.State.WRITING;
            try {
                out = new DataOutputStream(
                        new BufferedOutputStream(
                                openFileOutput(destFile, MODE_PRIVATE)));
                fileLoader.write(out);
                fileLoader.state = Playlist.PlaylistFile.State.WRITTEN;
            } catch (IOException ioe) {
                fileLoader.state = Playlist.PlaylistFile.State.FAILED;
                // Rethrown after being marked FAILED so the outer catch reports ERROR_SAVING. An
                // IOException from flush or close lands there too, and a failed flush still closes.
                throw ioe;
            } finally {
                if (null != out) {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }

            // Reached only when the write, flush and close have all succeeded.
            setStatus(LoadStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, destFile);
            broadcaster.sendBroadcast(broadcast);
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(destFile, null);
    }

    /**
     * Writes the field first, then commits the name to shared preferences. commit blocks until the
     * write finishes, unlike apply, so the static checks see the new status as soon as this
     * returns.
     */
    private void setStatus(LoadStatus newStatus)
    {
        status = newStatus;

        SharedPreferences.Editor prefs_editor;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (null != prefs){
            prefs_editor = prefs.edit();
            if (null != prefs_editor) {
                prefs_editor.putString(PREFS_STATUS, newStatus.name());
                prefs_editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status name so receivers can tell which failure
     * happened. The file name and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper appCtx)
    {
        return LoadStatus.EXPANDING == getStatus(appCtx);
    }

    /**
     * EXPANDING counts as loading but SAVING does not. isBusy below instead counts SAVING and
     * EXPANDING but not LOADING.
     */
    static boolean isLoading(ContextWrapper appCtx)
    {
        LoadStatus status = getStatus(appCtx);
        return LoadStatus.LOADING == status || LoadStatus.EXPANDING == status;
    }

    static boolean isBusy(ContextWrapper appCtx)
    {
        LoadStatus status = getStatus(appCtx);
        return LoadStatus.SAVING == status || LoadStatus.EXPANDING == status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster is created before any intent is handled, because every broadcast in this
        // class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still reading or writing is marked CANCELLED when the service is
        // destroyed. The exception is while the status is SAVING, so a saving loader keeps its
        // WRITING state.
        if (LoadStatus.SAVING != status
                && null != fileLoader
                && (Playlist.PlaylistFile.State.READING == fileLoader.state
                || Playlist.PlaylistFile.State.WRITING == fileLoader.state)) {
            fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // Only an expander that is STARTED or RUNNING is cancelled. A finished one is left as it
        // is.
        if (null != expander
                && (Playlist.PlaylistExpander.State.STARTED == expander.state
                || Playlist.PlaylistExpander.State.RUNNING == expander.state)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                String sourceFile;
                long maxAgeMillis;
                Playlist playlist;

                // LOADING is stored before the file name is checked, so an empty name goes from
                // LOADING to ERROR_LOADING.
                setStatus(LoadStatus.LOADING);

                sourceFile = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only to intents not built by createLoadIntent.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (null != sourceFile && !"".equals(sourceFile))
                    playlist = loadPlaylist(sourceFile, maxAgeMillis);
                else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(sourceFile, null);
                    return;
                }

                // Cancellation is checked after loadPlaylist returns. A playlist read before the
                // cancel arrived is therefore dropped and not made current, even though
                // AudioService was already told of it.
                if (cancelled
                        || (null != fileLoader && fileLoader.isCancelled())
                        || (null != expander && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(sourceFile, null);
                    return;
                }


                if (null != playlist) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static current playlist is replaced only on success. A failed load keeps
                    // the previous one.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, sourceFile);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcaster.sendBroadcast(broadcast);
                }
                else {
                    // This broadcast carries the status so receivers can tell STALE, NOT_FOUND and
                    // ERROR_LOADING apart from a read that left LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, sourceFile);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String destFile;
                boolean saveAfter = false;
                String playlistId;
                Playlist playlist_expanded = null;
                // Expand works on whatever playlist is current. With none, it fails with
                // ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;

                setStatus(LoadStatus.EXPANDING);
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.playlistId;

                // All four ids must name string-array resources, which getStringArray reads below.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                destFile = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs a non-empty file name. A null name still reads the
                // flag, and savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(destFile))
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                }
                else if (null != playlist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // The expander is stored in the field before it runs, so a cancel intent
                        // or onDestroy can reach it. It starts from the current playlist's id and
                        // title, and the lines below copy description, artwork, category and
                        // source onto it.
                        expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
                        if (null != expander) {
                            String[] filesList = resources.getStringArray(filesResId);
                            String[] titlesList = resources.getStringArray(titlesResId);
                            String[] descriptionsList = resources.getStringArray(descriptionsResId);
                            String[] trackTypesList = resources.getStringArray(trackTypesResId);

                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.category = playlist.category;
                            expander.source = playlist.source;
                            playlist_expanded = expander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
                        }
                    }
                }

                // A cancel during expand is detected here, after it returns, and takes precedence
                // over any playlist it built.
                if (null != expander && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (null != playlist_expanded) {
                    setStatus(LoadStatus.EXPANDED);

                    // AudioService is told first. Then the expanded playlist becomes current, the
                    // broadcast goes out, and the optional save runs last.
                    AudioService.notifyPlaylistExpanded(playlist_expanded);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist_expanded);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_expanded.playlistId);
                    broadcaster.sendBroadcast(broadcast);

                    // The save runs on the same worker thread, so its SAVED or ERROR_SAVING status
                    // replaces EXPANDED.
                    if (saveAfter)
                        savePlaylist(playlist_expanded, destFile);
                }
                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist after its argument check. A
                // null current playlist or an empty file name ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String destFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, destFile);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches work
            // already running on the worker thread instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != fileLoader)
                    fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                if (null != expander)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
