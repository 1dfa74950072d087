package com.cyrevik.Abdulbasit;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One row of a playlist: a plain track, a live stream or a playlist file that Playlist.Expander
 * replaces by its tracks. The uri is a remote address, a file path, or a path relative to the
 * playlist's asset folder.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        AUDIO, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isPlaylist() {
            return this == PLAYLIST;
        }

        /**
         * Reads the names used by the track_types array: "audio", "live_stream", "playlist".
         */
        public static Type fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String artist;
    public String album;
    public String family;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isRemote() {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
        return lower.startsWith("http:") || lower.startsWith("https:");
    }

    /**
     * A relative path (no scheme, not absolute) names an asset under the playlist's folder.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && !uri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * Two items are the same track when their normalized uris match, ignoring case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b)
            return true;
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public static AudioItem emptyItem() {
        return new AudioItem(null, null, null, Type.AUDIO);
    }

    /**
     * Trims and decodes %-escapes, so "a%20b.mp3" and "a b.mp3" compare equal.
     */
    public static String normalizeUri(String uri) {
        return uri == null ? null : Uri.decode(uri.trim());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem)o;
        return Objects.equals(title, other.title) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(family, other.family)
                && Objects.equals(uri, other.uri) && Objects.equals(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, artist, album, family, uri, description, type);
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
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(family);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : Type.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.family = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
