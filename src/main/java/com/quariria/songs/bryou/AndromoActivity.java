package com.quariria.songs.bryou;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the action bar, and gives the hooks that
 * each screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a parent screen named in the manifest can be navigated up to.
     */
    static class ParentResolver {
        boolean isReachable(Activity activity, String style) {
            try {
                return activity.getPackageManager()
                        .getActivityInfo(activity.getComponentName(), 0).parentActivityName != null;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called once the screen may show its ads. */
    public void onDelayedAdLoad() {
    }

    /** Called when the toolbar's colours are known; -1 stands for no colour. */
    protected void onToolbarSwatchReady(int swatchRgba, int tintRgba) {
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showHome) {
        return super.onCreateOptionsMenu(menu);
    }
}
