/*
 * Checks that two track-info listeners turn loaded metadata into a shown dialog. The first half
 * passes filled ShoutcastMetadata to Audio224373's listener, and the second passes the shared
 * empty instance to a TrackInfoLoadListener on Audio224412. Each half builds its activity with
 * setup(), calls onTrackLoaded directly, then inspects the latest dialog Robolectric recorded.
 */
package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The helper-driven screens show dialog 2 with the fields their track-info helpers hand in. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoHelpersTest {
    @Test
    public void helpersFillAndShowTheTrackInfoDialog() {
        // Both halves use this one item, so its title and description are the fallback values.
        AudioItem item = new AudioItem();
        item.title = "Station";
        item.description = "A live stream";

        ShoutcastMetadata stream = new ShoutcastMetadata("Song");
        // Status 1 is what produces the "Stream is online" line checked below.
        stream.status = 1;
        stream.bitrate = 128;
        stream.artist = "Artist";
        Audio224373 screen = Robolectric.buildActivity(Audio224373.class).setup().get();
        new Audio224373TrackListener(screen, item).onTrackLoaded(stream);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The expected title joins the item title and the song with two platform line separators,
        // so the test uses the JVM property instead of "\n".
        String eol = System.getProperty("line.separator");
        assertEquals("Station" + eol + eol + "Song", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online" + eol));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        // No album was set, so the album heading is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());

        Audio224412 other = Robolectric.buildActivity(Audio224412.class).setup().get();
        // With empty metadata, the dialog shows only the item's own title and description. The
        // artist and stream sections are hidden.
        new TrackInfoLoadListener(other, item).onTrackLoaded(ShoutcastMetadata.empty());
        // This re-reads the dialog, because the latest one is now the second screen's.
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Station", text(dialog, R.id.title_text));
        assertEquals("A live stream", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    private static String text(Dialog dialog, int id) {
        // The cast assumes the id names a TextView and throws ClassCastException otherwise.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
