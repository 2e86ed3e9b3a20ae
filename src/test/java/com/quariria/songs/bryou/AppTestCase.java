package com.quariria.songs.bryou;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import streamserver.StreamServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stream server, the host and the screen for each test, and drives the screen as a
 * user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    StreamServer server;
    AppHost host;
    Audio588017 activity;

    @Before
    public void startApp() throws Exception {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio588017_cache.dat", null);
        server = StreamServer.start(8765, AppHost.MEDIA);
        host = new AppHost();
        beforeLaunch();
        activity = host.launch();
    }

    /** Runs before the screen starts. */
    void beforeLaunch() throws Exception {
    }

    @After
    public void stopApp() throws Exception {
        host.shutdown();
        server.stop();
    }

    void waitFor(BooleanSupplier done) throws Exception {
        assertTrue("timed out", host.runUntil(done, 10000));
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    View row(int index) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a control of the screen and lets the app and its services run. */
    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runUntil(() -> false, 50);
    }

    /** Chooses a context menu entry of a group for a track, as the track's menu item carries it. */
    boolean chooseContext(int group, int index) throws Exception {
        MenuItem item = new RoboMenu(activity).add(group, index, 0, "");
        boolean handled = activity.onContextItemSelected(item);
        host.runUntil(() -> false, 50);
        return handled;
    }

    /** The options menu as the screen builds it before showing it. */
    Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Chooses an options menu entry. */
    void chooseOption(int id) throws Exception {
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        host.runUntil(() -> false, 50);
    }

    String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
