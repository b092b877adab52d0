/*
 * Runs each playlist manager IntentService through the same load, expand, save, cancel and status
 * scenarios. Each parameter row gives the screen prefix used in actions and broadcasts, the
 * manager class, and the suffix of its static get and set accessors, which is "Playlist" for
 * Audio224391 and "CurrentPlaylist" for the others. The accessors and status queries are private
 * static methods reached by reflection. send starts the service, runs its worker loopers and then
 * the main looper, so each job's broadcast is in received before the asserts. Every test empties
 * the static slot first.
 */
package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The six playlist managers, driven as a screen drives them: intents to the service, answers
 * caught by a receiver registered for the manager's broadcasts, the list in its static slot.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String P = "com.mivorio.dev585695.app703883.";
    static final String EXTRA = P + "PlaylistManager.extra.";
    static final String FOLDER = "Audio224376/playlist_703883_585695_224376";

    /**
     * name "{0}" labels each run with its screen prefix.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Audio224373", Audio224373_PlaylistManager.class, "CurrentPlaylist"},
            {"Audio224376", Audio224376_PlaylistManager.class, "CurrentPlaylist"},
            {"Audio224391", Audio224391_PlaylistManager.class, "Playlist"},
            {"Audio224399", Audio224399_PlaylistManager.class, "CurrentPlaylist"},
            {"Audio224412", Audio224412_PlaylistManager.class, "CurrentPlaylist"},
            {"Audio224415", Audio224415_PlaylistManager.class, "CurrentPlaylist"},
        });
    }

    private final String screen;
    private final Class<? extends IntentService> managerClass;
    private final String slot;
    private final List<Intent> received = new ArrayList<Intent>();
    private Application app;
    private ServiceController<? extends IntentService> controller;
    /**
     * Raised on every send so each start gets its own id.
     */
    private int startId;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass, String slot) {
        this.screen = screen;
        this.managerClass = managerClass;
        this.slot = slot;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(managerClass).create();
        // The slot is static and outlives a single test, so it is cleared before each scenario.
        setSlot(null);
    }

    @Test
    public void loadReportsFreshStaleAbsentAndUnreadableFilesAndResavingKeepsTheAge() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(tracks(FOLDER));
        file.write(app, "fresh.json");
        // Moving the timestamp back two days (2 * 86400000 ms) before the second write turns
        // stale.json into an old file; bad.json holds text that is not valid JSON.
        file.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        file.write(app, "stale.json");
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{ not json".getBytes("UTF-8"));
        }

        send(load("fresh.json", null));
        assertBroadcast(0, "PLAYLIST_LOADED", "fresh.json", null);
        assertEquals(3, getSlot().size());
        assertEquals(PlaylistStatus.FRESH, status("getStatus"));

        setSlot(null);
        // A LOAD with no age extra refuses a two-day-old file and leaves the slot empty, while
        // MAX_AGE_MILLISECS 0 loads it anyway.
        send(load("stale.json", null));
        assertBroadcast(1, "PLAYLIST_NOT_LOADED", "stale.json", "STALE");
        assertNull(getSlot());
        send(load("stale.json", 0L));
        assertBroadcast(2, "PLAYLIST_LOADED", "stale.json", null);
        assertEquals(FOLDER, getSlot().folder);
        // The SAVE answer takes index 3; the reload at index 4 is still STALE, so saving again
        // keeps the file's age.
        send(save("stale.json"));
        send(load("stale.json", null));
        assertBroadcast(4, "PLAYLIST_NOT_LOADED", "stale.json", "STALE");

        // A missing file answers NOT_FOUND and unparsable JSON answers ERROR_LOADING; seven sends
        // give exactly seven broadcasts.
        send(load("absent.json", null));
        assertBroadcast(5, "PLAYLIST_NOT_LOADED", "absent.json", "NOT_FOUND");
        send(load("bad.json", null));
        assertBroadcast(6, "PLAYLIST_NOT_LOADED", "bad.json", "ERROR_LOADING");
        assertEquals(7, received.size());
    }

    @Test
    public void expandBuildsFromTheArraysKeepsTheSeedAndSavesForALaterLoad() throws Exception {
        // The seed carries the playlist-level fields that EXPAND must keep, while the tracks come
        // from the resource arrays.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder("seed-id", "Seed");
        seed.folder = FOLDER;
        seed.initialPlaylist = "initial";
        seed.stripTitlePrefix = true;
        seed.displayOptions = 2;
        seed.playOptions = 3;
        setSlot(seed.build());

        // EXPAND with saving answers twice: PLAYLIST_EXPANDED with no file name and the seed's id,
        // then PLAYLIST_SAVED with the file name; the status ends as SAVED.
        send(expand("expanded.json", true));
        assertBroadcast(0, "PLAYLIST_EXPANDED", null, null);
        assertEquals("seed-id", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(1, "PLAYLIST_SAVED", "expanded.json", null);
        assertEquals(PlaylistStatus.SAVED, status("getStatus"));
        Playlist expanded = getSlot();
        assertEquals(3, expanded.size());
        // These expectations follow the Audio224376 arrays: an asset track first, then a remote
        // one and a stream.
        AudioItem asset = expanded.getItem(0);
        assertEquals("sample.mp3", asset.uri);
        assertEquals("Sample", asset.title);
        assertEquals("A short tone from the app's assets", asset.description);
        assertEquals(AudioItem.TrackType.ASSET, asset.type);
        assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(1).type);
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(2).type);
        assertEquals("Seed", expanded.name);
        assertEquals(FOLDER, expanded.folder);
        assertEquals("initial", expanded.initialPlaylist);
        assertTrue(expanded.stripTitlePrefix);
        assertEquals(2, expanded.displayOptions);
        assertEquals(3, expanded.playOptions);

        setSlot(null);
        // Loading the saved file back must give the same track order and keep folder and
        // initialPlaylist.
        send(load("expanded.json", null));
        assertBroadcast(2, "PLAYLIST_LOADED", "expanded.json", null);
        Playlist loaded = getSlot();
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals("Remote sample", loaded.getItem(1).title);
        assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(2).type);
        assertEquals(FOLDER, loaded.folder);
        assertEquals("initial", loaded.initialPlaylist);
    }

    @Test
    public void saveWritesTheListInTheSlotAndFailsWithoutOne() throws Exception {
        // With the slot empty there is nothing to write, so SAVE answers ERROR with status
        // ERROR_SAVING.
        send(save("saved.json"));
        assertBroadcast(0, "ERROR", "saved.json", "ERROR_SAVING");

        setSlot(tracks(FOLDER));
        send(save("saved.json"));
        assertBroadcast(1, "PLAYLIST_SAVED", "saved.json", null);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, "saved.json");
        assertTrue(file.parse(app).hasSameOrder(getSlot()));
    }

    @Test
    public void cancelEndsLaterJobsAsCancelledOnce() throws Exception {
        new Playlist.PlaylistFile(tracks(FOLDER)).write(app, "fresh.json");
        setSlot(tracks(FOLDER));
        // CANCEL makes the service stop itself; the EXPAND and LOAD that follow are each answered
        // once, with CANCELLED_EXPANDING and CANCELLED_LOADING, and the slot keeps its three
        // tracks.
        send(new Intent(P + screen + ".PlaylistManager.action.CANCEL"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        send(expand("expanded.json", true));
        send(load("fresh.json", null));
        assertEquals(2, received.size());
        assertBroadcast(0, "ERROR", null, "CANCELLED_EXPANDING");
        assertBroadcast(1, "ERROR", "fresh.json", "CANCELLED_LOADING");
        assertEquals(3, getSlot().size());
        // The persisted status reflects the last job that was cancelled, the LOAD.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status("getStatus"));
    }

    @Test
    public void statusQueriesReadThePersistedStatus() throws Exception {
        // With nothing stored the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status("getStatus"));
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Columns are isExpanding, isLoadingOrExpanding and isSavingOrExpanding; EXPANDING sets
        // all three, LOADING and SAVING set only their own combined query, and SAVED sets none.
        boolean[][] expected = {
            {false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // commit writes synchronously, so the status queries below read the new value.
            app.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).edit()
                    .putString("STATUS", stored[i]).commit();
            assertEquals(PlaylistStatus.valueOf(stored[i]), status("getStatus"));
            assertEquals(stored[i], expected[i][0], status("isExpanding"));
            assertEquals(stored[i], expected[i][1], status("isLoadingOrExpanding"));
            assertEquals(stored[i], expected[i][2], status("isSavingOrExpanding"));
        }
    }

    /** Starts the service with the intent, lets its worker run it and delivers the broadcasts. */
    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        // An IntentService handles each intent on its own worker looper, so those loopers are
        // drained first; the main looper is drained last so the broadcasts they sent get
        // delivered.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(String name) {
        // The explicit component aims each intent at the manager class under test.
        return new Intent(P + screen + ".PlaylistManager.action." + name, null, app, managerClass);
    }

    private Intent load(String filename, Long maxAge) {
        Intent i = action("LOAD").putExtra(EXTRA + "FILENAME", filename);
        // The age extra is only added when a value is given, so null tests the manager's default.
        return maxAge == null ? i : i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
    }

    private Intent expand(String filename, boolean save) {
        // Every manager is expanded from the Audio224376 arrays, which is why the expected tracks
        // are the same for every screen.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio224376_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio224376_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio224376_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio224376_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private Intent save(String filename) {
        return action("SAVE").putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * A null file name or status asserts that the extra is absent, since getStringExtra returns
     * null for a missing key.
     */
    private void assertBroadcast(int index, String name, String filename, String status) {
        Intent i = received.get(index);
        assertEquals(P + screen + ".PlaylistManager.broadcast." + name, i.getAction());
        assertEquals(filename, i.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(status, i.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Three tracks, one each of asset, remote and stream type, under the given folder.
     */
    static Playlist tracks(String folder) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.folder = folder;
        return builder.addTracks(new String[] {"a.mp3", "https://example.com/b.mp3", "http://example.com:8000/c"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"asset", "remote", "stream"}).build();
    }

    private Object status(String query) throws Exception {
        // The query must be declared with exactly a ContextWrapper parameter; invoking it with a
        // null target works because it is static.
        Method m = managerClass.getDeclaredMethod(query, ContextWrapper.class);
        m.setAccessible(true);
        return m.invoke(null, app);
    }

    private void setSlot(Playlist p) throws Exception {
        Method m = managerClass.getDeclaredMethod("set" + slot, Playlist.class);
        m.setAccessible(true);
        m.invoke(null, p);
    }

    private Playlist getSlot() throws Exception {
        Method m = managerClass.getDeclaredMethod("get" + slot);
        m.setAccessible(true);
        return (Playlist) m.invoke(null);
    }
}
