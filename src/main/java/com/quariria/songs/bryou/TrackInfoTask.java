package com.quariria.songs.bryou;

import android.os.AsyncTask;

/**
 * A background fetch of a track's details that the screen can cancel.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
