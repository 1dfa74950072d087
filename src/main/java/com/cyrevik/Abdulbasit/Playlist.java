/*
 * Holds an ordered track list with its current index, position and repeat and shuffle settings,
 * and moves through it. next and previous go through move, which takes its order from playOrder,
 * rebuilding shuffleOrder with shuffle when it no longer fits, and sets the index with
 * setCurrentIndex, which clears the position on a track change. A playlist comes from Builder
 * (track arrays), from Storage.read (saved JSON, then wrapped by the Storage constructor) or from
 * Expander (track arrays with playlist files opened). The static appContext, set by the
 * constructor, by Builder or by isExpandable, must be set before Expander reads an asset playlist
 * file.
 */
package com.cyrevik.Abdulbasit;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * The list a screen shows and the player walks. currentTrack is an index into items (-1 for
 * none); with ShuffleMode.SHUFFLE, next and previous walk shuffleOrder instead of the list order.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    /**
     * Decides in next whether reaching an end wraps and whether ONE_TRACK repeats.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }
    public enum LoadMode { AUTOMATIC }

    /** Asset tracks live in assets/audio/. */
    static final String ASSET_FOLDER = "audio";

    /** Application context, kept for the Expander, which reads asset playlist files. */
    private static Context appContext;
    /**
     * Shared by every playlist; created lazily by ensureInitialized.
     */
    private static Random random;

    public String id;
    public String name;
    public String folder;
    public String settings;
    public Builder.Source source;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Track indices in play order, one per track when it fits; null until shuffled or read with an
     * order. playOrder rebuilds it when its size differs from items.
     */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public String ownerClassName;
    /**
     * Not written by Storage and not copied by the Storage constructor, so a restored playlist
     * starts as Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public int currentTrack = -1;
    /**
     * Cleared by setCurrentIndex whenever the index changes.
     */
    public int currentPosition;

    /**
     * Used by Builder, Storage and Expander, which fill the fields directly.
     */
    private Playlist() {
    }

    /** Builds the playlist a Storage has read. */
    public Playlist(Storage storage, Context context) {
        // Records the application context for Expander before anything else.
        setContext(context);
        Playlist p = storage.playlist;
        id = p.id;
        name = p.name;
        folder = p.folder;
        settings = p.settings;
        source = p.source;
        // The Storage playlist's lists themselves are assigned, not copied, so changes to items or
        // shuffleOrder show through both objects.
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        repeatMode = p.repeatMode;
        shuffleMode = p.shuffleMode;
        loadMode = p.loadMode;
        ownerClassName = p.ownerClassName;
        currentTrack = p.currentTrack;
        currentPosition = p.currentPosition;
    }

    /**
     * A null context leaves the earlier one in place. Only the application context is kept, so the
     * static field holds no shorter-lived context.
     */
    private static void setContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /** True when the shipped track arrays hold a playlist file that the Expander must read. */
    public static boolean isExpandable(Context context) {
        setContext(context);
        // Returns true at the first entry whose type is a playlist; an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio23470_track_types)) {
            if (AudioItem.Type.fromName(type).isPlaylist()) {
                return true;
            }
        }
        return false;
    }

    /** Sets up the shared random source that shuffle uses. */
    public static synchronized void ensureInitialized() {
        // Synchronized so that two first calls on different threads create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, including -1, give null.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int size() {
        // A null items list counts as empty.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    /** A different track starts from its beginning. */
    public void setCurrentIndex(int index) {
        // With currentTrack 2 at position 5000, setCurrentIndex(2) keeps 5000, while
        // setCurrentIndex(3) resets it to 0.
        if (index != currentTrack) {
            currentPosition = 0;
        }
        currentTrack = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when currentTrack is -1.
        return index != -1 && index == currentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Both fields may be null; two playlists with null owner and null id count as the same.
        return other != null && Objects.equals(ownerClassName, other.ownerClassName) && Objects.equals(id, other.id);
    }

    /**
     * A new random order of all tracks. The current track comes first, so the walk from it
     * reaches every other track before the end.
     */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        // Example: size 4 and currentTrack 2 leave [0, 1, 3] to shuffle, say into [3, 0, 1], which
        // becomes [2, 3, 0, 1]. With no valid current track, every index is shuffled.
        for (int i = 0; i < size(); i++) {
            if (i != currentTrack) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentTrack)) {
            order.add(0, currentTrack);
        }
        shuffleOrder = order;
    }

    /** The order next and previous walk: shuffleOrder when shuffled (made anew if it does not fit). */
    private List<Integer> playOrder() {
        // null tells move to walk the list order itself.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // A size change since the last shuffle triggers a fresh one, which also puts the current
        // track first.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /** Moves by step (1 or -1) in play order; wraps at the ends when wrap is set. */
    private boolean move(int step, boolean wrap) {
        int n = size();
        if (n == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // In shuffle mode pos is the current track's place in the order; indexOf gives -1 if the
        // track is absent.
        int pos = order == null ? currentTrack : order.indexOf(currentTrack);
        // With no valid current track, or one missing from the order, the walk starts at the first
        // track of the play order in either direction.
        if (!isValidIndex(currentTrack) || pos < 0) {
            pos = 0;
        } else {
            pos += step;
            if (pos < 0 || pos >= n) {
                if (!wrap) {
                    return false;
                }
                // With n = 5, stepping past the end gives pos 5, which becomes 0; stepping before
                // the start gives -1, which becomes 4.
                pos = (pos + n) % n;
            }
        }
        // Shuffled positions map back to list indices; setCurrentIndex resets the position when
        // the track changes.
        setCurrentIndex(order == null ? pos : order.get(pos));
        return true;
    }

    /**
     * A finished track repeats with ONE_TRACK and wraps only with ALL_TRACKS; a manual step wraps
     * whenever repeat is on. Returns false, staying put, when there is nothing to advance to.
     */
    public boolean next(AdvanceReason reason) {
        // Only the position rewinds and the index stays; a manual next still moves on.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            currentPosition = 0;
            return true;
        }
        // A finished track wraps only with ALL_TRACKS; a manual step wraps with ONE_TRACK too. A
        // finished track under ONE_TRACK with no valid current track gets here with wrap false.
        boolean wrap = reason == AdvanceReason.TRACK_COMPLETED ? repeatMode == RepeatMode.ALL_TRACKS : repeatMode != RepeatMode.OFF;
        return move(1, wrap);
    }

    public boolean previous() {
        // Always treated as manual: it wraps whenever repeat is not OFF.
        return move(-1, repeatMode != RepeatMode.OFF);
    }

    public static class Builder {
        public enum Source { RESOURCES }

        public String id;
        public Source source;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /**
         * Filled only by setTracks and copied into each built playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            setContext(context);
        }

        /** One item per entry; the four arrays run in parallel. */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each call replaces the tracks of the previous one.
            items.clear();
            // titles, descriptions and types must be at least as long as files, or indexing throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            // Builder sets no name or settings; those stay null.
            playlist.folder = ASSET_FOLDER;
            playlist.source = source;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // Copied so that a later setTracks does not change a playlist already built.
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentTrack is still -1 here, so every index is shuffled.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON, with the time it was saved. The player state is not
     * kept: a playlist read back has no player yet.
     */
    public static class Storage {
        public enum State { READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a state set on one thread is seen by the thread running read.
         */
        public volatile State state;
        /**
         * Set by read from the saved value and by write to the current time.
         */
        public long timestamp;
        /**
         * Set by the constructor or by a successful read; the Playlist(Storage) constructor reads
         * it.
         */
        Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when the file is absent; bad JSON ends as FAILED. */
        public void read(Context context, String fileName) throws IOException {
            state = State.READING;
            String text;
            // openFileInput opens a file in the app's private files directory.
            InputStream in = context.openFileInput(fileName);
            try {
                text = readText(in);
            } finally {
                in.close();
            }
            // A cancel during reading returns with state CANCELLED and playlist unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist p = new Playlist();
                // A missing required key makes the get call throw JSONException, which ends as
                // FAILED.
                timestamp = json.getLong("timestamp");
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.folder = string(json, "folder");
                p.settings = string(json, "settings");
                p.ownerClassName = string(json, "ownerClassName");
                // valueOf throws IllegalArgumentException for an unknown name, which is also
                // caught as FAILED.
                p.source = json.isNull("source") ? null : Builder.Source.valueOf(json.getString("source"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                p.currentTrack = json.getInt("currentTrack");
                p.currentPosition = json.getInt("currentPosition");
                // Optional: without it shuffleOrder stays null and playOrder rebuilds it when
                // needed.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                            AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.family = string(o, "family");
                    // p.items is the empty list from the field initializer.
                    p.items.add(item);
                }
                // Assigned only after the whole parse succeeds, so FAILED leaves the previous
                // playlist in place.
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                return;
            }
            // A cancel during parsing leaves CANCELLED instead of DONE, although playlist is
            // already set.
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /** Writes the playlist as UTF-8 JSON stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("folder", p.folder);
                json.put("settings", p.settings);
                json.put("ownerClassName", p.ownerClassName);
                // Putting null removes the key, so null fields are simply absent; read's isNull
                // treats a missing key as null, so they come back as null.
                json.put("source", p.source == null ? null : p.source.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("loadMode", p.loadMode.name());
                json.put("currentTrack", p.currentTrack);
                json.put("currentPosition", p.currentPosition);
                if (p.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                JSONArray items = new JSONArray();
                // Iterates over a copy of the list, so changes to p.items after the copy is made
                // do not affect this loop.
                for (AudioItem item : new ArrayList<>(p.items)) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("family", item.family);
                    items.put(o);
                }
                json.put("items", items);
                // The stream is neither flushed nor closed; the caller owns it.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // A missing key or JSON null gives null; otherwise getString returns the value as a
            // string.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist from the track arrays, putting the tracks of each playlist-file entry
     * (an .m3u in the assets or over http) in its place. #EXTINF titles are kept. getPlaylist is
     * null when a playlist file could not be read or the run was cancelled.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that cancel from another thread is seen inside the expand loop.
         */
        public volatile State state = State.PENDING;
        public Builder.Source source;
        /**
         * source, currentPosition, currentTrack and settings are set by the caller before expand;
         * currentTrack indexes the expanded list.
         */
        public int currentPosition;
        public int currentTrack = -1;
        public String settings;
        private final String id;
        private final String name;
        /**
         * Null until expand finishes successfully.
         */
        private Playlist playlist;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Example: files [a.mp3, list.m3u, b.mp3] with two tracks in list.m3u give four items,
         * with a.mp3 first and b.mp3 last.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            try {
                // Cancellation is checked between entries; a playlist file being read is not
                // interrupted.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i]));
                    if (item.type.isPlaylist()) {
                        items.addAll(readPlaylistFile(item));
                    } else {
                        items.add(item);
                    }
                }
            } catch (IOException e) {
                // Any failed read drops the whole list: state still ends DONE, but getPlaylist
                // returns null.
                e.printStackTrace();
                items = null;
            }
            // Returns with state CANCELLED and no playlist.
            if (isCancelled()) {
                return this;
            }
            if (items != null) {
                Playlist p = new Playlist();
                p.id = id;
                p.name = name;
                p.folder = ASSET_FOLDER;
                p.source = source;
                p.settings = settings;
                p.items = items;
                // A currentTrack of 5 with 4 items becomes -1, and the position becomes 0.
                p.currentTrack = p.isValidIndex(currentTrack) ? currentTrack : -1;
                p.currentPosition = p.currentTrack == -1 ? 0 : currentPosition;
                playlist = p;
            }
            state = State.DONE;
            return this;
        }

        /**
         * Asset files are read from the audio folder through appContext, which must already be
         * set; remote files are fetched with 15-second timeouts, and their address becomes the
         * base for relative entries.
         */
        private List<AudioItem> readPlaylistFile(AudioItem entry) throws IOException {
            InputStream in;
            String base = null;
            if (entry.isAsset()) {
                in = appContext.getAssets().open(ASSET_FOLDER + "/" + entry.uri);
            } else {
                URLConnection connection = new URL(entry.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
                base = entry.uri;
            }
            String text;
            try {
                text = readText(in);
            } finally {
                in.close();
            }
            List<AudioItem> items = new ArrayList<>();
            String title = null;
            // Splits on both LF and CRLF line ends.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                // An #EXTINF line carries "duration,title"; the text after the first comma names
                // only the next track line, and without a comma the title is null.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Entries of a remote list are relative to its address.
                    String uri = base != null ? new URL(new URL(base), line).toString() : line;
                    items.add(new AudioItem(uri, title != null ? title : line, null, AudioItem.Type.AUDIO));
                    // Reset so that a title never carries over to a later track.
                    title = null;
                }
            }
            return items;
        }

        public Playlist getPlaylist() {
            // A cancel after DONE still hides the result.
            return isCancelled() ? null : playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads to the end and decodes the bytes as UTF-8; the stream is left open for the caller to
     * close.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
