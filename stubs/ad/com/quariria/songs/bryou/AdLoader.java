/*
 * Stand-in for the ad service: it loads no ads. Each screen hands it the layout that would hold
 * its ad; the layout stays empty and hidden.
 */
package com.quariria.songs.bryou;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdLoader {
    private AdLoader() {
    }

    static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
