/*
 * A playable track as uri, texts and type, passed between components as a Parcelable. The uri's
 * scheme decides its source: none means a path in the assets, http or https a remote one, and
 * remote items that are not live streams can be downloaded. Two items are treated as the same
 * track through areSame, which the player uses to decide whether to restart.
 */
package com.VelviFen;

import android.net.Uri;
import android.os.Parcel;

public class AudioItem implements android.os.Parcelable {
    public enum ItemType {
        FILE,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;                               // may be null/empty
    public String album;
    public String year;
    public ItemType type = ItemType.FILE;

    /**
     * Fields are read in exactly the order writeToParcel writes them, so adding a field means
     * changing both in step; type comes back through valueOf, so the written name must match a
     * constant exactly.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = ItemType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Only uri, title and description become empty; artist, album and year stay null and type
     * stays FILE.
     */
    public static AudioItem empty() {
        AudioItem item = new AudioItem();
        item.uri = "";
        item.title = "";
        item.description = "";
        return item;
    }

    /**
     * Compares uri, title, description and type only; artist, album and year do not count. Two
     * nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && equal(a.uri, b.uri) && equal(a.title, b.title)
                && equal(a.description, b.description) && a.type == b.type;
    }

    /** A uri without a scheme is a path in the assets. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
    }

    /**
     * The scheme test ignores case, so a remote uri of type FILE is downloadable and the same uri
     * of type STREAM is not.
     */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    public boolean hasShareableUri() {
        return isRemote();
    }

    public boolean matches(AudioItem other) {
        return areSame(this, other);
    }

    private boolean isRemote() {
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    // supertype obligations
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the read order of CREATOR; type goes out as its enum name.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }
}
