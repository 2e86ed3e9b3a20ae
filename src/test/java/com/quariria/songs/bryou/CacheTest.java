/*
 * Exercises the cache service through the screen's context menu and through direct calls. The
 * cases are downloading, playing a downloaded track, cancelling, deleting, per-row player actions,
 * missing network, a change made during a save, and a download aimed at an older cache file. The
 * base class records broadcasts in events and the last error intent in lastError, and item and
 * cache read the service's live state. Most tests first call waitForBind, so the service is bound
 * and has answered its first loads before any menu item acts on it.
 */
package com.quariria.songs.bryou;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CacheTest extends CacheTestCase {

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndSavesIt() throws Exception {
        download();
        CacheItem item = item(REMOTE);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        File file = new File(cache().getCachePath(REMOTE));
        // The cached file must match the served media file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(AppHost.MEDIA, "river_song.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        assertTrue(events.indexOf("DOWNLOADING") < events.indexOf("DOWNLOADED"));
        // Reading the file back from storage checks that the save reached disk, not just memory.
        AudioCacheMap saved = AudioCacheMap.load(activity, "audio_cache.dat");
        assertTrue(saved.isInCache(REMOTE));
        // progressMax holds the notification maximum read at the last PROGRESS broadcast.
        assertEquals(48044, progressMax);
        // A track already in the cache is not fetched again, and leaves no download notification.
        assertTrue(cache().downloadFile(REMOTE));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // An html answer is refused.
        cache().downloadFile("http://localhost:8765/live/7.html");
        waitFor(() -> item("http://localhost:8765/live/7.html").state == CacheItem.Status.ERROR);
        assertFalse(new File(cache().getCachePath("http://localhost:8765/live/7.html")).exists());
        assertEquals("http://localhost:8765/live/7.html", lastError.getStringExtra("com.quariria.songs.bryou.extra.FILE"));
        assertTrue(lastError.getStringExtra("com.quariria.songs.bryou.extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        AudioService player = host.service(AudioService.class);
        // Tapping row 2 first streams the track. Context item 11 on the same row then downloads
        // it, and the player moves over to the cached file, so isStreaming turns false.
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
        // The menu item is passed straight to onContextItemSelected with no time to run, so the
        // entry is still QUEUED when item 13 cancels it.
        activity.onContextItemSelected(new org.robolectric.fakes.RoboMenu(activity).add(12, 2, 0, ""));
        assertEquals(CacheItem.Status.QUEUED, item(REMOTE).state);
        chooseContext(13, 2);
        waitFor(() -> item(REMOTE).state == CacheItem.Status.CANCELLED);
        // Running on after CANCELLED checks that no late download finishes and writes the file.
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
        // As the assertions show, the item used on row 1 starts playback. The same item on the
        // idle row 0 leaves the player untouched, and on the playing row 1 it pauses.
        chooseContext(14, 1);
        waitFor(player::isPlaying);
        assertEquals("Evening Chime", player.getTrackTitle());
        chooseContext(16, 0);
        assertTrue(player.isPlaying());
        chooseContext(16, 1);
        assertTrue(player.isPaused());
        chooseContext(15, 1);
        waitFor(player::isPlaying);
        // Lets 1200 of host time pass before the progress of 1200 is stored, so the reset by item
        // 18 below is a visible change.
        idleFor(1200);
        cache().setItemProgress("audio/evening_chime.wav", 1200);
        chooseContext(18, 1);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, item("audio/evening_chime.wav").progress);
        // Item 18 also zeroes the stored progress of row 2, which is not playing.
        cache().setItemProgress(REMOTE, 900);
        chooseContext(18, 2);
        assertEquals(0, item(REMOTE).progress);
        chooseContext(17, 1);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
    }

    @Test
    public void aDownloadWithoutNetworkIsNotQueued() throws Exception {
        waitForBind();
        // With no active network, the download item leaves the entry at NONE and stops the
        // foreground. deleteCached returns false because nothing was cached.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        chooseContext(12, 2);
        assertEquals(CacheItem.Status.NONE, item(REMOTE).state);
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertFalse(cache().deleteCached(REMOTE));
    }

    @Test
    public void aChangeMadeWhileASaveIsUnderWayIsSavedNextTime() throws Exception {
        waitForBind();
        host.runUntil(() -> false, 200);
        events.clear();
        // startSave launches AudioCacheSaver. The test takes that intent and runs onHandleIntent
        // itself, so the write is done before the change below is made.
        cache().startSave("audio_cache.dat");
        // The saver writes the cache, and the change comes before its answer is read.
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The short sleep places the status change after the saver's write.
        Thread.sleep(5);
        cache().setItemStatus(REMOTE, CacheItem.Status.QUEUED);
        waitFor(() -> events.contains("SAVED"));
        // A save sent with ONLY_IF_CHANGED must still write, because the change came after the
        // first save. That gives a second SAVED and leaves QUEUED in the file.
        activity.startService(new Intent("com.quariria.songs.bryou.AudioCache.action.SAVE_CACHE", null, activity,
                AudioCacheService.class).putExtra("com.quariria.songs.bryou.extra.ONLY_IF_CHANGED", true));
        waitFor(() -> events.stream().filter("SAVED"::equals).count() == 2);
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(activity, "audio_cache.dat").getState(REMOTE));
    }

    @Test
    public void aDownloadForAnOlderCacheFileIsWrittenIntoThatFile() throws Exception {
        waitForBind();
        // FileDownloader is started directly with a target path and the name of an older cache
        // file. The finished entry must be recorded in that file with this path and DOWNLOADED.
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
