/*
 * Robolectric tests of the track info dialog opened from a row's context menu for local, asset,
 * remote and live stream rows, with a wait dialog shown while the info is gathered. trackInfo
 * clears the activity's showingTrackInfo flag, makes the choice and waits for a showing dialog
 * that holds the title view, and field reads a view's text only while it is visible. The tests
 * also check the activity's pending item, task and lastBadHtml state, as well as cancellation, a
 * missing asset, and recreation both during and after the wait.
 */
package com.quariria.songs.bryou;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TrackInfoTest extends AppTestCase {
    /**
     * Multi-line fields join their lines with the platform separator, so the expected text is
     * built with it.
     */
    static final String NL = System.getProperty("line.separator");

    /** Chooses "Track info" for a row and waits for the info dialog. */
    Dialog trackInfo(int index) throws Exception {
        // Cleared first, so the wait below ends on this request's dialog and not on one shown
        // earlier.
        activity.showingTrackInfo = false;
        chooseContext(6, index);
        // The title view check rules out the wait dialog, which is a ProgressDialog.
        waitFor(() -> activity.showingTrackInfo && latestDialog() != null && latestDialog().isShowing()
                && latestDialog().findViewById(R.id.title_text) != null);
        return latestDialog();
    }

    static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view, GONE or INVISIBLE, gives null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aLocalTrackShowsItsTagsAndDescription() throws Exception {
        Dialog dialog = trackInfo(0);
        assertEquals("Morning Bell", field(dialog, R.id.title_text));
        assertEquals("Bell Ringers", field(dialog, R.id.artist_text));
        assertEquals("Daybreak", field(dialog, R.id.album_text));
        assertEquals("2024", field(dialog, R.id.year_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("A single bell tone to start the day.", field(dialog, R.id.description_text));
        // Once the dialog shows, the activity keeps neither a pending item nor a task.
        assertNull(activity.pendingTrackInfoItem);
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void eachTrackInfoShowsItsOwnRowAndClosesTheWaitDialog() throws Exception {
        trackInfo(1).dismiss();
        Dialog dialog = trackInfo(0);
        assertEquals("Morning Bell", field(dialog, R.id.title_text));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void aRemoteTrackShowsTheTagsAtItsAddress() throws Exception {
        Dialog dialog = trackInfo(2);
        assertEquals("River Band", field(dialog, R.id.artist_text));
        assertEquals("Currents", field(dialog, R.id.album_text));
    }

    @Test
    public void aLiveStreamShowsWhatItsServerReports() throws Exception {
        // Opening /live/ and reading from it keeps one listener connected, so the status page
        // reports one current, one unique and one peak listener.
        try (InputStream listener = new URL("http://localhost:8765/live/").openStream()) {
            listener.read(new byte[100]);
            Dialog dialog = trackInfo(3);
            // The title joins the row's name and the reported song, with a blank line between
            // them.
            assertEquals("Tone Radio" + NL + NL + "steady tone", field(dialog, R.id.title_text));
            // The remaining lines come from the status line's max and bitrate fields.
            assertEquals("Stream is online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
                    + "Max listeners: 32" + NL + "Bitrate: 64 kbps", field(dialog, R.id.shoutcast_text));
            assertNull(field(dialog, R.id.artist_text));
        }
    }

    @Test
    public void aFailedStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        server.stop();
        Dialog dialog = trackInfo(3);
        assertEquals("Tone Radio", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        // The address of the failed status page is kept on the activity.
        assertEquals("http://localhost:8765/live/", activity.lastBadHtml);

        dialog.dismiss();
        activity.showingTrackInfo = false;
        // Chooses the same entry directly, with group 6 and item 3; because the address is
        // remembered as bad, no task is started.
        activity.onContextItemSelected(new org.robolectric.fakes.RoboMenu(activity).add(6, 3, 0, ""));
        assertNull(activity.trackInfoTask);
        waitFor(() -> activity.showingTrackInfo);
        assertEquals("Tone Radio", field(latestDialog(), R.id.title_text));
    }

    @Test
    public void aMissingAssetOrItemClosesTheWaitDialog() throws Exception {
        ((PlaylistAdapter) list().getAdapter()).playlist.trackAt(1).uri = "audio/missing.wav";
        // Row 1 now points at an asset that does not exist, yet the dialog still shows its title
        // and description while its tags stay hidden.
        Dialog dialog = trackInfo(1);
        assertEquals("Evening Chime", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.artist_text));
        assertEquals("Two soft tones for the evening.", field(dialog, R.id.description_text));

        // Asking for dialog id 3 at this point yields the failure toast instead.
        activity.showDialog(3);
        host.runUntil(() -> false, 50);
        assertEquals("Unable to get track info", latestToast());
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheTask() throws Exception {
        server.stop();
        // A stream server that takes the request and never answers.
        try (ServerSocket silent = new ServerSocket(8765, 1, InetAddress.getLoopbackAddress())) {
            // The socket takes the freed port with a backlog of 1, so the app's connection
            // completes while nothing reads or answers it, and the task stays waiting.
            activity.onContextItemSelected(new org.robolectric.fakes.RoboMenu(activity).add(6, 3, 0, ""));
            TrackInfoTask task = activity.trackInfoTask;
            ((ProgressDialog) latestDialog()).cancel();
            host.runUntil(() -> false, 100);
            // Cancelling the wait dialog cancelled its task and cleared the activity's track info
            // state.
            assertTrue(task.isCancelled());
            assertNull(activity.trackInfoTask);
            assertNull(activity.pendingTrackInfoItem);
            assertFalse(activity.showingTrackInfo);
        }
    }

    @Test
    public void turningTheDeviceBringsTheDialogBack() throws Exception {
        trackInfo(0);
        // Recreation replaces the activity, so the field is reassigned before anything is read.
        host.controller.recreate();
        activity = host.controller.get();
        host.runUntil(() -> false, 50);
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning Bell", field(dialog, R.id.title_text));
        assertEquals("Bell Ringers", field(dialog, R.id.artist_text));
    }

    @Test
    public void turningTheDeviceWhileWaitingAndTheSavedPlaylistLoadsBringsTheInfo() throws Exception {
        // Makes the screen's playlist current and saves it under the playlist file name, then
        // waits until the manager reports SAVED.
        Audio588017_PlaylistManager.setCurrentPlaylist(((PlaylistAdapter) list().getAdapter()).playlist);
        activity.startService(new Intent(Audio588017_PlaylistManager.ACTION_SAVE, null, activity,
                Audio588017_PlaylistManager.class).putExtra(Audio588017_PlaylistManager.EXTRA_FILENAME,
                Playlist.PlaylistFile.NAME));
        waitFor(() -> Audio588017_PlaylistManager.getStatus(activity) == LoadStatus.SAVED);
        activity.onContextItemSelected(new org.robolectric.fakes.RoboMenu(activity).add(6, 0, 0, ""));
        // The activity is recreated while the info is still pending; the new activity has to load
        // the saved playlist and then show row 0's info.
        host.controller.recreate();
        activity = host.controller.get();
        waitFor(() -> activity.showingTrackInfo && latestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Bell Ringers", field(latestDialog(), R.id.artist_text));
    }
}
