/*
 * Drives the player screen through row taps, buttons, the seek bar and the options menu, and
 * checks both the AudioService state and the views that mirror it. tapRow waits until the service
 * is playing, or until it has stopped with a title other than "No track", which covers tracks that
 * fail to play. Tests use the host's time control to pass track ends and the paused-time blink.
 * They cycle or relaunch the controller to check that state outlives the screen.
 */
package com.quariria.songs.bryou;

import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends AppTestCase {

    AudioService service() {
        return host.service(AudioService.class);
    }

    void tapRow(int index) throws Exception {
        row(index).performClick();
        // && binds tighter than ||, so the wait ends on playing, or on stopped with a real title
        // shown.
        waitFor(() -> service().isPlaying() || service().getPlayerState() == AudioService.PlayerState.Stopped
                && !"No track".equals(text(R.id.track_title)));
    }

    String rowText(int index) {
        return ((android.widget.TextView) row(index)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheControlsFollow() throws Exception {
        tapRow(1);
        assertTrue(service().isPlaying());
        assertEquals("Evening Chime", text(R.id.track_title));
        // Evening Chime lasts 2000, which becomes the seek bar maximum and is shown as 0:02.
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The playing row is marked with a play symbol before its title.
        assertEquals("\u25B6 Evening Chime", rowText(1));
        // After 1100 of host time the current time reads 0:01, since partial seconds are not
        // rounded up.
        idleFor(1100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndStopResetsTheControls() throws Exception {
        tapRow(0);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play));
        // While paused, the current time hides after 600 and shows again after another 500, so it
        // blinks.
        idleFor(600);
        assertFalse(shown(R.id.time_current));
        idleFor(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertTrue(service().isPlaying());
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        // Stop from the options menu when already stopped keeps the state Stopped.
        chooseOption(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
    }

    @Test
    public void tappingAnotherRowWhilePausedPlaysThatRow() throws Exception {
        tapRow(0);
        click(R.id.pause);
        tapRow(1);
        assertEquals("Evening Chime", service().getTrackTitle());
        assertEquals("Evening Chime", text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveTheServiceOrOnlyTheCursor() throws Exception {
        // While the service holds another screen's playlist, only this list's cursor moves.
        Playlist other = new Playlist.PlaylistExpander("another/playlist", "Other").build();
        // With another screen's playlist in the service, next moves only this list's marker to row
        // 0. The service stays stopped and keeps the other playlist.
        service().setPlaylist(other);
        click(R.id.next);
        assertEquals("\u25B6 Morning Bell", rowText(0));
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertTrue(service().getPlaylist() == other);
        // Tapping a row hands this list to the service, so next and prev now change the service's
        // track.
        tapRow(0);
        click(R.id.next);
        waitFor(() -> service().isPlaying());
        assertEquals("Evening Chime", service().getTrackTitle());
        click(R.id.prev);
        waitFor(() -> service().isPlaying());
        assertEquals("Morning Bell", service().getTrackTitle());
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() throws Exception {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.runUntil(() -> false, 20);
        assertEquals(1500, service().getCurrentPosition());
        // 1500 shows as 0:01, truncated like the running time.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSays() throws Exception {
        tapRow(0);
        // Running past the end of the first track moves on to Evening Chime in the default mode.
        idleFor(2100);
        waitFor(() -> service().isPlaying());
        assertEquals("Evening Chime", service().getTrackTitle());

        // Each click cycles the repeat mode, and a toast names the new one: single, all, then off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", latestToast());
        idleFor(2100);
        waitFor(() -> service().isPlaying());
        assertEquals("Evening Chime", service().getTrackTitle());

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", latestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", latestToast());
        // Off: the list plays on to its last track and stops there.
        service().getPlaylist().setCurrentIndex(3);
        click(R.id.play);
        waitFor(() -> service().isPlaying());
        idleFor(3600100);
        waitFor(() -> service().getPlayerState() == AudioService.PlayerState.Stopped);
    }

    @Test
    public void shuffleAndRepeatChoicesAreKeptForTheNextStart() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", latestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        // Turning shuffle on builds a shuffled order holding all four tracks.
        assertEquals(4, service().getPlaylist().shuffledTracks.size());
        chooseOption(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        Context context = activity;
        assertEquals("SHUFFLE", context.getSharedPreferences("com.quariria.songs.bryou.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        // After a full destroy and relaunch, the menu checks and the repeat icon must come from
        // the stored choices.
        host.controller.pause().stop().destroy();
        activity = host.launch();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable())
                        .getCreatedFromResId());
        chooseOption(R.id.shuffle_mode_off);
        // Turning shuffle off is stored as SEQUENTIAL.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getStoredShuffleMode());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        tapRow(2);
        chooseOption(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text joins the title and the track's URI.
        assertEquals("Listening to River Song http://localhost:8765/media/river_song.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void comingBackShowsTheServicesState() throws Exception {
        tapRow(1);
        // Leaving and returning while playing must show the pause button and the service's title.
        host.controller.pause().stop();
        host.runUntil(() -> false, 50);
        host.controller.restart().start().resume();
        waitFor(() -> shown(R.id.pause));
        assertEquals("Evening Chime", text(R.id.track_title));
        click(R.id.pause);
        // After pausing, a return shows the play button, and the time keeps blinking.
        host.controller.pause().stop();
        host.controller.restart().start().resume();
        host.runUntil(() -> false, 50);
        assertTrue(shown(R.id.play));
        idleFor(600);
        assertFalse(shown(R.id.time_current));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() throws Exception {
        // The shadow player throws for this source, so the screen shows the failure in the title
        // area while the service keeps the item current.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/media/river_song.wav"),
                new IOException("no decoder"));
        tapRow(2);
        assertEquals("Unable to play River Song", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertNotNull(service().getCurrentItem());
    }
}
