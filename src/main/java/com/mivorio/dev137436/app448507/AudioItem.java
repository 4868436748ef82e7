package com.mivorio.dev137436.app448507;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One entry of a playlist: a live stream, a station's playlist link, a remote audio file or a
 * track in the app's assets.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds the Radio88683_track_types array names, in lower case.
     */
    public enum MediaType {
        STREAM(true),
        PLS(true),
        M3U(true),
        FILE(false),
        ASSET(false);

        private final boolean live;

        MediaType(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }

        /**
         * True for a link to a station's playlist, which must be fetched before it plays.
         */
        public boolean isPlaylistLink() {
            return this == PLS || this == M3U;
        }

        static MediaType of(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, MediaType.STREAM);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public MediaType mediaType;

    public AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isNowPlaying() {
        return mediaType.isLive();
    }

    public boolean isDownloadable() {
        return mediaType == MediaType.FILE;
    }

    public boolean isLocal() {
        return mediaType == MediaType.ASSET;
    }

    /**
     * Trimmed, without a trailing slash; null becomes "".
     */
    public static String normalizeUri(String uri) {
        String normalized = uri == null ? "" : uri.trim();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * Two items are the same track when both are null or their normalized uris match.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        out.writeString(mediaType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), MediaType.valueOf(in.readString()));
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
