package com.quariria.songs.bryou;

/**
 * Receives a track's tags, or null when they could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
