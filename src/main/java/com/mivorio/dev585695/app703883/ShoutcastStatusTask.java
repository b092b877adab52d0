/*
 * Fetches a stream's Shoutcast status on a background thread and turns it into a
 * ShoutcastMetadata. doInBackground builds the status page URL from the stream URL and requests it
 * with a browser user agent and a timeout. read collects the whole body as UTF-8, and parse splits
 * that body into the listener counts, bitrate and song title. A non-200 reply, an I/O error or a
 * field that is not a number gives the shared empty instance, so callers spot a failure by
 * comparing references.
 */
package com.mivorio.dev585695.app703883;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, scheme://host:port/7.html, whose body is the line
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle. A page
 * that cannot be read or parsed gives {@link ShoutcastMetadata#empty()}.
 */
class ShoutcastStatusTask extends BackgroundTask<String, ShoutcastMetadata> {
    /** Shoutcast serves 7.html to browsers only. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * Used for both the connect and the read, so a server that stays silent can hold the task for
     * up to 15 s in each phase.
     */
    private static final int TIMEOUT_MS = 15000;

    ShoutcastStatusTask(BackgroundTask.Callback<ShoutcastMetadata> callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastMetadata.empty();
            }
            return parse(read(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            return ShoutcastMetadata.empty();
        } finally {
            // connection is still null when the URL cannot be built, hence the guard.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to end of stream in 4 KB chunks, and closes the stream even when a read throws.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The page wraps the line in html and body tags; the song title may hold commas. */
    private static ShoutcastMetadata parse(String page) {
        // Every tag is stripped, then the split is capped at 7 fields, so commas stay in the song
        // title: "12,1,45,100,9,128,Band - Song, Live" gives fields[6] = "Band - Song, Live". A
        // page with fewer than six commas, such as a bare word, gives empty.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return ShoutcastMetadata.empty();
        }
        // Only the numeric fields are trimmed, so a space just after the sixth comma stays in the
        // song title.
        ShoutcastMetadata metadata = new ShoutcastMetadata(fields[6]);
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        // On the page, status is the second field, after the current listener count.
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }
}
