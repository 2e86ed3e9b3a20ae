/*
 * Removes dialog 3 from the owning Audio588017 screen and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.quariria.songs.bryou;

import android.widget.Toast;

final class TrackInfoMissingRunnable
        implements Runnable {
    final Audio588017 owner;

    TrackInfoMissingRunnable(Audio588017 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
