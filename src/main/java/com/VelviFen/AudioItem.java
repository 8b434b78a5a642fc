package com.VelviFen;

import android.os.Parcel;

public class AudioItem implements android.os.Parcelable {
    public enum ItemType {
        NONE;
        public boolean isLiveStream() { return false; }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;                               // may be null/empty
    public String album;
    public String year;
    public ItemType type;

    public static AudioItem empty() { return null; }
    public static boolean areSame(AudioItem a, AudioItem b) { return false; }
    public boolean isAsset() { return false; }
    public boolean isDownloadable() { return false; }
    public boolean hasShareableUri() { return false; }
    public boolean matches(AudioItem other) { return false; }

    // supertype obligations
    public int describeContents() { return 0; }
    public void writeToParcel(Parcel dest, int flags) {}
}
