/*
 * Host part: Robolectric keeps its own record of an Activity's managed dialogs, which prepares a
 * dialog only when it is first made and closes nothing on removeDialog. This shadow, registered in
 * robolectric.properties, hands showDialog, dismissDialog and removeDialog to the framework's own
 * code, so that onPrepareDialog runs on every show, as on a device.
 */
package com.quariria.songs.bryou;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, activity).removeDialog(id);
    }

    /** The framework's own managed dialog methods. */
    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
