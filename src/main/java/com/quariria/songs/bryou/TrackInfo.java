package com.quariria.songs.bryou;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track that the info dialog shows.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /** Reads the tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /** Lets the retriever go, whether or not it could open its data source. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
