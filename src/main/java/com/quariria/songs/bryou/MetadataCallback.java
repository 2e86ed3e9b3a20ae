/*
 * Takes the track details found for one audio item, fills the owner's track-info fields with them,
 * and then swaps the owner's dialogs. A null result leaves artist, album and year empty, while the
 * title and description always come from the item.
 */
package com.quariria.songs.bryou;

final class MetadataCallback
        implements TrackInfoListener {
    final Audio588017 owner;

    final AudioItem audioItem;

    MetadataCallback(Audio588017 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.audioItem.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.pendingTrackInfoItem = null;
        this.owner.showingTrackInfo = true;
        // The scroll position is reset to the top for each new result.
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
