/*
 * Runs a MediaMetadataRetriever over an asset's file descriptor on the AsyncTask background thread
 * and hands the TrackInfo, or null when the tags could not be read, to the listener on the main
 * thread. It is executed with one descriptor, which the task closes when done.
 */
package com.quariria.songs.bryou;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets.
 */
final class StreamInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Start offset and length keep the retriever to this asset's bytes within the file the
            // descriptor opens.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
