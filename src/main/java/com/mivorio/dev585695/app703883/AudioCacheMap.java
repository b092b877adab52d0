/*
 * Tracks, per remote URI string, whether its audio is downloaded, its cache state, local path and
 * progress, in insertion order. Reads return defaults for unknown URIs, while every setter goes
 * through entry and so creates an entry first. Access is synchronized on the map object. The
 * Parcel format of writeToParcel must match the private constructor field for field, since
 * AudioCacheLoader rebuilds saved maps through CREATOR.
 */
package com.mivorio.dev585695.app703883;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: one entry per remote URI with its cache item, file path and download progress.
 * Setters create missing entries. Status changes are passed to the listener, which is not
 * parcelled.
 */
public class AudioCacheMap implements CacheManager, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so a parcelled map restores its entries in the order
     * they were added.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Reads count entries, each as URI, downloaded flag as 0 or 1, state name, path and progress.
     * An unknown state name makes valueOf throw, which AudioCacheLoader turns into an empty map.
     */
    private AudioCacheMap(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readString();
            Entry entry = new Entry();
            entry.item.downloaded = in.readInt() != 0;
            entry.item.state = CacheItem.CacheState.valueOf(in.readString());
            entry.path = in.readString();
            entry.progress = in.readInt();
            entries.put(uri, entry);
        }
    }

    /** The audio folder in the external cache directory, else in the internal one. */
    @Override
    public String getDirectory() {
        Context context = MivorioApplication.appContext;
        if (context == null) return "";
        File base = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, hence the internal
        // fallback.
        if (base == null) base = context.getCacheDir();
        return new File(base, "audio").getPath();
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        Entry entry = entries.get(uri);
        // Unknown URIs get CacheItem.empty() and no entry is added.
        return entry != null ? entry.item : CacheItem.empty();
    }

    @Override
    public synchronized boolean contains(String uri) {
        return entries.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        Entry entry = entries.get(uri);
        return entry != null && entry.item.downloaded;
    }

    @Override
    public synchronized void setSaved(String uri, boolean saved) {
        entry(uri).item.downloaded = saved;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        Entry entry = entries.get(uri);
        return entry != null ? entry.item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState state) {
        StatusListener target;
        // The state write and the listener read happen together under the lock, so the callback
        // gets the listener current at the time of the change.
        synchronized (this) {
            entry(uri).item.state = state;
            target = listener;
        }
        // The listener is called outside the lock.
        if (target != null) target.onStatusChanged(uri, state);
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.CacheState state) {
        // Progress is stored first, so a listener reacting to the status already sees the new
        // progress.
        synchronized (this) {
            entry(uri).progress = progress;
        }
        setStatus(uri, state);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public synchronized String getPath(String uri) {
        Entry entry = entries.get(uri);
        return entry != null && entry.path != null ? entry.path : "";
    }

    @Override
    public String getFileName(String uri) {
        String path = getPath(uri);
        // Example: path /cache/audio/ab.mp3 gives ab.mp3, and a URI with no path gives an empty
        // name.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /** A path in the cache directory that no file has yet, with the extension of the URI's file. */
    @Override
    public synchronized String generatePath(String uri) {
        // Example: a last segment of track.mp3 yields extension .mp3, so the name is a random UUID
        // followed by .mp3. A segment with no dot, or no segment at all, gives no extension.
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = (name != null ? name.lastIndexOf('.') : -1);
        String extension = (dot >= 0 ? name.substring(dot) : "");
        File file;
        // Loops only while a file with that random name already exists. The path is returned but
        // not recorded in the map.
        do {
            file = new File(getDirectory(), UUID.randomUUID() + extension);
        } while (file.exists());
        return file.getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(entries.size());
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            out.writeString(e.getKey());
            out.writeInt(entry.item.downloaded ? 1 : 0);
            out.writeString(entry.item.state.name());
            // A null path is written as a null string and read back as null.
            out.writeString(entry.path);
            out.writeInt(entry.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Get-or-create: a new entry has a null path and zero progress. Every caller holds the map's
     * lock.
     */
    private Entry entry(String uri) {
        Entry entry = entries.get(uri);
        if (entry == null) {
            entry = new Entry();
            entries.put(uri, entry);
        }
        return entry;
    }

    private static final class Entry {
        final CacheItem item = new CacheItem();
        String path;
        int progress;
    }
}
