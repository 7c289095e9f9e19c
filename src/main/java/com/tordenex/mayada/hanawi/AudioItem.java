package com.tordenex.mayada.hanawi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type, from the playlist's track types array, tells a track bundled
 * in the assets ("asset") from a file ("file", a path or a remote address) and a live stream
 * ("stream").
 */
public class AudioItem implements Parcelable {

    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";
    static final String TYPE_STREAM = "stream";

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    String type;
    StreamInfo streamInfo = StreamInfo.empty();

    AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        if (TYPE_STREAM.equals(type)) {
            streamInfo = new StreamInfo(true);
        }
    }

    static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /**
     * True for a remote address.
     */
    boolean isShareable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * True for a remote file that is not a live stream.
     */
    boolean canDownload() {
        return isShareable() && !streamInfo.isLive();
    }

    /**
     * True for a track bundled in the playlist's audio folder.
     */
    boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    /**
     * Trims the address and drops a "file://" scheme, so a path and its file uri compare equal.
     */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        return s.startsWith("file://") ? s.substring("file://".length()) : s;
    }

    static boolean areEqual(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem)o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(type, other.type);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {uri, title, description, album, artist, year, type});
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
        out.writeString(type);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
