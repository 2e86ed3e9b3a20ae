/*
 * Records a finished download in a named cache map and writes that map back to its app-private
 * file. The map comes from AudioCacheService when it holds one under that name. Otherwise it is
 * read from the file, and a missing file starts an empty map. The reply starts as ERROR and turns
 * into SAVED only after save returns, so any IOException is answered as ERROR. The reply copies
 * every extra of the request, so a listener can tell which download it answers.
 */
package com.quariria.songs.bryou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes a finished download into a cache file that is no longer the current one, and answers
 * SAVED or ERROR with the download's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.quariria.songs.bryou.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.quariria.songs.bryou.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground under the shared download notification while the queue is worked.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.quariria.songs.bryou.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent reply = new Intent(BROADCAST + "ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the downloaded file's own name, without its directory, is passed to the map.
            map.setPath(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            reply.setAction(BROADCAST + "SAVED");
        } catch (IOException ignored) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
