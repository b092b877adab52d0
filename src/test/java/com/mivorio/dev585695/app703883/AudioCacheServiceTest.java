/*
 * Robolectric tests that drive AudioCacheService through start intents and direct calls, against a
 * loopback HTTP server that serves fake audio, an HTML answer, a 404 or an endless slow stream
 * depending on the path's ending. The cache only records work and starts FileDownloader,
 * AudioCacheSaver or AudioCacheLoader; runStarted takes each started intent off the shadow
 * application and hands it to a real instance of that class. Results come back asynchronously, so
 * await idles the main looper and polls a condition for up to ten seconds. Assertions read the
 * cache's map and the broadcasts the shadow application recorded, matched by action under the
 * prefix P.
 */
package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.dev585695.app703883.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Jobs 37–45: AudioCacheService driven by its intents, with the services it starts run for real. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every action and extra name; for example send("DELETE", ...) builds P +
     * "AudioCache.action.DELETE".
     */
    private static final String P = "com.mivorio.dev585695.app703883.";
    /**
     * Body for every found URI, filled with 7 in setUp; the cancel test waits for a partial file
     * at least this long, meaning the slow stream's first full write has reached disk.
     */
    private static final byte[] AUDIO = new byte[50000];

    /**
     * Counted down only in tearDown, which ends the slow handler's streaming loop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * One controller per started service class, so a later intent (such as a cancel) reaches the
     * same instance that is running the earlier one; all are destroyed in tearDown.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
    private HttpServer server;
    private ExecutorService serverThreads;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Shared by send and runStarted, so each startCommand gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A 404 with length -1 sends no body at all.
            if (path.endsWith("missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean slow = path.endsWith("slow.mp3");
            // page.mp3 sends the same bytes as the others but labelled as HTML, so its ERROR
            // result can only come from the content type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Length 0 means a chunked body of unknown size, letting the slow stream run on; other
            // paths declare the exact length.
            exchange.sendResponseHeaders(200, slow ? 0 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                // A slow file goes on in small blocks until the test ends or the client leaves.
                while (slow && !release.await(20, TimeUnit.MILLISECONDS)) {
                    out.write(AUDIO, 0, 100);
                    out.flush();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A cached pool gives each request its own thread, so a blocked slow handler cannot hold
        // up other requests.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
        app = RuntimeEnvironment.getApplication();
        // Only onCreate runs here; each test then sends commands or calls the service's methods
        // directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        // Release first so the slow handler stops writing, then destroy the started services
        // before the server goes away.
        release.countDown();
        for (ServiceController<? extends Service> service : started.values()) service.destroy();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    // ---- DOWNLOAD, download(), cancelDownload() (jobs 37, 38, 42) ----

    @SuppressWarnings("unchecked")
    @Test
    public void downloadOfANewUriIsQueuedDownloadedAndStoredAtTheGeneratedPath() throws Exception {
        String uri = base + "song.mp3";
        List<CacheState> heard = new ArrayList<>();
        // Binding yields the CacheManager held by the binder; its listener records each state in
        // order.
        CacheManager bound = ((ServiceBinder<CacheManager>) cache.onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();
        bound.setListener((u, state) -> heard.add(state));

        send("DOWNLOAD", "FROM_URI", uri);
        // The status is already QUEUED while nothing has been downloaded, because the download
        // runs only once runStarted delivers the intent.
        assertEquals(CacheState.QUEUED, cache.getStatus(uri));
        runStarted(FileDownloader.class);
        await(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);

        File file = new File(cache.getPath(uri));
        assertEquals(new File(cache.getDirectory()), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        // Exactly these three states in this order, and the STATUS_CHANGE broadcasts must carry
        // the same sequence.
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), heard);
        assertEquals(heard, statusBroadcasts(uri));
        assertEquals(file.getPath(), lastBroadcast("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(file.getPath(), lastBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aCachedFileIsReadyAtOnceAndAVanishedOneIsFetchedAgain() throws Exception {
        String uri = base + "song.mp3";
        File file = cachedFile(uri);

        // The file exists and is marked saved, so download returns true, sets READY and broadcasts
        // ALREADY_IN_CACHE with the path and the third argument as AUTOPLAY, starting no service.
        assertTrue(cache.download(uri, false, true));
        assertEquals(CacheState.READY, cache.getStatus(uri));
        Intent already = lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(file.getPath(), already.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(already.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertNull(shadowOf(app).peekNextStartedService());

        // With the file gone the item counts as uncached: it is queued again under a newly
        // generated path and a FileDownloader is started.
        assertTrue(file.delete());
        assertTrue(cache.download(uri, false, false));
        assertEquals(CacheState.QUEUED, cache.getStatus(uri));
        assertNotEquals(file.getPath(), cache.getPath(uri));
        assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void anHtmlAnswerOrA404EndsInErrorWithNoFile() throws Exception {
        // Both the HTML type and the 404 must end in ERROR with a non-empty FILE extra.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            String uri = base + name;
            assertTrue(cache.download(uri, false, false));
            runStarted(FileDownloader.class);
            await(() -> cache.getStatus(uri) == CacheState.ERROR);
            assertFalse(cache.isCached(uri));
            assertFalse(lastBroadcast("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").isEmpty());
        }
        // Checked after both runs: neither left a file, partial or whole.
        assertEquals(0, new File(cache.getDirectory()).list().length);
    }

    @Test
    public void cancelOfARunningDownloadEndsCancelledAndLeavesNoPartialFile() throws Exception {
        String uri = base + "slow.mp3";
        File directory = new File(cache.getDirectory());
        assertTrue(cache.download(uri, false, false));
        runStarted(FileDownloader.class);
        // the first half has arrived and the partial file is being written
        await(() -> cache.getStatus(uri) == CacheState.DOWNLOADING && directory.listFiles().length == 1
                && directory.listFiles()[0].length() >= AUDIO.length);

        // Cancel starts another FileDownloader intent, which runStarted delivers to the instance
        // still reading the slow stream.
        cache.cancelDownload(uri);
        runStarted(FileDownloader.class);
        await(() -> cache.getStatus(uri) == CacheState.CANCELLED);
        assertEquals(0, directory.list().length);
        assertFalse(cache.isCached(uri));
    }

    // ---- DELETE, deleteCache() (jobs 39, 45) ----

    @Test
    public void deleteRemovesTheFileAndReportsDeleted() throws Exception {
        String uri = base + "song.mp3";
        File file = cachedFile(uri);

        // Deletion runs from the intent; the broadcast carries both the URI and the removed path,
        // and the status returns to READY.
        send("DELETE", "FROM_URI", uri);
        await(() -> lastBroadcast("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheState.READY, cache.getStatus(uri));
        Intent deleted = lastBroadcast("AudioCache.broadcast.DELETED");
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aFileThatCannotBeDeletedIsReportedAndAGoneOneOnlyUnmarked() throws Exception {
        String uri = base + "song.mp3";
        File file = cachedFile(uri);
        // a non-empty directory at the path cannot be deleted
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());

        assertTrue(cache.deleteCache(uri));
        await(() -> lastBroadcast("AudioCache.broadcast.ERROR") != null);
        Intent error = lastBroadcast("AudioCache.broadcast.ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        // A failed delete leaves the item marked as cached.
        assertTrue(cache.isCached(uri));

        String gone = base + "gone.mp3";
        // Marked saved with a path where no file was ever written: deleteCache still returns true
        // and only unmarks it, while an unknown URI returns false.
        cache.setSaved(gone, true);
        cache.setPath(gone, new File(cache.getDirectory(), "gone.mp3").getPath());
        assertTrue(cache.deleteCache(gone));
        assertFalse(cache.isCached(gone));
        assertEquals(CacheState.READY, cache.getStatus(gone));
        assertFalse(cache.deleteCache(base + "never.mp3"));
    }

    // ---- SAVE_CACHE, LOAD_CACHE, switchCache(), onDestroy (jobs 40, 41, 43, 44) ----

    @Test
    public void saveCacheThenLoadCacheBringsBackItemsStatesAndPaths() throws Exception {
        String a = base + "a.mp3";
        String b = base + "b.mp3";
        cache.setSaved(a, true);
        // This path is never created; the load is expected to restore the stored string as it was.
        cache.setPath(a, "/cache/audio/a.mp3");
        cache.setStatus(a, CacheState.DOWNLOADED);
        cache.setStatus(b, CacheState.ERROR);

        send("SAVE_CACHE", null, null);
        runStarted(AudioCacheSaver.class);
        await(() -> lastBroadcast("AudioCache.broadcast.SAVED") != null);
        // Name used when SAVE_CACHE has no FILENAME extra: the package name plus "_cache.dat".
        String defaultName = "com.mivorio.dev585695.app703883_cache.dat";
        assertEquals(defaultName, lastBroadcast("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // Changing a in memory means the later values can only come from the saved file.
        cache.setSaved(a, false);
        cache.setPath(a, "");
        cache.setStatus(a, CacheState.READY);
        send("LOAD_CACHE", null, null);
        runStarted(AudioCacheLoader.class);
        await(() -> lastBroadcast("AudioCache.broadcast.LOADED") != null);
        assertTrue(cache.isCached(a));
        assertEquals("/cache/audio/a.mp3", cache.getPath(a));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(a));
        assertEquals(CacheState.ERROR, cache.getStatus(b));
        assertFalse(cache.isCached(b));
    }

    @Test
    public void aMissingOrUnreadableCacheFileLoadsAsAnEmptyMap() throws Exception {
        String a = base + "a.mp3";
        // a parcel whose one entry has no valid state
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(1);
        parcel.writeString(a);
        parcel.writeInt(1);
        parcel.writeString("NO_SUCH_STATE");
        // Written to the app's private files under the name later passed to LOAD_CACHE; the parcel
        // is recycled only after its bytes are written.
        try (FileOutputStream out = app.openFileOutput("bad.dat", 0)) {
            out.write(parcel.marshall());
        }
        parcel.recycle();
        for (String name : new String[] {"missing.dat", "bad.dat"}) {
            // Reset each round, so a false contains(a) shows the load replaced the map; both names
            // still broadcast LOADED with that name.
            cache.setStatus(a, CacheState.READY);
            send("LOAD_CACHE", "FILENAME", name);
            runStarted(AudioCacheLoader.class);
            await(() -> !cache.contains(a));
            assertEquals(name, lastBroadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        }
    }

    @Test
    public void switchCacheSavesTheCurrentMapBeforeLoadingTheNextOne() throws Exception {
        String a = base + "a.mp3";
        // The first switch starts only the loader; runStarted would fail if a saver came first.
        cache.switchCache("first.dat");
        runStarted(AudioCacheLoader.class);
        await(() -> lastBroadcast("AudioCache.broadcast.LOADED") != null);
        cache.setSaved(a, true);
        cache.setPath(a, "/cache/audio/a.mp3");
        cache.setStatus(a, CacheState.DOWNLOADED);

        // Now the saver is started first; the loader's intent appears only after the saver has
        // run, so the test waits for it before delivering it.
        cache.switchCache("second.dat");
        runStarted(AudioCacheSaver.class);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        runStarted(AudioCacheLoader.class);
        // second.dat was never saved, so a disappears.
        await(() -> !cache.contains(a));

        // Switching back saves second.dat and reloads first.dat, which holds a as saved by the
        // previous switch.
        cache.switchCache("first.dat");
        runStarted(AudioCacheSaver.class);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        runStarted(AudioCacheLoader.class);
        await(() -> cache.isCached(a));
        assertEquals("/cache/audio/a.mp3", cache.getPath(a));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(a));
        // the loaded map reports its status changes too
        cache.setStatus(a, CacheState.PLAYING);
        List<CacheState> reported = statusBroadcasts(a);
        assertEquals(CacheState.PLAYING, reported.get(reported.size() - 1));
    }

    @Test
    public void onDestroySavesTheMapUnderItsFileName() throws Exception {
        String a = base + "a.mp3";
        cache.switchCache("kept.dat");
        runStarted(AudioCacheLoader.class);
        await(() -> lastBroadcast("AudioCache.broadcast.LOADED") != null);
        cache.setSaved(a, true);
        cache.setStatus(a, CacheState.DOWNLOADED);

        // Destroying the service starts a save under the current name, reported as
        // AudioCacheSaver.broadcast.SAVED rather than AudioCache.broadcast.SAVED.
        controller.destroy();
        runStarted(AudioCacheSaver.class);
        await(() -> lastBroadcast("AudioCacheSaver.broadcast.SAVED") != null);
        assertEquals("kept.dat", lastBroadcast("AudioCacheSaver.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // A fresh service instance proves the data came from the file, not from memory.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        send("LOAD_CACHE", "FILENAME", "kept.dat");
        runStarted(AudioCacheLoader.class);
        await(() -> cache.isCached(a));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(a));
    }

    // ---- helpers ----

    private void send(String action, String extra, String value) {
        // Explicit intent to AudioCacheService with no data URI; extras are skipped when extra is
        // null.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (extra != null) intent.putExtra(P + "extra." + extra, value);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the next service the cache started through the real service (one instance per class). */
    private void runStarted(Class<? extends Service> type) {
        // getNextStartedService removes the intent, so each started intent runs once, while
        // peekNextStartedService elsewhere only looks.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<? extends Service> service = started.get(type);
        if (service == null) {
            // Created on first use only; later intents of the same class reuse this instance.
            service = Robolectric.buildService(type, intent).create();
            started.put(type, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits at most 10 s for a worker thread's result, running the main looper meanwhile. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs work posted to the main looper, such as results from worker threads, before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails the test with "timed out" once ten seconds have passed without the condition
            // holding.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** A downloaded file in the cache directory, recorded in the map as cached. */
    private File cachedFile(String uri) throws IOException {
        File file = new File(cache.generatePath(uri));
        // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        Files.write(file.toPath(), AUDIO);
        cache.setSaved(uri, true);
        cache.setPath(uri, file.getPath());
        cache.setStatus(uri, CacheState.DOWNLOADED);
        return file;
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // Iterates a copy and keeps the latest match; null when none was sent, which await
        // conditions test for.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ((P + action).equals(intent.getAction())) last = intent;
        }
        return last;
    }

    private List<CacheState> statusBroadcasts(String uri) {
        List<CacheState> states = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                // The STATUS extra holds the enum's name; valueOf throws on any other string.
                states.add(CacheState.valueOf(intent.getStringExtra(P + "extra.STATUS")));
            }
        }
        return states;
    }
}
