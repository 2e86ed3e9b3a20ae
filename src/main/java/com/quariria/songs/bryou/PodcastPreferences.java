/*
 * Reads the chosen player type from private shared preferences, falling back to STREAM when none
 * is stored.
 */
package com.quariria.songs.bryou;

import android.content.Context;

/**
 * Player settings kept in the app's shared preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.quariria.songs.bryou.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
