package com.quariria.songs.bryou;

final class Audio588017$18
        implements Runnable {
    final Audio588017 owner;

    final AudioItem audioItem;

    Audio588017$18(Audio588017 paramAudio588017, AudioItem paramAudioItem)
    {
        this.owner = paramAudio588017;
        this.audioItem = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Audio588017.access$5300(this.owner);
        Audio588017.access$5500(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Audio588017.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
