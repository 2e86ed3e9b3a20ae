package com.quariria.songs.bryou;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CacheTest extends AppTestCase {
    static final String REMOTE = "http://localhost:8765/media/river_song.wav";
    static final String PREFIX = "com.quariria.songs.bryou.AudioCache.broadcast.";
    final List<String> events = new ArrayList<>();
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
                    events.add(intent.getAction().substring(PREFIX.length()));
                } else {
                    // The cache service has shown the downloader's progress by now, if it tracks it.
                    Notification shown = shadowOf((NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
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
        waitFor(() -> "audio_cache.dat".equals(cache().currentFile) && events.contains("ERROR"));
    }

    void download() throws Exception {
        waitForBind();
        assertTrue(chooseContext(12, 2));
        waitFor(() -> events.contains("DOWNLOADED") && events.contains("SAVED"));
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndSavesIt() throws Exception {
        download();
        CacheItem item = item(REMOTE);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        File file = new File(cache().getCachePath(REMOTE));
        assertArrayEquals(Files.readAllBytes(new File(AppHost.MEDIA, "river_song.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        assertTrue(events.indexOf("DOWNLOADING") < events.indexOf("DOWNLOADED"));
        AudioCacheMap saved = AudioCacheMap.load(activity, "audio_cache.dat");
        assertTrue(saved.isInCache(REMOTE));
        assertEquals(48044, progressMax);

        // An html answer is refused.
        cache().downloadFile("http://localhost:8765/live/7.html");
        waitFor(() -> item("http://localhost:8765/live/7.html").state == CacheItem.Status.ERROR);
        assertFalse(new File(cache().getCachePath("http://localhost:8765/live/7.html")).exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        AudioService player = host.service(AudioService.class);
        row(2).performClick();
        waitFor(player::isPlaying);
        assertTrue(player.isStreaming());
        waitForBind();
        chooseContext(11, 2);
        waitFor(() -> events.contains("DOWNLOADED") && player.isPlaying() && !player.isStreaming());
        assertEquals("River Song", player.getTrackTitle());
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        waitForBind();
        activity.onContextItemSelected(new org.robolectric.fakes.RoboMenu(activity).add(12, 2, 0, ""));
        assertEquals(CacheItem.Status.QUEUED, item(REMOTE).state);
        chooseContext(13, 2);
        waitFor(() -> item(REMOTE).state == CacheItem.Status.CANCELLED);
        host.runUntil(() -> false, 200);
        assertFalse(new File(cache().getCachePath(REMOTE)).exists());
        assertFalse(events.contains("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        download();
        File file = new File(cache().getCachePath(REMOTE));
        chooseContext(19, 2);
        waitFor(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, item(REMOTE).state);
        assertFalse(item(REMOTE).pinned);
        assertFalse(cache().isInCache(REMOTE));
        // With the file already gone, the entry is reset without a broadcast.
        cache().setItemFlag(REMOTE, true);
        cache().cache.setPath(REMOTE, "gone.wav");
        events.clear();
        assertTrue(cache().deleteCached(REMOTE));
        assertFalse(item(REMOTE).pinned);
        assertTrue(events.isEmpty());
    }

    @Test
    public void rowActionsPlayPauseStopAndRestartThroughTheServices() throws Exception {
        AudioService player = host.service(AudioService.class);
        waitForBind();
        chooseContext(14, 1);
        waitFor(player::isPlaying);
        assertEquals("Evening Chime", player.getTrackTitle());
        chooseContext(16, 0);
        assertTrue(player.isPlaying());
        chooseContext(16, 1);
        assertTrue(player.isPaused());
        chooseContext(15, 1);
        waitFor(player::isPlaying);
        idleFor(1200);
        cache().setItemProgress("audio/evening_chime.wav", 1200);
        chooseContext(18, 1);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, item("audio/evening_chime.wav").progress);
        cache().setItemProgress(REMOTE, 900);
        chooseContext(18, 2);
        assertEquals(0, item(REMOTE).progress);
        chooseContext(17, 1);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
    }

    @Test
    public void aDownloadWithoutNetworkIsNotQueued() throws Exception {
        waitForBind();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        chooseContext(12, 2);
        assertEquals(CacheItem.Status.NONE, item(REMOTE).state);
        assertFalse(cache().deleteCached(REMOTE));
    }

    @Test
    public void aDownloadForAnOlderCacheFileIsWrittenIntoThatFile() throws Exception {
        waitForBind();
        File target = new File(cache().cache.getDirectory(), "old.wav");
        target.getParentFile().mkdirs();
        activity.startService(new Intent(activity, FileDownloader.class)
                .putExtra("com.quariria.songs.bryou.extra.FROM_URI", REMOTE)
                .putExtra("com.quariria.songs.bryou.extra.TO_PATH", target.getPath())
                .putExtra("com.quariria.songs.bryou.extra.AUDIO_CACHE_FILENAME", "old_cache.dat")
                .putExtra("com.quariria.songs.bryou.extra.TIMESTAMP", System.currentTimeMillis()));
        waitFor(() -> events.contains("DOWNLOADED") && activity.getFileStreamPath("old_cache.dat").exists());
        AudioCacheMap old = AudioCacheMap.load(activity, "old_cache.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, old.getState(REMOTE));
        assertEquals(target.getPath(), old.getPath(REMOTE));
    }
}
