package com.quariria.songs.bryou;

/**
 * Receives the status report of one live stream item and hands it to the owner.
 */
final class ArtworkCallback
        implements PlaylistLoader.Listener {
    final Audio588017 owner;

    final AudioItem audioItem;

    ArtworkCallback(Audio588017 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        this.owner.showStreamTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onStatus(String url, int status)
    {
        // Only a failed fetch and a page that is no status page keep the address; all other
        // statuses are ignored.
        switch (status)
        {
            case PlaylistLoader.STATUS_FETCH_FAILED:
            case PlaylistLoader.STATUS_NOT_A_STATUS_PAGE:
                this.owner.lastBadHtml = url;
                break;
        }
    }
}
