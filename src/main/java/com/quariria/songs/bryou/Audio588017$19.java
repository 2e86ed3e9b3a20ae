package com.quariria.songs.bryou;

import android.widget.Toast;

final class Audio588017$19
        implements Runnable {
    final Audio588017 owner;

    Audio588017$19(Audio588017 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
