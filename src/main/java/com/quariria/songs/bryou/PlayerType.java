package com.quariria.songs.bryou;

/**
 * How the audio screen plays its tracks.
 */
enum PlayerType {
    STREAM
}
