package com.quariria.songs.bryou;

/**
 * One track's entry in the download cache: its file, its state and its play position.
 */
final class CacheItem {

    enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** Set while the downloaded file is known to be there. */
    boolean pinned;
    /** The file's name in the cache directory; empty when it has none. */
    String filePath = "";
    Status state = Status.NONE;
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
