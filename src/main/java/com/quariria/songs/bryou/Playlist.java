/*
 * Holds the tracks in list order and, in shuffle mode, a second play order over the same AudioItem
 * objects. The cursor is an index into tracks; previous and advance walk the play order and map
 * each step back with indexOf. PlaylistExpander builds a track list from the track arrays and can
 * be cancelled from another thread through its volatile state. PlaylistFile reads and writes the
 * whole playlist as one JSON object together with its save time, and the constructor that takes a
 * PlaylistFile fills the fields from the JSON that read parsed. savedFiles caches whether the
 * saved file exists until a write clears it.
 */
package com.quariria.songs.bryou;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A list of tracks with a cursor, a play order and the shuffle and repeat modes that move it.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ExpandMode { AUTOMATIC, MANUAL }

    /** MANUAL is a user's next; AUTOMATIC is the end of a track, which obeys the repeat mode. */
    enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Whether the playlist file exists, by its path, until clearCache or a new save. */
    private static final Map<String, Boolean> savedFiles = new ConcurrentHashMap<String, Boolean>();

    /**
     * AudioService and matches compare playlists by this id; a null id matches nothing.
     */
    String playlistId;
    String title;
    String description;
    String artwork;
    String category;
    String source;
    String sourceKey;
    String sourceUri;
    /**
     * When not empty, this prefixes the asset paths of local tracks.
     */
    String folderPath;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    int startIndex;
    List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * The same objects as tracks in another order; null until shuffle runs or a saved order is
     * read.
     */
    List<AudioItem> shuffledTracks;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track; volatile, so a write is seen by the next read on any thread.
     */
    private volatile int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that file has read; flags is kept for the file format and has no bits yet. */
    Playlist(PlaylistFile file, Context context, byte flags) {
        // file.read must have succeeded first, since fromJson reads the JSON it parsed; a
        // cancelled file ends the track loop early.
        fromJson(file.json, file);
    }

    static void clearCache() {
        savedFiles.clear();
    }

    static boolean hasSavedPlaylist(Context context) {
        // The answer is cached by path, so the disk is checked only the first time after
        // clearCache.
        String path = context.getFileStreamPath(PlaylistFile.NAME).getPath();
        Boolean saved = savedFiles.get(path);
        if (saved == null) {
            saved = new File(path).exists();
            savedFiles.put(path, saved);
        }
        return saved;
    }

    int size() {
        return tracks == null ? 0 : tracks.size();
    }

    /** Two playlists match when they have the same id, whatever their tracks. */
    boolean matches(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem trackAt(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    String urlAt(int index) {
        AudioItem item = trackAt(index);
        return item == null ? null : item.uri;
    }

    AudioItem currentTrack() {
        return trackAt(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** In shuffle mode a list without a fitting shuffle order gets one. */
    private List<AudioItem> playOrder() {
        // A shuffle order whose size differs from the list, such as after tracks were added, is
        // drawn again.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffledTracks == null || shuffledTracks.size() != size())) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffledTracks : tracks;
    }

    /** Moves the cursor one track back in play order; the first track wraps only under ALL_TRACKS. */
    int previous() {
        List<AudioItem> order = playOrder();
        if (order.isEmpty()) {
            return -1;
        }
        // A current track missing from the order gives indexOf -1 and so position -2, and the wrap
        // rule applies. For example, at play position 0 under OFF the position stays 0 and the
        // first track plays again.
        int position = order.indexOf(currentTrack()) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        // The play-order position is turned back into an index into tracks.
        currentIndex = tracks.indexOf(order.get(position));
        return currentIndex;
    }

    /**
     * Moves the cursor one track on in play order and returns it. At the end of a track ONE_TRACK
     * stays, and OFF returns -1 after the last track, leaving the cursor there.
     */
    int advance(AdvanceMode mode) {
        List<AudioItem> order = playOrder();
        if (order.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only at the end of a track and only once a track is current; a user's
        // next still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return currentIndex;
        }
        // With no current track indexOf gives -1, so position 0 starts at the first track in play
        // order.
        int position = order.indexOf(currentTrack()) + 1;
        if (position >= order.size()) {
            // For example, with 3 tracks and the cursor on the last: under OFF, AUTOMATIC returns
            // -1 while MANUAL wraps to position 0; under ALL_TRACKS both wrap.
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        // indexOf uses equals, which AudioItem does not override, so tracks are found by identity.
        currentIndex = tracks.indexOf(order.get(position));
        return currentIndex;
    }

    void shuffle() {
        shuffledTracks = new ArrayList<AudioItem>(tracks);
        // Each call draws a new random order over a fresh copy of the list.
        Collections.shuffle(shuffledTracks);
    }

    private static List<AudioItem> toTracks(String[] files, String[] titles, String[] descriptions,
                                            String[] types, PlaylistExpander expander) {
        List<AudioItem> list = new ArrayList<AudioItem>();
        // Missing titles or descriptions become empty strings and missing types become LOCAL; a
        // cancelled expander ends the loop and keeps the tracks made so far.
        for (int i = 0; i < files.length && (expander == null || !expander.isCancelled()); i++) {
            list.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Source.fromType(i < types.length ? types[i] : null)));
        }
        return list;
    }

    private static JSONObject trackJson(AudioItem item) throws JSONException {
        // JSONObject.put with a null value leaves the key out, so null fields are absent from the
        // file.
        return new JSONObject().put("uri", item.uri).put("title", item.title)
                .put("description", item.description).put("type", item.source.name())
                .put("artist", item.artist).put("album", item.album).put("year", item.year);
    }

    JSONObject toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (AudioItem item : tracks) {
            list.put(trackJson(item));
        }
        JSONObject json = new JSONObject().put("id", playlistId).put("title", title)
                .put("description", description).put("artwork", artwork).put("category", category)
                .put("source", source).put("sourceKey", sourceKey).put("sourceUri", sourceUri)
                .put("folderPath", folderPath).put("expandMode", expandMode.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("startIndex", startIndex).put("currentIndex", currentIndex).put("tracks", list);
        if (shuffledTracks != null) {
            JSONArray order = new JSONArray();
            for (AudioItem item : shuffledTracks) {
                // The shuffle order is stored as list indexes, since each track object is written
                // only once under "tracks".
                order.put(tracks.indexOf(item));
            }
            json.put("shuffled", order);
        }
        return json;
    }

    private void fromJson(JSONObject json, PlaylistFile file) {
        // Keys that are absent read back as null, matching the puts that left them out.
        playlistId = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        artwork = json.optString("artwork", null);
        category = json.optString("category", null);
        source = json.optString("source", null);
        sourceKey = json.optString("sourceKey", null);
        sourceUri = json.optString("sourceUri", null);
        folderPath = json.optString("folderPath", null);
        // A missing mode takes its default; an unknown name makes valueOf throw
        // IllegalArgumentException.
        expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        startIndex = json.optInt("startIndex");
        // When absent this is -1, meaning no current track.
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray list = json.optJSONArray("tracks");
        // A cancelled file stops the loop and leaves a shorter list.
        for (int i = 0; list != null && i < list.length() && !file.isCancelled(); i++) {
            JSONObject track = list.optJSONObject(i);
            // optString without a fallback gives an empty string for a missing uri, title or
            // description.
            AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
                    track.optString("description"), AudioItem.Source.valueOf(track.optString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            tracks.add(item);
        }
        JSONArray order = json.optJSONArray("shuffled");
        if (order != null) {
            shuffledTracks = new ArrayList<AudioItem>();
            for (int i = 0; i < order.length(); i++) {
                // Each stored index maps back through trackAt to the track objects just read.
                shuffledTracks.add(trackAt(order.optInt(i)));
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays: files (asset paths or http addresses),
     * titles, descriptions and track types.
     */
    static class PlaylistExpander {
        enum SourceType { RESOURCES }

        enum State { STARTED, RUNNING, DONE, CANCELLED }

        String playlistId;
        String title;
        SourceType sourceType = SourceType.RESOURCES;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String sourceName;
        String description;
        String artwork;
        String category;
        String source;
        /**
         * volatile, so a cancel from another thread is seen by expand's checks and by the loop in
         * toTracks.
         */
        volatile State state = State.STARTED;
        private List<AudioItem> tracks = new ArrayList<AudioItem>();

        /** A builder for a screen's playlist, titled as the screen. */
        PlaylistExpander(Context context) {
            // The id is null, so the built playlist matches no other until an id is set.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        void setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Builds the list without expand's cancel checks or state changes.
            tracks = toTracks(files, titles, descriptions, types, null);
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the call skips the work; a cancel during it leaves the state
            // CANCELLED and a partial list.
            if (!isCancelled()) {
                state = State.RUNNING;
                tracks = toTracks(files, titles, descriptions, types, this);
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.source = source;
            // sourceName is stored as the playlist's sourceKey; sourceType is not copied.
            playlist.sourceKey = sourceName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // This is a copy, so a later setResources or expand on the builder does not change a
            // playlist already built.
            playlist.tracks = new ArrayList<AudioItem>(tracks);
            // A shuffled playlist gets its play order now instead of at its first step.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist as JSON in an app-private file, with the time it was saved.
     */
    static class PlaylistFile {
        static final String NAME = "Audio588017_playlist.json";

        enum State { READY, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * volatile, so a cancel from another thread stops read between buffers.
         */
        volatile State state = State.READY;
        long savedTimeMillis;
        private Playlist playlist;
        /**
         * Set by read and used by the Playlist constructor that takes this file.
         */
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * name is an app-private file; openFileInput throws FileNotFoundException when it is
         * missing.
         */
        void read(Context context, String name) throws IOException {
            state = State.READING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(name);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled read returns without parsing, leaving json null and the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString("UTF-8"));
                // A file without savedTime fails the same way as bad JSON, as an IOException with
                // the state FAILED.
                savedTimeMillis = json.getLong("savedTime");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            if (!isCancelled()) {
                state = State.READ;
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                // The save time is stamped now and added to the playlist's JSON as savedTime,
                // which read requires.
                savedTimeMillis = System.currentTimeMillis();
                out.write(playlist.toJson().put("savedTime", savedTimeMillis).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // The stream is left open for the caller; clearing the cache makes hasSavedPlaylist
            // check the disk again.
            clearCache();
        }
    }
}
