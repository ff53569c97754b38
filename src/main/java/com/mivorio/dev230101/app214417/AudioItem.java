package com.mivorio.dev230101.app214417;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is a file name in the playlist's asset folder or a web address,
 * as its type says.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track, named in lower case in the track-types array.
     */
    enum Type {
        /**
         * a sound in the app's assets
         */
        ASSET,
        /**
         * an audio file on the web, which the audio cache can download
         */
        AUDIO,
        /**
         * a live stream
         */
        STREAM,
        /**
         * an M3U playlist on the web, replaced by its entries when the playlist is expanded
         */
        PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Type.ASSET, "", "", "");

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    String artworkUrl;
    String genre;
    Type type;

    AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    protected AudioItem(Parcel in) {
        type = Type.valueOf(in.readString());
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        artworkUrl = in.readString();
        genre = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(artworkUrl);
        dest.writeString(genre);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * One shared item with no uri, standing for "no track".
     */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isWebUrl() {
        String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only web audio files can be downloaded to the audio cache.
     */
    boolean isCacheable() {
        return type == Type.AUDIO && isWebUrl();
    }

    /**
     * Trims the uri and drops a trailing '/', so "http://a/b/" and "http://a/b" compare equal.
     */
    static String normalizeUri(String uri) {
        String result = uri.trim();
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /**
     * Two items are the same track when their normalized uris match ignoring case.
     */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && (a.uri != null) && (b.uri != null)
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(artworkUrl, other.artworkUrl)
                && ObjectUtils.equal(genre, other.genre);
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }
}
