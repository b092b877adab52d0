/*
 * Exercises three background tasks that produce ShoutcastMetadata. ShoutcastStatusTask reads a
 * 7.html status page from a loopback HTTP server, while MetadataFetchTask and AssetFetchTask read
 * tags that Robolectric's media retriever shadow has been told to return. All the tasks report to
 * one callback that appends to results. await blocks on a task, drains the main looper and takes
 * exactly one result off. Every server started by serve is recorded and stopped after each test.
 */
package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Track info: a stream's 7.html status page and a file's tags reach the screens' callback. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private static final String SAMPLE = "Audio224376/playlist_703883_585695_224376/sample.mp3";

    private final List<HttpServer> servers = new ArrayList<>();
    private final List<ShoutcastMetadata> results = new ArrayList<>();
    /**
     * Results are shared across the calls within a test. await removes each one, so the list is
     * empty again between steps.
     */
    private final BackgroundTask.Callback<ShoutcastMetadata> callback = results::add;

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            // A delay of zero closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Starts a loopback server answering {@code path}; returns its base URL. */
    private String serve(String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String serve(int code, String body) throws IOException {
        return serve("/7.html", exchange -> reply(exchange, code, body));
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The content length is the UTF-8 byte count, not the character count.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Waits for the task, then runs the main looper so its result reaches the callback. */
    private ShoutcastMetadata await(AsyncTask<?, ?, ShoutcastMetadata> task) throws Exception {
        // A task that takes longer than ten seconds throws TimeoutException and fails the test.
        // The size check then catches both a missing callback and a duplicate one.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.remove(0);
    }

    @Test
    public void streamStatusPageGivesListenersStatusBitrateAndSongTitle() throws Exception {
        // Like Shoutcast, the page is only served to a browser.
        String base = serve("/7.html", exchange -> {
            // A request without a "Mozilla/" User-Agent gets 403, so this test passes only if the
            // task sends a browser-like agent.
            boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla/");
            // As the assertions show, the first six comma fields map to current listeners, status,
            // peak, maximum, unique listeners and bitrate. Everything after the sixth comma is the
            // song title, commas included, so "Band - Song, Live" stays whole.
            reply(exchange, browser ? 200 : 403,
                    "<html><body>12,1,45,100,9,128,Band - Song, Live</body></html>");
        });

        ShoutcastMetadata r = await(new ShoutcastStatusTask(callback).execute(base + "/stream"));

        assertEquals(12, r.currentListeners);
        assertEquals(1, r.status);
        assertEquals(45, r.peakListeners);
        assertEquals(100, r.maxListeners);
        assertEquals(9, r.uniqueListeners);
        assertEquals(128, r.bitrate);
        assertEquals("Band - Song, Live", r.getSongTitle());
    }

    @Test
    public void unreadableInfoGivesEmpty() throws Exception {
        // Three unreadable cases are checked: an HTTP 500, a page with no comma list, and
        // non-numeric fields. Each must yield the shared empty instance, compared by identity.
        assertSame(ShoutcastMetadata.empty(),
                await(new ShoutcastStatusTask(callback).execute(serve(500, "12,1,45,100,9,128,Song") + "/;")));
        assertSame(ShoutcastMetadata.empty(),
                await(new ShoutcastStatusTask(callback).execute(serve(200, "<html><body>offline</body></html>"))));
        assertSame(ShoutcastMetadata.empty(),
                await(new ShoutcastStatusTask(callback).execute(serve(200, "a,b,c,d,e,f,Song"))));

        String file = serve(404, "") + "/broken.mp3";
        // The retriever shadow throws for this URL, so the task has to turn the exception into the
        // empty result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException());
        assertSame(ShoutcastMetadata.empty(), await(new MetadataFetchTask(callback).execute(file)));
    }

    @Test
    public void fileTagsGiveTitleArtistAlbumYear() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(SAMPLE);
        // The tags are registered under a data source built from the asset's descriptor, offset
        // and length. The shadow returns them only to a retriever set to an equal source.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        ShoutcastMetadata r = await(new AssetFetchTask(callback).execute(asset));

        assertEquals("Title", r.title);
        // For file tags, the song title is the title tag.
        assertEquals("Title", r.getSongTitle());
        assertEquals("Artist", r.artist);
        assertEquals("Album", r.album);
        assertEquals("1999", r.year);

        // A remote file with only some tags: the missing ones are null.
        String file = serve(404, "") + "/song.mp3";
        // Remote tags are registered under the plain URL string.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        r = await(new MetadataFetchTask(callback).execute(file));

        assertEquals("Remote", r.title);
        assertEquals("2001", r.year);
        assertNull(r.artist);
        assertNull(r.album);
    }

    @Test
    public void cancelledTaskCallsBackNothing() throws Exception {
        // The arrived latch proves the request reached the handler. The release latch holds back
        // the response until after the cancel, so the cancel lands mid-request.
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String base = serve("/7.html", exchange -> {
            arrived.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // This restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            reply(exchange, 200, "12,1,45,100,9,128,Song");
        });
        ShoutcastStatusTask task = new ShoutcastStatusTask(callback);
        task.execute(base + "/stream");
        assertTrue(arrived.await(10, TimeUnit.SECONDS));

        // cancel(true) also interrupts the worker thread while its request is still pending.
        task.cancel(true);
        release.countDown();
        // This polls for up to 1000 rounds of 10 ms, about ten seconds. The main looper is idled
        // each round because the task reaches FINISHED only after its end-of-task message runs
        // there.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // The cancelled task must finish without ever calling the callback.
        assertTrue(results.isEmpty());
    }
}
