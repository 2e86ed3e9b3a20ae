package com.quariria.songs.bryou;

/**
 * Loads what a live stream's server reports about it.
 */
interface PlaylistLoader {
    /** The address could not be fetched. */
    int STATUS_FETCH_FAILED = -1;
    /** The answer was not a status page. */
    int STATUS_NOT_A_STATUS_PAGE = -3;

    interface Listener {
        void onResult(StreamMetadata result);

        /** A failed request: url is the address asked, status one of the STATUS_ values. */
        void onStatus(String url, int status);
    }
}
