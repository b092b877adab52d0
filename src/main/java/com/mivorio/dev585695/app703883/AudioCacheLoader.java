/*
 * Loads a cache map from the app-private file named by the FILENAME extra. onHandleIntent reads
 * the whole file, unmarshalls it as a parcel and broadcasts an action ending in the event name,
 * always echoing the file name. The map goes under AUDIO_CACHE only for LOADED. The destroyed
 * flag, set by onDestroy, turns any finished read into CANCELLED.
 */
package com.mivorio.dev585695.app703883;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache map written by AudioCacheSaver on a worker thread and reports LOADED with
 * the map, CANCELLED or ERROR by broadcast. A missing or unreadable file loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.mivorio.dev585695.app703883.extra.";

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent reads the flag on
     * the worker.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to load, so no broadcast is sent.
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map;
        try {
            map = read(filename);
        }
        catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        }
        catch (IOException e) {
            // Any other read failure reports ERROR unless the service was destroyed.
            map = null;
        }
        // Destroyed takes precedence: a map read after onDestroy is reported as CANCELLED and is
        // not attached.
        String event = (destroyed ? "CANCELLED" : (map != null ? "LOADED" : "ERROR"));
        Intent broadcastIntent = new Intent("com.mivorio.dev585695.app703883.AudioCacheLoader.broadcast." + event);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "FILENAME", filename);
        if ("LOADED".equals(event)) broadcastIntent.putExtra(EXTRA + "AUDIO_CACHE", map);
        sendBroadcast(broadcastIntent);
    }

    private AudioCacheMap read(String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = openFileInput(filename);
        try {
            // The file is copied whole into memory because Parcel.unmarshall takes a single byte
            // array.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        }
        finally {
            in.close();
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = bytes.toByteArray();
            parcel.unmarshall(data, 0, data.length);
            // Rewinds before reading, since unmarshall leaves the position at the end of the data.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        }
        catch (RuntimeException e) {
            // Bytes that do not parse as a map are treated like a missing file.
            return new AudioCacheMap();
        }
        finally {
            parcel.recycle();
        }
    }
}
