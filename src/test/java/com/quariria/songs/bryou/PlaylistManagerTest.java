/*
 * Tests the playlist manager service's load, save, expand and cancel actions, and how the screen
 * uses them on launch, refresh and return. beforeLaunch registers a receiver that stores each
 * broadcast as its last action segment followed by EXTRA_STATUS. status reads the LoadStatus the
 * manager stores. save passes the shown playlist through setCurrentPlaylist before sending SAVE,
 * since the intent carries only the file name. relaunch, settle and refresh order the screen and
 * service steps so that each assertion sees a finished step.
 */
package com.quariria.songs.bryou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistManagerTest extends AppTestCase {
    final List<String> broadcasts = new ArrayList<>();

    @Override
    void beforeLaunch() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // Each action is the manager's prefix plus "broadcast." plus the event name.
            filter.addAction(Audio588017_PlaylistManager.getActionPrefix() + "broadcast." + event);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the last dot. A broadcast without a status is recorded with
                // "null", as in "PLAYLIST_SAVED null".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(Audio588017_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);
    }

    Playlist shownPlaylist() {
        // Reads the playlist from the list adapter, that is, the one on screen.
        return ((PlaylistAdapter) list().getAdapter()).playlist;
    }

    LoadStatus status() {
        return Audio588017_PlaylistManager.getStatus(activity);
    }

    Intent managerIntent(String action) {
        return new Intent(action, null, activity, Audio588017_PlaylistManager.class)
                .putExtra(Audio588017_PlaylistManager.EXTRA_FILENAME, Playlist.PlaylistFile.NAME);
    }

    /** Saves the shown playlist as the screen does, through the manager's SAVE. */
    void save() throws Exception {
        Audio588017_PlaylistManager.setCurrentPlaylist(shownPlaylist());
        activity.startService(managerIntent(Audio588017_PlaylistManager.ACTION_SAVE));
        waitFor(() -> broadcasts.contains("PLAYLIST_SAVED null"));
        assertEquals(LoadStatus.SAVED, status());
    }

    void relaunch() throws Exception {
        host.controller.pause().stop().destroy();
        activity = host.launch();
    }

    File playlistFile() {
        return activity.getFileStreamPath(Playlist.PlaylistFile.NAME);
    }

    @Test
    public void aSavedPlaylistIsLoadedOnTheNextStart() throws Exception {
        shownPlaylist().setCurrentIndex(2);
        save();
        // The saved file is JSON holding the playlist id and a savedTime, which must fall within
        // the last minute.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
        assertEquals("Audio588017/playlist_1027041_833090_588017", saved.getString("id"));
        assertTrue(System.currentTimeMillis() - saved.getLong("savedTime") < 60000);

        relaunch();
        // On relaunch the file is loaded: four tracks, current index 2 restored, and track 3 still
        // LIVE.
        assertTrue(broadcasts.contains("PLAYLIST_LOADED null"));
        Playlist loaded = shownPlaylist();
        assertEquals(4, loaded.size());
        assertEquals("River Song", loaded.trackAt(2).title);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioItem.Source.LIVE, loaded.trackAt(3).source);
        assertNotNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void aStalePlaylistIsExpandedAgainAndSaved() throws Exception {
        save();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
        // Moving savedTime back two days makes the file stale. On launch the manager reports
        // NOT_LOADED STALE, and the screen expands the list again and saves it with a newer time.
        saved.put("savedTime", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(playlistFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));

        relaunch();
        waitFor(() -> status() == LoadStatus.SAVED);
        assertTrue(broadcasts.contains("PLAYLIST_NOT_LOADED STALE"));
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED null"));
        assertEquals(4, shownPlaylist().size());
        JSONObject resaved = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
        assertTrue(resaved.getLong("savedTime") > saved.getLong("savedTime"));
    }

    @Test
    public void refreshSpinsUntilTheExpandedListShowsAndKeepsThePlayingTrack() throws Exception {
        save();
        relaunch();
        row(2).performClick();
        AudioService service = host.service(AudioService.class);
        waitFor(service::isPlaying);
        Playlist before = shownPlaylist();

        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While refreshing, the menu item shows a ProgressBar, which is removed once the new list
        // is shown and saved.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // before is compared by identity, so a new Playlist object means the expanded list is on
        // screen.
        waitFor(() -> shownPlaylist() != before && status() == LoadStatus.SAVED);
        assertNull(refresh.getActionView());
        // The service takes over the new list and keeps index 2, with River Song still playing.
        assertTrue(service.getPlaylist() == shownPlaylist());
        assertEquals(2, shownPlaylist().getCurrentIndex());
        assertEquals("River Song", service.getCurrentItem().title);
    }

    /** Chooses Refresh and waits for the expanded list and its save. */
    void refresh() throws Exception {
        // Uses a RoboMenuItem, which has no action view, so only the list swap and the save are
        // awaited.
        Playlist before = shownPlaylist();
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh));
        waitFor(() -> shownPlaylist() != before && status() == LoadStatus.SAVED);
    }

    @Test
    public void nextAfterTwoRefreshesPlaysTheTrackAfterThePlayingOne() throws Exception {
        row(2).performClick();
        AudioService service = host.service(AudioService.class);
        waitFor(service::isPlaying);
        refresh();
        refresh();
        // After two refreshes the playing index is still 2, so next plays index 3, Tone Radio.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.next);
        waitFor(service::isPlaying);
        assertEquals("Tone Radio", service.getTrackTitle());
    }

    @Test
    public void aRefreshInShuffleModePlaysInAShuffledOrder() throws Exception {
        click(R.id.indicator_shuffle);
        row(2).performClick();
        AudioService service = host.service(AudioService.class);
        waitFor(service::isPlaying);
        refresh();
        click(R.id.next);
        waitFor(service::isPlaying);
        Playlist playing = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        List<AudioItem> order = playing.shuffledTracks;
        assertEquals(4, order.size());
        // Next follows the shuffled order: the track after track 2's position, wrapping with % 4
        // over the four entries.
        assertSame(order.get((order.indexOf(playing.trackAt(2)) + 1) % 4), service.getCurrentItem());
    }

    @Test
    public void loadingWithoutAFileAndSavingWithoutAPlaylistReportTheirErrors() throws Exception {
        // LOAD without a saved file reports NOT_FOUND, after which the screen expands a new list
        // and saves it.
        activity.startService(managerIntent(Audio588017_PlaylistManager.ACTION_LOAD));
        waitFor(() -> broadcasts.contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
        // The screen expands a new playlist instead, and saves it.
        waitFor(() -> broadcasts.contains("PLAYLIST_SAVED null"));

        // SAVE with no current playlist reports ERROR_SAVING and stores that status.
        Audio588017_PlaylistManager.setCurrentPlaylist(null);
        activity.startService(managerIntent(Audio588017_PlaylistManager.ACTION_SAVE));
        waitFor(() -> broadcasts.contains("ERROR ERROR_SAVING"));
        assertEquals(LoadStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsTheLoadAndTheExpandThatFollowIt() throws Exception {
        save();
        // CANCEL is sent before LOAD, so that load is cancelled. The second CANCEL comes before
        // refresh's EXPAND, which is cancelled too.
        activity.startService(new Intent(Audio588017_PlaylistManager.ACTION_CANCEL, null, activity,
                Audio588017_PlaylistManager.class));
        activity.startService(managerIntent(Audio588017_PlaylistManager.ACTION_LOAD));
        waitFor(() -> broadcasts.contains("ERROR CANCELLED_LOADING"));

        activity.startService(new Intent(Audio588017_PlaylistManager.ACTION_CANCEL, null, activity,
                Audio588017_PlaylistManager.class));
        chooseOptionLater();
        waitFor(() -> broadcasts.contains("ERROR CANCELLED_EXPANDING"));
        // A new manager after the cancelled one has stopped works again.
        settle();
        activity.startService(managerIntent(Audio588017_PlaylistManager.ACTION_LOAD));
        waitFor(() -> broadcasts.contains("PLAYLIST_LOADED null"));
    }

    /** Sends the EXPAND that refresh sends, without letting the services run first. */
    void chooseOptionLater() {
        // Returns without waiting, so the EXPAND is queued behind the CANCEL already sent.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh));
    }

    /** Lets the screen's own saves run to their end, the manager then stopping. */
    void settle() throws Exception {
        // The manager is gone and no start request is waiting. peekNextStartedService reads
        // without consuming.
        waitFor(() -> host.service(Audio588017_PlaylistManager.class) == null
                && shadowOf(host.app).peekNextStartedService() == null);
    }

    @Test
    public void returningToTheScreenReloadsOrExpandsAnExpandablePlaylist() throws Exception {
        save();
        relaunch();
        // Stop, settle, then restart: for a saved playlist the screen sends LOAD first.
        // getNextStartedService consumes that request.
        host.controller.pause().stop();
        settle();
        host.controller.restart();
        assertEquals(Audio588017_PlaylistManager.ACTION_LOAD, shadowOf(host.app).getNextStartedService().getAction());

        host.controller.start().resume().pause().stop();
        settle();
        // Forcing the stored status to EXPANDED makes the next restart send EXPAND instead of
        // LOAD.
        activity.getSharedPreferences(Audio588017_PlaylistManager.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putString("STATUS", LoadStatus.EXPANDED.name()).commit();
        host.controller.restart();
        assertEquals(Audio588017_PlaylistManager.ACTION_EXPAND, shadowOf(host.app).getNextStartedService().getAction());
    }
}
