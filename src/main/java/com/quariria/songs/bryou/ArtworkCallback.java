package com.quariria.songs.bryou;

/**
 * Receives the playlist load for one audio item and hands the result to the owner.
 */
final class ArtworkCallback
        implements PlaylistLoader.Listener {
    final Audio588017 owner;

    final AudioItem audioItem;

    ArtworkCallback(Audio588017 paramAudio588017, AudioItem paramAudioItem)
    {
        this.owner = paramAudio588017;
        this.audioItem = paramAudioItem;
    }

    @Override
    public final void onResult(StreamMetadata playlistResult)
    {
        this.owner.showConfirmDialog(this.audioItem, playlistResult);
    }

    @Override
    public final void onStatus(String html, int status)
    {
        // Only statuses -1 and -3 keep the returned html; all other statuses are ignored.
        switch (status)
        {
            case -1:
            case -3:
                this.owner.lastBadHtml = html;
                break;
        }
    }
}
