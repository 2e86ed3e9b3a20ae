/*
 * Robolectric tests of the playlist screen as it first appears: its title, idle player controls
 * and the four shipped rows, the long-press track menu and its Share entry, the options menu's
 * checked modes, and how AspectRatioImageView sizes itself under given measure specs and
 * attributes.
 */
package com.quariria.songs.bryou;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreenTest extends AppTestCase {

    @Test
    public void firstStartShowsIdleControlsAndTheShippedTracks() {
        assertEquals("Playlist", activity.getSupportActionBar().getTitle());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // The adapter holds four rows, so row 3 below is the last.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Morning Bell", ((android.widget.TextView) row(0)).getText().toString());
        assertEquals("Tone Radio", ((android.widget.TextView) row(3)).getText().toString());
    }

    @Test
    public void longPressOpensTheTrackMenuAndItsEntriesReachTheScreen() throws Exception {
        // Row 1 is Evening Chime, as the share text at the end shows.
        row(1).performLongClick();
        AlertDialog menu = (AlertDialog) latestDialog();
        ListView entries = menu.getListView();
        assertEquals(5, entries.getCount());
        assertEquals("Track info", entries.getAdapter().getItem(0).toString());
        assertEquals("Share", entries.getAdapter().getItem(4).toString());
        // Entry 4 is Share; the text it starts an activity with names the long-pressed row.
        shadowOf(menu).clickOnItem(4);
        // The condition never holds, so the host runs its full 50 before the check.
        host.runUntil(() -> false, 50);
        assertEquals("Listening to Evening Chime",
                shadowOf(activity).getNextStartedActivity().getStringExtra(android.content.Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuHasNoRefreshForABuiltListAndChecksTheStoredModes() throws Exception {
        // The repeat mode is stored before the menu is built, so the checked repeat item has to
        // come from this stored value.
        activity.getSharedPreferences("com.quariria.songs.bryou.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Menu menu = optionsMenu();
        // A list that is already built offers no refresh item.
        assertNull(menu.findItem(R.id.refresh));
        // With no shuffle mode stored, off is the checked item.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        chooseOption(R.id.goto_current_track);
        // With no current track, the jump only shows a toast.
        assertEquals("No current track", latestToast());
    }

    @Test
    public void aspectRatioImageViewFollowsTheWidthWithinItsParentsShare() {
        FrameLayout parent = new FrameLayout(activity);
        // This id is what the image's parentId attribute points at.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentId, "@id/recycler").build());
        image.setImageResource(R.drawable.ic_play);
        parent.addView(image);
        // The width is exactly 300 and the height at most 600, inside a parent laid out at 400 by
        // 600.
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        // The width is held to half the parent's 400, and the square icon's height follows it.
        assertEquals(300, image.getMeasuredWidth());
        // The width keeps the exact 300, while the height comes out at 200, the 0.5 ratio of the
        // parent's 400.
        assertEquals(200, image.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFitsTheWidthWhereTheHeightIsFree() {
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build());
        image.setImageResource(R.drawable.ic_play);
        // As in a vertical scroll container, which leaves the height unspecified.
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, image.getMeasuredWidth());
        // The free height follows the 300 width, which gives a square.
        assertEquals(300, image.getMeasuredHeight());
    }
}
