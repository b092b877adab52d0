/*
 * Calls Audio224376_PlaylistManager.onHandleIntent directly, on the test thread, with a LOAD whose
 * file name is empty and an EXPAND with no seed playlist in the static slot. Both must answer with
 * an ERROR broadcast, and the last error must be persisted as the status.
 */
package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A manager's error answers to a LOAD without a file name and an EXPAND without a seed list.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerErrorTest {
    static final String P = "com.mivorio.dev585695.app703883.Audio224376.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev585695.app703883.PlaylistManager.extra.";

    @Test
    public void loadWithoutFileNameAndExpandWithoutSeedReportErrors() {
        Application app = RuntimeEnvironment.getApplication();
        // The slot is static and could carry over from another test, so it is cleared to make sure
        // EXPAND has no seed.
        Audio224376_PlaylistManager.setCurrentPlaylist(null);
        Audio224376_PlaylistManager manager =
                Robolectric.buildService(Audio224376_PlaylistManager.class).create().get();
        // The empty file name is echoed back in the ERROR broadcast with status ERROR_LOADING.
        manager.onHandleIntent(new Intent(P + "action.LOAD").putExtra(EXTRA + "FILENAME", ""));
        manager.onHandleIntent(new Intent(P + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio224376_track_files)
                .putExtra(EXTRA + "FILENAME", "x.json"));
        // Idling the main looper lets the recorded broadcasts be counted: exactly two, one per
        // intent.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals(P + "broadcast.ERROR", sent.get(0).getAction());
        assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("", sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(P + "broadcast.ERROR", sent.get(1).getAction());
        assertEquals("ERROR_EXPANDING", sent.get(1).getStringExtra(EXTRA + "STATUS"));
        // With no seed list there is no playlist id to report.
        assertFalse(sent.get(1).hasExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio224376_PlaylistManager.getStatus(app));
    }
}
