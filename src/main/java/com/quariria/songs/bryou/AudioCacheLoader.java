/*
 * Serves requests to load a saved cache map. The reply carries the request's file name and its
 * MERGE_AND_DELETE flag, false when the request had none, so that a receiver can tell which load
 * it answers and what to do with the map.
 */
package com.quariria.songs.bryou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a download cache file into a map, files the map under the file's name with
 * AudioCacheService, and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.quariria.songs.bryou.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.quariria.songs.bryou.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.quariria.songs.bryou.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        try {
            // putCacheMap runs only once load has returned, so a failed read files no map.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            reply.setAction(BROADCAST + "LOADED");
        } catch (FileNotFoundException e) {
            reply.setAction(BROADCAST + "FILE_NOT_FOUND");
        } catch (IOException e) {
            // This also covers a file with the wrong version number and a bad status name, which
            // load wraps in an IOException.
            reply.setAction(BROADCAST + "ERROR");
        }
        // Exactly one reply goes out per request, whichever branch set the action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
