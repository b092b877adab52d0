/*
 * Handles each request on the IntentService worker thread. It reads the track, folder and
 * sound-type extras, copies the track's bytes into the public directory for that type, registers
 * the copy in MediaStore with that type's flag and sets it as the default sound. From API 29 the
 * bytes are written through a MediaStore row opened for writing; below that they go to a file
 * whose path is then inserted. A broadcast named by the prefix plus RINGTONE_SET or ERROR follows
 * each request.
 */
package com.mivorio.dev585695.app703883;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stores an asset or remote track as a sound in MediaStore and makes it the default ringtone,
 * notification or alarm sound (RINGTONE_TYPE 1, 2 or 4); broadcasts RINGTONE_SET, or ERROR when
 * the track is a live stream or any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev585695.app703883.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless both the store and the default-setting call complete.
        String result = "ERROR";
        // item.type must be non-null; live streams are refused with ERROR without any copying.
        if (item != null && !item.type.isLiveStream()) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
                result = "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Unable to set " + item.uri + " as sound type " + type, e);
            }
        }
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }

    /** Copies the track into the sound directory of its type and returns its MediaStore uri. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // For example, TYPE_NOTIFICATION (2) picks the notifications directory and
        // IS_NOTIFICATION; any type other than notification or alarm falls back to ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String flagColumn = type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                : MediaStore.Audio.AudioColumns.IS_RINGTONE;
        // The stored name is the uri's last segment: "a/b/bell.ogg" gives "bell.ogg".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(flagColumn, true);
        // The source is opened before anything is inserted, and the outer finally closes it on
        // every path.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                try (OutputStream out = resolver.openOutputStream(sound)) {
                    copy(in, out);
                } catch (IOException | RuntimeException e) {
                    // The half-written row is deleted, so a failed copy leaves no empty entry in
                    // MediaStore.
                    resolver.delete(sound, null, null);
                    throw e;
                }
                return sound;
            }
            // Below API 29 the file is written directly, and its path goes into the DATA column.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            // Any existing file of the same name is overwritten.
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("MediaStore refused " + file);
            }
            return sound;
        } finally {
            in.close();
        }
    }

    /** The asset under the playlist folder, or the remote file's body. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty or null folder leaves the uri as it is; folder "sounds" with uri "bell.ogg"
            // gives "sounds/bell.ogg".
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            // AssetManager.openFd works only on assets stored uncompressed in the package.
            return getAssets().openFd(path).createInputStream();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        // Integer division keeps only 2xx codes: 204/100 = 2 passes, while 301/100 = 3 fails.
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Copies until end of stream; closing either stream is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
