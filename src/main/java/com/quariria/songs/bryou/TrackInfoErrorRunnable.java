/*
 * On the owning Audio588017 screen, removes dialog 3, clears its task and pending item, and fills
 * the track-info fields with blanks plus the item's own title and description. It then shows
 * dialog 2 with only what the item itself holds.
 */
package com.quariria.songs.bryou;

final class TrackInfoErrorRunnable
        implements Runnable {
    final Audio588017 owner;

    final AudioItem audioItem;

    TrackInfoErrorRunnable(Audio588017 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.pendingTrackInfoItem = null;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
