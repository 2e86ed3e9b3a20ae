package com.quariria.songs.bryou;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService files under a name to the app-private file of that name,
 * and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.quariria.songs.bryou.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.quariria.songs.bryou.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Shows that a service started in the foreground is at work, on the download channel. */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        Intent reply = new Intent(BROADCAST + "ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        if (map != null) {
            try {
                map.save(this, filename);
                reply.setAction(BROADCAST + "SAVED");
            } catch (IOException ignored) {
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
