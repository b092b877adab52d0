/*
 * On each intent, flattens the AudioCacheMap extra into a Parcel, writes the marshalled bytes to
 * the named app-private file, and broadcasts the outcome with the filename attached. A missing map
 * or filename, or an IOException, leaves the event at ERROR. Once onDestroy has set the destroyed
 * flag, an intent handled afterwards reports CANCELLED and writes nothing.
 */
package com.mivorio.dev585695.app703883;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an audio cache map, as its Parcel bytes, to a private file on a worker thread and
 * reports SAVED, CANCELLED or ERROR by broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.mivorio.dev585695.app703883.extra.";

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String event = "ERROR";
        if (destroyed) {
            event = "CANCELLED";
        }
        else if (map != null && filename != null) {
            Parcel parcel = Parcel.obtain();
            try {
                map.writeToParcel(parcel, 0);
                // MODE_PRIVATE replaces any earlier file of the same name.
                FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(parcel.marshall());
                }
                finally {
                    out.close();
                }
                // Reached only after both the write and the close succeeded.
                event = "SAVED";
            }
            catch (IOException e) {
                // event stays ERROR
            }
            finally {
                // Runs on every path, so the obtained Parcel goes back to the pool even after an
                // IOException.
                parcel.recycle();
            }
        }
        // The action is the fixed prefix plus the event, e.g. ending in broadcast.SAVED.
        Intent broadcastIntent = new Intent("com.mivorio.dev585695.app703883.AudioCacheSaver.broadcast." + event);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
