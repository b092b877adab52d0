/*
 * Handles each non-cancel intent in turn. A URI already marked as cancelled is reported CANCELLED.
 * An existing target is reported DOWNLOADED when OVERWRITE is false. Any other request is fetched
 * over HttpURLConnection into a temporary file, which is renamed to the target once complete. The
 * cancelled set is the only state shared between threads. onStartCommand marks a URI as soon as a
 * CANCEL arrives, the copy loop checks the mark before each read, and the CANCEL intent's own
 * queued turn clears it. A fetch that starts is announced by DOWNLOADING, before its final event.
 */
package com.mivorio.dev585695.app703883;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads remote files one request at a time on a worker thread and reports each step by
 * broadcast. A file is written to a temporary name beside its target and renamed once complete.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev585695.app703883.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev585695.app703883.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev585695.app703883.extra.";

    /**
     * URIs cancelled while their request was running or queued. onStartCommand adds them on the
     * main thread; the CANCEL's own turn on the worker thread removes them again.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is marked here, since onHandleIntent would only reach it after the running
        // download; that download stops before reading its next block.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) cancelled.add(uri);
        }
        // super queues every intent, CANCEL included, so the CANCEL's onHandleIntent turn follows
        // the requests queued before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Requests for this URI queued before the CANCEL have been dropped by now.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        // Checked before any network work, so a request cancelled while still queued opens no
        // connection.
        if (cancelled.contains(fromUri)) {
            sendBroadcast(report("CANCELLED", fromUri));
            return;
        }
        File target = new File(toPath);
        // An existing file counts as downloaded and keeps AUTOPLAY, so a receiver treats it as it
        // would a fresh download.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendBroadcast(report("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
                    .putExtra(EXTRA + "AUTOPLAY", autoplay));
            return;
        }
        sendBroadcast(report("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));

        String error = null;
        boolean downloaded = false;
        File partial = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Any status outside 200–299 is an error; for example a 404 gives "HTTP 404 for
            // <uri>".
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " for " + fromUri;
            }
            else if (isUnacceptable(type, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                error = "Unacceptable content type " + type + " for " + fromUri;
            }
            else {
                // Created in the target's own directory so the rename below moves the file within
                // that directory. getAbsoluteFile gives a parent even for a bare file name.
                partial = File.createTempFile("download", ".part", target.getAbsoluteFile().getParentFile());
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The mark is tested before each read, so a cancel that arrives during a read
                    // still writes that block, then the loop ends.
                    while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                finally {
                    out.close();
                    in.close();
                }
                // A cancelled copy leaves partial set, so the cleanup below deletes it.
                if (!cancelled.contains(fromUri)) {
                    // A failed rename becomes an ERROR through the catch below, and the partial
                    // file is still deleted.
                    if (!partial.renameTo(target)) throw new IOException("Unable to rename " + partial + " to " + target);
                    // Cleared so the cleanup below leaves the file now at the target path alone.
                    partial = null;
                    downloaded = true;
                }
            }
        }
        catch (IOException e) {
            // Covers a failure while connecting, while reading or while renaming; the message is
            // the exception's text.
            error = e.toString();
        }
        finally {
            if (connection != null) connection.disconnect();
        }
        // The partial file is gone before the result is reported.
        if (partial != null) partial.delete();

        if (downloaded) {
            sendBroadcast(report("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
                    .putExtra(EXTRA + "AUTOPLAY", autoplay));
        }
        else if (cancelled.contains(fromUri)) {
            sendBroadcast(report("CANCELLED", fromUri));
        }
        else {
            sendBroadcast(report("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", error));
        }
    }

    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptableTypes) {
        // A null content type or a null list rejects nothing.
        if (contentType == null || unacceptableTypes == null) return false;
        // Drops parameters and compares case-insensitively: "Audio/MPEG; charset=x" matches
        // "audio/mpeg".
        String mediaType = contentType.split(";")[0].trim();
        for (String type : unacceptableTypes) {
            if (mediaType.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    private static Intent report(String event, String fromUri) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every event carries FROM_URI, so receivers can match it to their own request.
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        return intent;
    }
}
