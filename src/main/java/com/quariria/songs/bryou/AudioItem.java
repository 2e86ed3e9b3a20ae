package com.quariria.songs.bryou;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the app, a file at an http address, or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the track type arrays name these in lower case. */
    enum Source {
        LOCAL, REMOTE, LIVE;

        boolean isLive() {
            return this == LIVE;
        }

        static Source fromType(String type) {
            return type == null || type.length() == 0 ? LOCAL : valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.LOCAL);

    String title;
    String artist;
    String album;
    String year;
    String uri;
    String description;
    Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isLocal() {
        return source == Source.LOCAL;
    }

    /** Only a track with an address others can open is shared with its address. */
    boolean isShareable() {
        return !isLocal() && uri != null && uri.length() > 0;
    }

    /** Files at an http address can be kept in the download cache; assets and streams can't. */
    boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /** Trims the address and drops a fragment and trailing slashes, so that one file has one form. */
    static String normalizeUrl(String url) {
        String normal = url.trim();
        int hash = normal.indexOf('#');
        if (hash >= 0) {
            normal = normal.substring(0, hash);
        }
        while (normal.endsWith("/")) {
            normal = normal.substring(0, normal.length() - 1);
        }
        return normal;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUrl(a.uri).equalsIgnoreCase(normalizeUrl(b.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
