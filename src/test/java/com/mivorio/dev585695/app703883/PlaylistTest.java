/*
 * Checks Playlist and AudioItem behaviour under Robolectric. Most tests build small playlists with
 * one helper in which only folder and uri order vary, then exercise matching and equality,
 * wrap-around navigation, shuffling, uri lookup, type parsing and parcelling. Equality is checked
 * against folder, track order and current index. The type test also reads two screens' array
 * resources to see which one isExpandable accepts.
 */
package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The Playlist and AudioItem rules the screens and AudioService rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a playlist with a fixed id and name, the given folder, and one track per uri. The
     * title and description columns are the same all-null array, and every type string is
     * "remote".
     */
    private static Playlist list(String folder, String... uris) {
        String[] none = new String[uris.length];
        String[] types = new String[uris.length];
        Arrays.fill(types, "remote");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.folder = folder;
        return builder.addTracks(uris, none, none, types).build();
    }

    @Test
    public void matchesByFolderAndIsEqualToAlsoByOrderAndCurrentIndex() {
        Playlist a = list("f", "1", "2", "3");
        Playlist b = list("f", "1", "2", "3");
        // a and b are distinct objects with the same folder and uris; a different folder or null
        // fails matches.
        assertTrue(a.matches(b));
        assertFalse(a.matches(list("g", "1", "2", "3")));
        assertFalse(a.matches(null));
        assertTrue(a.isEqualTo(b));
        assertFalse(a.isEqualTo(list("f", "3", "2", "1")));
        assertFalse(a.isEqualTo(list("g", "1", "2", "3")));
        // Moving b's current index from 0 to 1, with folder and order unchanged, is enough to
        // break isEqualTo.
        b.setCurrentIndex(1);
        assertFalse(a.isEqualTo(b));
        assertTrue(b.isEqualTo(b));
    }

    @Test
    public void nextAndPreviousWrapAround() {
        Playlist p = list("f", "1", "2", "3");
        // After one MANUAL advance the index is 0. From 0, previous goes to the last index, 2, of
        // the three tracks, and next from 2 wraps back to 0.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        assertEquals("1", p.getCurrentItem().uri);
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        // Thirty tracks make it very unlikely that a shuffle leaves the order unchanged, which the
        // last assertion requires.
        String[] uris = new String[30];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = "u" + i;
        }
        Playlist p = list("f", uris);
        p.setCurrentIndex(7);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        // The same object that was at index 7 before shuffling is current afterwards, wherever it
        // moved.
        assertSame(current, p.getCurrentItem());
        assertEquals(30, p.size());
        assertFalse(p.hasSameOrder(list("f", uris)));
    }

    @Test
    public void hasSameOrderAndIndexOfUriCompareUris() {
        Playlist p = list("f", "1", "2", "3");
        // hasSameOrder looks at uris, so a different folder still agrees, while a shorter list or
        // null does not.
        assertTrue(p.hasSameOrder(list("other", "1", "2", "3")));
        assertFalse(p.hasSameOrder(list("f", "1", "2")));
        assertFalse(p.hasSameOrder(null));
        assertEquals(2, p.indexOfUri("3"));
        assertEquals(-1, p.indexOfUri("4"));
        assertEquals(1, p.indexOf(p.getItem(1)));
        // A track from another playlist with uri "1" gives -1 even though index 0 here has uri
        // "1", so indexOf does not look tracks up by uri the way indexOfUri does.
        assertEquals(-1, p.indexOf(list("f", "1").getItem(0)));
    }

    @Test
    public void trackTypesParseCaseInsensitivelyWithRemoteForUnknown() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        String[] four = {"a", "b", "c", "d"};
        // The same four strings serve as files, titles and descriptions. The type strings show
        // that case is ignored and that the unrecognised "podcast" falls back to REMOTE.
        Playlist p = builder.addTracks(four, four, four, new String[] {"ASSET", "Stream", "remote", "podcast"}).build();
        assertEquals(AudioItem.TrackType.ASSET, p.getItem(0).type);
        assertTrue(p.getItem(1).type.isLiveStream());
        assertEquals(AudioItem.TrackType.REMOTE, p.getItem(2).type);
        assertEquals(AudioItem.TrackType.REMOTE, p.getItem(3).type);

        Context app = RuntimeEnvironment.getApplication();
        // isExpandable is judged from a screen's track-type and track-file array resources: true
        // for the Audio224376 arrays, false for the Audio224399 ones.
        assertTrue(Playlist.isExpandable(app, R.array.Audio224376_track_types, R.array.Audio224376_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio224399_track_types, R.array.Audio224399_track_files));
    }

    @Test
    public void audioItemSurvivesAParcelAndComparesByUri() {
        AudioItem item = new AudioItem();
        item.title = "t";
        item.description = "d";
        item.uri = "https://example.com/a.mp3";
        item.artist = "ar";
        item.album = "al";
        item.year = "1999";
        item.type = AudioItem.TrackType.REMOTE;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinding to 0 is needed so the read starts at the written item rather than after it.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertNotSame(item, copy);
        // All seven fields survive the round trip; the string joins title, description, uri,
        // artist, album, year and type name.
        assertEquals("t d https://example.com/a.mp3 ar al 1999 REMOTE", copy.title + " " + copy.description + " "
                + copy.uri + " " + copy.artist + " " + copy.album + " " + copy.year + " " + copy.type);
        // areSame holds for the distinct parcelled copy but not for two empty items or when one
        // side is null.
        assertTrue(AudioItem.areSame(item, copy));
        // A REMOTE item with an https uri counts as cacheable and as having a shareable uri.
        assertTrue(copy.isCacheable() && copy.hasShareableUri());
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, copy));
    }
}
