/*
 * Checks that the cache service loads the cache file written before the screen starts, merges in
 * the screen's older file and then removes it, and that binding again brings each entry in line
 * with the files on disk and with the player. prepare writes both files through the base class's
 * beforeLaunch hook, so they exist when the service first loads. loaded waits for one LOADED
 * broadcast per file. comeBack cycles the activity controller so the screen binds the cache again.
 */
package com.quariria.songs.bryou;

import android.content.Intent;

import org.junit.Test;


import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cache as saved by an earlier run: the service's own file and the screen's older one.
 */
public class CacheFileTest extends CacheTestCase {
    static final String EVENING = "audio/evening_chime.wav";
    static final String MORNING = "audio/morning_bell.wav";

    @Override
    void prepare() throws Exception {
        // REMOTE is saved as DOWNLOADED and flagged, and is given a file on disk below. EVENING is
        // also DOWNLOADED but gets no file, so binding again later must reset it.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(REMOTE, "river.wav");
        saved.setFlag(REMOTE, true);
        saved.setStatus(REMOTE, CacheItem.Status.DOWNLOADED);
        saved.setPath(EVENING, "evening.wav");
        saved.setStatus(EVENING, CacheItem.Status.DOWNLOADED);
        saved.save(host.app, "audio_cache.dat");
        // Creates the cache directory and writes a one-byte file at REMOTE's path, so only
        // REMOTE's saved entry has a file behind it.
        new File(saved.getDirectory()).mkdirs();
        Files.write(new File(saved.getPath(REMOTE)).toPath(), new byte[] {1});
        // The second map holds only a progress of 700 for MORNING. The first test expects this
        // value to reach the service's cache after the merge.
        AudioCacheMap screens = new AudioCacheMap(null);
        screens.setProgress(MORNING, 700);
        screens.save(host.app, "Audio588017_cache.dat");
    }

    void loaded() throws Exception {
        // Two LOADED broadcasts are needed, one for each saved file, before the merged state can
        // be checked.
        waitFor(() -> events.stream().filter("LOADED"::equals).count() == 2);
    }

    /** Leaves the screen and comes back, binding the cache again. */
    void comeBack() throws Exception {
        host.controller.pause().stop();
        // A condition that is never true just lets the host run for the given span, so the stop is
        // handled before the restart.
        host.runUntil(() -> false, 50);
        host.controller.restart().start().resume();
        host.runUntil(() -> false, 300);
    }

    @Test
    public void theSavedCacheIsLoadedAndTheScreensOldCacheMergedIn() throws Exception {
        loaded();
        assertTrue(cache().isInCache(REMOTE));
        assertEquals(700, item(MORNING).progress);
        // After the merge the older file is gone from storage and is marked as not found, so it is
        // not merged a second time.
        assertFalse(activity.getFileStreamPath("Audio588017_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(activity, "Audio588017_cache.dat"));

        // A file that can't be read leaves the cache as it is.
        Files.write(activity.getFileStreamPath("broken.dat").toPath(), new byte[] {0, 0, 0, 9});
        // Clearing events lets the wait below see only the ERROR caused by the unreadable file.
        events.clear();
        activity.startService(new Intent("com.quariria.songs.bryou.AudioCache.action.LOAD_CACHE", null,
                activity, AudioCacheService.class).putExtra("com.quariria.songs.bryou.extra.FILENAME", "broken.dat"));
        waitFor(() -> events.contains("ERROR"));
        assertTrue(cache().isInCache(REMOTE));
    }

    @Test
    public void bindingAgainBringsTheEntriesInLineWithTheFilesAndThePlayer() throws Exception {
        loaded();
        // Row 0 holds Morning Bell, so playing it should show MORNING as PLAYING once the screen
        // binds again.
        row(0).performClick();
        waitFor(host.service(AudioService.class)::isPlaying);
        comeBack();
        // EVENING has no file on disk, so its DOWNLOADED state drops to NONE. REMOTE keeps its pin
        // because its file exists.
        waitFor(() -> item(EVENING).state == CacheItem.Status.NONE);
        assertEquals(CacheItem.Status.PLAYING, item(MORNING).state);
        assertTrue(item(REMOTE).pinned);

        // Deleting REMOTE's file and binding again must clear its pin as well.
        new File(cache().getCachePath(REMOTE)).delete();
        comeBack();
        waitFor(() -> !item(REMOTE).pinned);
    }
}
