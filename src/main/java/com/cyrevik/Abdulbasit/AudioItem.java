package com.cyrevik.Abdulbasit;

import android.os.Parcel;
import android.os.Parcelable;

// Compile-only stub until issue 3.
public class AudioItem implements Parcelable {
    public enum Type {
        AUDIO, LIVE_STREAM, PLAYLIST;
        public boolean isLiveStream() { return this == LIVE_STREAM; }
    }

    public String title, artist, album, family, uri, description;
    public Type type = Type.AUDIO;

    public boolean isRemote() { return false; }
    public boolean isAsset() { return false; }
    public boolean isDownloadable() { return false; }
    public static boolean isSameItem(AudioItem a, AudioItem b) { return a == b; }
    public static AudioItem emptyItem() { return new AudioItem(); }
    public static String normalizeUri(String uri) { return uri; }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) {}
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }
        @Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
