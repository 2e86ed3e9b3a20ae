/*
 * Reads the tags of the track at the given address into a TrackInfo on a background thread, using
 * a MediaMetadataRetriever. The listener gets the result on the main thread, or null when reading
 * threw.
 */
package com.quariria.songs.bryou;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at an http address.
 */
final class MetadataLoadTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    MetadataLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released through TrackInfo whether the read succeeded or threw.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
