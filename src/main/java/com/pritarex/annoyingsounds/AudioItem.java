package com.pritarex.annoyingsounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track: a sound in the app's assets, a remote file, a live stream, or a remote playlist file
 * that expands into tracks.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, REMOTE, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The names of the track type arrays ("asset", "remote", "stream", "playlist"); anything
         * else is read from its URL by the caller.
         */
        static Type fromName(String name) {
            for(Type type : values()) {
                if(type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    String title;
    String url;
    String description;
    String album;
    String artist;
    String year;
    Type type;

    AudioItem(String title, String url, String description, Type type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isRemote() {
        return (url != null) && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Where an asset track lies in the app's assets: the folder and the file name, "sounds" and
     * "beep.wav" giving "sounds/beep.wav"; the file name alone without a folder.
     */
    String getAssetPath(String folder) {
        return ((folder == null) || folder.isEmpty()) ? url : folder + "/" + url;
    }

    /**
     * Only remote files can be downloaded into the cache; a live stream never ends.
     */
    boolean isCacheable() {
        return isRemote() && (type != Type.STREAM) && (type != Type.PLAYLIST);
    }

    /**
     * Two spellings of one address compare equal after this: surrounding blanks and a trailing ";"
     * or "/" go, so "http://radio:8000/;" becomes "http://radio:8000".
     */
    static String normalizeUrl(String url) {
        String result = (url != null) ? url.trim() : "";
        if(result.endsWith(";")) {
            result = result.substring(0, result.length() - 1);
        }
        if(result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Whether both name the same track, by address.
     */
    static boolean same(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && (b != null) && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url)));
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem that = (AudioItem) o;
        return ObjectUtil.equal(title, that.title) && ObjectUtil.equal(url, that.url) && ObjectUtil.equal(description, that.description)
                && ObjectUtil.equal(album, that.album) && ObjectUtil.equal(artist, that.artist) && ObjectUtil.equal(year, that.year)
                && (type == that.type);
    }

    @Override
    public int hashCode() {
        return (url != null) ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.album = source.readString();
            item.artist = source.readString();
            item.year = source.readString();
            item.type = Type.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
