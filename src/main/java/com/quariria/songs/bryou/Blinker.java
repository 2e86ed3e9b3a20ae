package com.quariria.songs.bryou;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every intervalMillis on the main thread for as long as running is set.
 */
final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    Blinker(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
