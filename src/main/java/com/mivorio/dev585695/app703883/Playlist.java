/*
 * Holds an ordered list of audio items with a current position and play modes, together with the
 * two helpers that make and store one. PlaylistBuilder gathers items from parallel string arrays
 * and copies them, with its options, into a new Playlist that has no current item. PlaylistFile
 * turns a Playlist into a JSON document in app-private storage and back, and read() must run
 * before parse() because parse() works on the JSON that read() loaded. Both helpers keep volatile
 * flags, so another thread can cancel them or poll whether they are busy. A cancelled step returns
 * early, and build() or parse() then yield null.
 */
package com.mivorio.dev585695.app703883;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index and play modes, built by PlaylistBuilder
 * and kept as JSON in the app's private files by PlaylistFile.
 */
class Playlist {
    enum ExpansionMode { AUTOMATIC }

    enum AdvanceReason { MANUAL }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Copied as they are from the builder or from the JSON keys of the same names; matches()
     * ignores both and compares only folder.
     */
    String id;
    String name;
    /** Asset folder the asset tracks' uris are relative to. */
    String folder;
    /**
     * These defaults hold until the builder or parse() sets the modes; parse() needs the stored
     * names to match these constants exactly, because valueOf is case-sensitive.
     */
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Only parse() sets this and only write() stores it, so a freshly built list stays Stopped.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    String initialPlaylist;
    boolean stripTitlePrefix;
    /**
     * Opaque integers here: they are only carried through the builder and the JSON file.
     */
    int displayOptions;
    int playOptions;

    /**
     * The builder copies its item references in with addAll, so tracks it adds after build() do
     * not appear in a built playlist.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current item, and getCurrentItem() then returns null; next() from -1 lands on 0
     * and previous() from -1 lands on the last item.
     */
    private int currentIndex = -1;
    /**
     * build() sets this to the wall-clock time and parse() sets it to the file's timestamp;
     * PlaylistFile(Playlist) copies it, so write() stores it.
     */
    private long buildTime;

    /**
     * Only PlaylistBuilder.build() and PlaylistFile.parse() create instances.
     */
    private Playlist() {
    }

    /** True if the files array is not empty and some track is not an asset. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        // An empty files array gives false even when the types array names non-asset tracks.
        if (res.getStringArray(filesRes).length == 0) {
            return false;
        }
        // The types are checked on their own, without matching them to files; for example
        // {"asset", "Remote"} gives true at the second entry, while {"ASSET", "Asset"} gives
        // false.
        for (String type : res.getStringArray(typesRes)) {
            if (parseType(type) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Hook for an integrity check; there is nothing to check. */
    static void validate() {
    }

    /** True if other is the list of the same folder. */
    boolean matches(Playlist other) {
        // TextUtils.equals treats two null folders as equal, so two lists without a folder match.
        return other != null && TextUtils.equals(folder, other.folder);
    }

    boolean isEqualTo(Playlist other) {
        // A list equals itself at once; otherwise the folder, the uri order and the current index
        // must all agree, and titles and modes are not compared.
        return other == this || (matches(other) && hasSameOrder(other) && currentIndex == other.currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // No range check: a value outside 0..size-1 makes getCurrentItem() return null.
        currentIndex = index;
    }

    AudioItem getItem(int index) {
        // Any out-of-range index, -1 included, gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        // Relies on AudioItem's equals and returns the first match, or -1.
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match; a null uri matches an item whose uri is null.
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    int size() {
        return items.size();
    }

    /** Reorders the items at random; the current item stays current. */
    void shuffle() {
        // The current item is captured before reordering so that its new position can be found
        // afterwards.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // indexOf finds the first equal item, so with duplicates the current index can move to
            // an earlier copy; with no current item the index stays as it was.
            currentIndex = items.indexOf(current);
        }
    }

    /** True if other holds the same uris in the same order. */
    boolean hasSameOrder(Playlist other) {
        // Sizes are compared first so the loop can index other.items without going out of range.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /** Moves to the previous item, from the first to the last. */
    void previous() {
        if (!items.isEmpty()) {
            // Wraps backwards: with 3 items, index 0 becomes 2, and so does -1.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /** Moves to the next item, from the last to the first. */
    void next(AdvanceReason reason) {
        if (!items.isEmpty()) {
            // Wraps forwards: with 3 items, index 2 becomes (2+1)%3 = 0, and -1 becomes 0.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /** "asset", "remote" or "stream" in any case; anything else is REMOTE. */
    private static AudioItem.TrackType parseType(String type) {
        // Matches enum names case-insensitively, so "Asset" gives ASSET, while null or "mp3" falls
        // through to REMOTE because equalsIgnoreCase(null) is false.
        for (AudioItem.TrackType t : AudioItem.TrackType.values()) {
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        return AudioItem.TrackType.REMOTE;
    }

    /**
     * Collects tracks and options and builds a Playlist; cancel() stops it between tracks.
     */
    static class PlaylistBuilder {
        /**
         * Options the caller sets directly before build(), which copies them into the new
         * Playlist.
         */
        String folder;
        ExpansionMode expansionMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        String initialPlaylist;
        boolean stripTitlePrefix;
        int displayOptions;
        int playOptions;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel() or a status poll from another thread is seen by the adding
         * loop and by build().
         */
        private volatile boolean cancelled;
        private volatile boolean adding;
        private volatile boolean building;

        /**
         * Leaves id and name null; the context is not stored.
         */
        PlaylistBuilder(Context context) {
            this(null, null);
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            // The four resource arrays must be parallel: entry i of each describes the same track.
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /** Adds one item per file from the parallel arrays. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            adding = true;
            try {
                // titles, descriptions and types must each be at least as long as files, or an
                // ArrayIndexOutOfBoundsException ends the loop; cancel is checked before each
                // track, and tracks already added stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = new AudioItem();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    item.type = parseType(types[i]);
                    items.add(item);
                }
            } finally {
                // Reset in finally so that isPending() turns false even if the loop throws.
                adding = false;
            }
            return this;
        }

        /** The built list, with no current item; null if cancelled. */
        Playlist build() {
            building = true;
            try {
                // Checked here and again after copying, so a cancel() that arrives during the copy
                // still yields null.
                if (cancelled) {
                    return null;
                }
                Playlist p = new Playlist();
                p.id = id;
                p.name = name;
                p.folder = folder;
                p.shuffleMode = shuffleMode;
                p.repeatMode = repeatMode;
                p.initialPlaylist = initialPlaylist;
                p.stripTitlePrefix = stripTitlePrefix;
                p.displayOptions = displayOptions;
                p.playOptions = playOptions;
                p.items.addAll(items);
                p.buildTime = System.currentTimeMillis();
                return cancelled ? null : p;
            } finally {
                building = false;
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return adding;
        }

        boolean isRunning() {
            return building;
        }
    }

    /**
     * Reads and writes a Playlist as JSON in the app's private files. read() takes in the file and
     * its timestamp, parse() turns it into a Playlist; state CANCELLED stops the steps early.
     */
    static class PlaylistFile {
        enum State { CANCELLED }

        /**
         * Set directly by another thread to cancel; null means active, since CANCELLED is the only
         * state.
         */
        volatile State state;
        /** Build time of the stored playlist. */
        long timestamp;

        private Playlist playlist;
        private JSONObject json;
        /**
         * Each step sets this to true on entry and to false only when it completes or sees a
         * cancel, so hasFailed() stays true after an exception.
         */
        private boolean failed;
        private volatile boolean pending;
        private volatile boolean running;

        PlaylistFile() {
        }

        /**
         * playlist must be non-null; its build time becomes the timestamp that write() stores.
         */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.buildTime;
        }

        void read(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            pending = true;
            failed = true;
            // try-with-resources closes the stream on every path; a missing file throws
            // FileNotFoundException, which leaves failed true.
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads 8192-byte chunks and checks for a cancel between chunks.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled read counts as not failed but leaves json and timestamp unchanged.
                if (isCancelled()) {
                    failed = false;
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A document without a "timestamp" key throws JSONException, which is rethrown as
                // IOException.
                timestamp = json.getLong("timestamp");
                failed = false;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                pending = false;
            }
        }

        /**
         * Needs read() first: with json still null, string() throws NullPointerException, which
         * the catch below rethrows as IOException.
         */
        Playlist parse(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            running = true;
            failed = true;
            try {
                Playlist p = new Playlist();
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.folder = string(json, "folder");
                // An unknown or differently cased name throws IllegalArgumentException, which is
                // also turned into IOException.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                p.initialPlaylist = string(json, "initialPlaylist");
                p.stripTitlePrefix = json.getBoolean("stripTitlePrefix");
                p.displayOptions = json.getInt("displayOptions");
                p.playOptions = json.getInt("playOptions");
                JSONArray tracks = json.getJSONArray("items");
                // Cancel is checked before each track, so a cancelled parse stops early and
                // returns null below.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = string(t, "title");
                    item.description = string(t, "description");
                    item.uri = string(t, "uri");
                    item.artist = string(t, "artist");
                    item.album = string(t, "album");
                    item.year = string(t, "year");
                    item.type = t.isNull("type") ? null : AudioItem.TrackType.valueOf(t.getString("type"));
                    p.items.add(item);
                }
                // Stored as it is, without a check against the number of items read.
                p.currentIndex = json.getInt("currentIndex");
                // Giving the list the file's timestamp lets a write after a later read store the
                // same value.
                p.buildTime = timestamp;
                failed = false;
                return isCancelled() ? null : p;
            } catch (JSONException | RuntimeException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        /**
         * Needs a PlaylistFile made with the Playlist constructor, since it reads fields of
         * playlist.
         */
        void write(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            running = true;
            failed = true;
            try {
                JSONObject o = new JSONObject();
                // org.json drops a key whose value is put as null, so null fields are absent from
                // the file, and string() later reads them back as null.
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("playerState", playlist.playerState.name());
                o.put("initialPlaylist", playlist.initialPlaylist);
                o.put("stripTitlePrefix", playlist.stripTitlePrefix);
                o.put("displayOptions", playlist.displayOptions);
                o.put("playOptions", playlist.playOptions);
                o.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("uri", item.uri);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    // A null type leaves the key out, and parse() restores it to null through
                    // isNull.
                    t.put("type", item.type == null ? null : item.type.name());
                    tracks.put(t);
                }
                o.put("items", tracks);
                // Cancel is checked after the JSON is built and before the file is opened, so a
                // cancel leaves any existing file untouched.
                if (isCancelled()) {
                    failed = false;
                    return;
                }
                // MODE_PRIVATE replaces any existing file of this name.
                try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                failed = false;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }

        /** The string at key, or null if absent. */
        private static String string(JSONObject o, String key) throws JSONException {
            // isNull is true for a missing key as well as a JSON null; other values are turned
            // into text by getString.
            return o.isNull(key) ? null : o.getString(key);
        }
    }
}
