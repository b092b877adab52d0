/*
 * Drives SetRingtoneService under Robolectric by starting it with an item, a folder and a ringtone
 * type, then waiting for its single broadcast. Setup registers a receiver that records the action
 * of each RINGTONE_SET or ERROR broadcast. It also routes writes to the first inserted MediaStore
 * uri into an in-memory stream and serves a fixed sound over loopback HTTP. The tests then compare
 * the stored bytes, the one MediaStore insert and the default sound RingtoneManager reports. Error
 * cases must leave no insert and no default.
 */
package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** A screen's SetRingtoneService request stores the track as a sound and makes it the default. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra keys and by the actions it broadcasts.
     */
    private static final String P = "com.mivorio.dev585695.app703883.SetRingtoneService.";
    /**
     * Asset folder of the Audio224376 screen's tracks; an asset item's uri names a file inside it.
     */
    private static final String FOLDER = "Audio224376/playlist_703883_585695_224376";
    /** Robolectric answers a MediaStore insert with the table uri plus a running id from 1. */
    private static final Uri STORED = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
    /**
     * The body the server returns for /sound.mp3; the remote test expects the stored output to
     * equal it byte for byte.
     */
    private static final byte[] SOUND = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions received, in order; request expects exactly one per call and removes it.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final ByteArrayOutputStream stored = new ByteArrayOutputStream();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Output streams opened on STORED, the uri that Robolectric returns for the first insert,
        // write into stored.
        shadowOf(app.getContentResolver()).registerOutputStream(STORED, stored);

        // Port 0 lets the system choose a free port, so base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sound.mp3", exchange -> {
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static AudioItem item(AudioItem.TrackType type, String uri) {
        AudioItem item = new AudioItem();
        item.title = "Sound";
        item.uri = uri;
        item.type = type;
        return item;
    }

    /** Starts the service as a screen does and waits for its broadcast. */
    private String request(AudioItem item, String folder, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type);
        // startCommand runs onStartCommand once with start id 1. The work may finish on another
        // thread, so the loop below polls for it.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 1000 times at 10 ms, about 10 seconds in all, idling the main looper each
        // time so a posted broadcast reaches the receiver.
        for (int i = 0; i < 1000 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A second broadcast, or none before the timeout, fails here.
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    private ContentValues insertedValues() {
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(app.getContentResolver()).getInsertStatements();
        // Exactly one insert, into the external audio table; its values describe the stored sound.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        return inserts.get(0).getContentValues();
    }

    @Test
    public void remoteItemBecomesTheDefaultNotificationSound() throws Exception {
        assertEquals(P + "RINGTONE_SET", request(item(AudioItem.TrackType.REMOTE, base + "/sound.mp3"),
                FOLDER, RingtoneManager.TYPE_NOTIFICATION));

        assertArrayEquals(SOUND, stored.toByteArray());
        ContentValues values = insertedValues();
        // The display name is the last path segment of the uri. The notification type places the
        // file under Notifications/ with IS_NOTIFICATION set.
        assertEquals("sound.mp3", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Notifications/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The default notification sound becomes the inserted uri, the table uri plus "/1".
        assertEquals(STORED, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void assetItemFromThePlaylistFolderBecomesTheDefaultRingtone() throws Exception {
        assertEquals(P + "RINGTONE_SET", request(item(AudioItem.TrackType.ASSET, "sample.mp3"),
                FOLDER, RingtoneManager.TYPE_RINGTONE));

        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        // Reads the expected bytes straight from the assets to compare with what the service
        // stored.
        try (InputStream in = app.getAssets().open(FOLDER + "/sample.mp3")) {
            for (int b; (b = in.read()) != -1; ) {
                asset.write(b);
            }
        }
        assertArrayEquals(asset.toByteArray(), stored.toByteArray());
        ContentValues values = insertedValues();
        assertEquals("Ringtones/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(STORED, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void streamOrMissingFileBroadcastsErrorAndSetsNothing() throws Exception {
        // A STREAM item is refused even though its uri serves the sound. An asset missing from
        // FOLDER and a remote path with no server context also end in ERROR.
        assertEquals(P + "ERROR", request(item(AudioItem.TrackType.STREAM, base + "/sound.mp3"),
                FOLDER, RingtoneManager.TYPE_ALARM));
        assertEquals(P + "ERROR", request(item(AudioItem.TrackType.ASSET, "missing.mp3"),
                FOLDER, RingtoneManager.TYPE_ALARM));
        assertEquals(P + "ERROR", request(item(AudioItem.TrackType.REMOTE, base + "/missing.mp3"),
                FOLDER, RingtoneManager.TYPE_ALARM));

        // None of the three failed requests inserted anything or set an alarm default.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
