/*
 * Declares what clients can ask of the download cache. Every call but deleteCached names the track
 * by its address, fromUri. AudioCacheMap.setStatus passes that address as StatusListener's key.
 */
package com.quariria.songs.bryou;

import android.app.PendingIntent;

/**
 * What the download cache offers its clients.
 */
interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemFlag(String fromUri, boolean flag);

    boolean isInCache(String fromUri);

    String getCachePath(String fromUri);

    boolean hasEntry(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean deleteCached(String name);

    boolean downloadFile(String fromUri);

    boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
