/*
 * Base for the cache tests. Before the screen launches, it registers a local broadcast receiver
 * that records the suffix of each cache service broadcast in events and keeps the last ERROR
 * intent. On each downloader PROGRESS broadcast, it reads the download notification's maximum.
 * Subclasses add stored state through prepare, which runs after the receiver is registered, so
 * broadcasts sent during launch are caught. waitForBind and download build on this record.
 */
package com.quariria.songs.bryou;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Records the cache service's broadcasts and the download notification's progress.
 */
public abstract class CacheTestCase extends AppTestCase {
    /**
     * The track shared by these tests, served by the host's local media server.
     */
    static final String REMOTE = "http://localhost:8765/media/river_song.wav";
    static final String PREFIX = "com.quariria.songs.bryou.AudioCache.broadcast.";
    final List<String> events = new ArrayList<>();
    Intent lastError;
    /** The download notification's progress bar length. */
    int progressMax;

    @Override
    void beforeLaunch() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "DOWNLOADING", "DELETED", "SAVED", "LOADED", "ERROR",
                "CANCELLED"}) {
            filter.addAction(PREFIX + event);
        }
        filter.addAction("com.quariria.songs.bryou.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().startsWith(PREFIX)) {
                    // Only the part after PREFIX is stored, so tests compare plain names such as
                    // DOWNLOADED.
                    events.add(intent.getAction().substring(PREFIX.length()));
                    if (intent.getAction().endsWith("ERROR")) {
                        lastError = intent;
                    }
                } else {
                    // The cache service has shown the downloader's progress by now, if it tracks it.
                    Notification shown = shadowOf((NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                    // -1 stands for no notification shown, so it differs from a maximum of zero.
                    progressMax = shown == null ? -1 : shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
            }
        }, filter);
        prepare();
    }

    /** Runs before the screen starts, after the host. */
    void prepare() throws Exception {
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    CacheItem item(String uri) {
        return cache().getCacheItem(uri);
    }

    /** The screen has bound the cache and its first loads have answered. */
    void waitForBind() throws Exception {
        // Both the bound file name and an ERROR broadcast are required before the screen's menu
        // actions are used.
        waitFor(() -> "audio_cache.dat".equals(cache().currentFile) && events.contains("ERROR"));
    }

    void download() throws Exception {
        waitForBind();
        // chooseContext must report the item as handled. The wait then needs both the download and
        // the save that follows it.
        assertTrue(chooseContext(12, 2));
        waitFor(() -> events.contains("DOWNLOADED") && events.contains("SAVED"));
    }
}
