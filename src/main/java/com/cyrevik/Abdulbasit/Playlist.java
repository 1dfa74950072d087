package com.cyrevik.Abdulbasit;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Compile-only stub until issue 3.
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }
    public enum LoadMode { AUTOMATIC }

    public String id, name, folder, settings, ownerClassName;
    public Builder.Source source;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode;
    public AudioService.State playerState = AudioService.State.Stopped;
    public int currentTrack = -1;
    public int currentPosition;

    Playlist() {}
    public Playlist(Storage storage, Context context) {}

    public AudioItem getItem(int index) { return null; }
    public String getItemUri(int index) { return null; }
    public int size() { return 0; }
    public boolean isValidIndex(int index) { return false; }
    public int getCurrentIndex() { return currentTrack; }
    public void setCurrentIndex(int index) { currentTrack = index; }
    public boolean isCurrentIndex(int index) { return false; }
    public AudioItem getCurrentItem() { return null; }
    public boolean next(AdvanceReason reason) { return false; }
    public boolean previous() { return false; }
    public void shuffle() {}
    public boolean isSamePlaylist(Playlist other) { return false; }
    public static boolean isExpandable(Context context) { return false; }
    public static void ensureInitialized() {}

    public static class Builder {
        public enum Source { RESOURCES }
        public String id, ownerClassName;
        public Source source;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public Builder(Context context) {}
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {}
        public Playlist build() { return new Playlist(); }
    }

    public static class Storage {
        public enum State { READING, WRITING, DONE, FAILED, CANCELLED }
        public volatile State state;
        public long timestamp;
        public Storage() {}
        public Storage(Playlist playlist) {}
        public void read(Context context, String fileName) throws IOException { throw new java.io.FileNotFoundException(fileName); }
        public void write(DataOutputStream out) throws IOException {}
        public boolean isCancelled() { return state == State.CANCELLED; }
    }

    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }
        public volatile State state = State.PENDING;
        public Builder.Source source;
        public int currentPosition, currentTrack;
        public String settings;
        public Expander(String id, String name) {}
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        public Playlist getPlaylist() { return null; }
        public void cancel() { state = State.CANCELLED; }
        public boolean isCancelled() { return state == State.CANCELLED; }
    }
}
