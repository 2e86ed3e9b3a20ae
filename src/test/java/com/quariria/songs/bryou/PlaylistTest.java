/*
 * Unit tests of Playlist on its own. The playlist helper expands three tracks, with sources local,
 * remote and live, through PlaylistExpander. The tests check advance and previous under each
 * repeat and shuffle mode, matching by id, track kinds and a cancelled expansion. As the
 * assertions show, advance returns the new index, or -1 when an automatic advance reaches the end
 * with repeat off.
 */
package com.quariria.songs.bryou;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Tones");
        String[] files = {"a.wav", "b.wav", "c.wav"};
        // Four parallel arrays: file names, titles, empty strings and sources, one entry per
        // track.
        return expander.expand(files, new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"local", "remote", "live"}).build();
    }

    @Test
    public void theEndOfATrackObeysTheRepeatModeAndManualNextWraps() {
        Playlist playlist = playlist("p");
        playlist.setCurrentIndex(2);
        // At the last index, an automatic advance with repeat off returns -1 and keeps index 2. A
        // manual advance wraps to 0.
        assertEquals(-1, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.advance(Playlist.AdvanceMode.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current index 0.
        assertEquals(0, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from 0 wraps to 2, and an automatic advance from 2 wraps to 0.
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, previous from 0 stays at 0.
        assertEquals(0, playlist.previous());
    }

    @Test
    public void shuffledPlaylistsPlayInTheirShuffledOrder() {
        Playlist playlist = playlist("p");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A fixed shuffled order of 2, 0, 1 makes the result known. From 2 the advances go to 0,
        // then 1, then -1 at the end of that order. previous from 1 returns 0.
        playlist.shuffledTracks = new ArrayList<>(Arrays.asList(playlist.trackAt(2), playlist.trackAt(0),
                playlist.trackAt(1)));
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(-1, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.previous());
    }

    @Test
    public void playlistsMatchByIdAndTracksKnowTheirKind() {
        assertTrue(playlist("p").matches(playlist("p")));
        assertFalse(playlist("p").matches(playlist("q")));
        // matches is false for null, and trackAt past the end returns null.
        assertFalse(playlist("p").matches(null));
        Playlist playlist = playlist("p");
        assertTrue(playlist.trackAt(0).isLocal());
        assertFalse(playlist.trackAt(0).isDownloadable());
        assertTrue(playlist.trackAt(1).isDownloadable());
        assertTrue(playlist.trackAt(1).isShareable());
        assertTrue(playlist.trackAt(2).source.isLive());
        assertFalse(playlist.trackAt(2).isDownloadable());
        assertEquals(null, playlist.trackAt(3));
    }

    @Test
    public void aCancelledExpandStopsAddingTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "Tones");
        // Cancelling before expand adds no tracks, and the expander reports itself cancelled.
        expander.cancel();
        assertEquals(0, expander.expand(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""},
                new String[] {"local"}).build().size());
        assertTrue(expander.isCancelled());
    }
}
