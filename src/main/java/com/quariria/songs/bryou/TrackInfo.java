package com.quariria.songs.bryou;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track that the info dialog shows.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /** Reads the tags of the retriever's data source, or null when it can't be read. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
