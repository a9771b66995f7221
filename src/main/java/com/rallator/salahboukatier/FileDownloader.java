/*
 * Downloads one URL at a time to a file and reports each step by a local broadcast. Each download
 * opens an HTTP connection to FROM_URI, answers ERROR for a non-2xx response or an excluded MIME
 * type, and otherwise copies the body to TO_PATH, announcing DOWNLOADING, throttled PROGRESS, then
 * DOWNLOADED or CANCELLED. A cancel works across threads: onStartCommand, on the main thread, adds
 * the URL to cancelledURLs; the copy loop checks that set before every read; and the queued CANCEL
 * intent removes the URL when its turn comes on the worker thread.
 */
package com.rallator.salahboukatier;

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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time on the worker thread. Each step is reported
 * by a local broadcast that carries the extras received (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY, AUTOPLAY_INTENT). A cancelled or failed download leaves no partial file.
 */
public class FileDownloader extends AudioCacheWorker {
    static final String ACTION_CANCEL = "com.rallator.salahboukatier.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.rallator.salahboukatier.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.rallator.salahboukatier.extra.FROM_URI";
    /**
     * At most one PROGRESS broadcast every 250 ms, however small the chunks read.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /** URLs whose downloads are to stop. The CANCEL intent, queued behind them, clears its URL. */
    private final Set<String> cancelledURLs = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is handled here, on the main thread, while the download runs on the worker thread. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The worker thread is busy with the download, so the URL is marked here; super still
        // queues the intent, which later clears it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledURLs.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String audioURL = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By the time this intent runs, the download it was meant to stop has finished, so
            // clearing the URL lets a later request for it proceed.
            cancelledURLs.remove(audioURL);
            return;
        }
        File file = new File(intent.getStringExtra("com.rallator.salahboukatier.extra.TO_PATH"));
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(audioURL).openConnection();
            String accept = intent.getStringExtra("com.rallator.salahboukatier.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            // Integer division keeps only the class: 200 to 299 give 2, while 304 gives 3 and is
            // answered as an error.
            if (responseCode / 100 != 2) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.rallator.salahboukatier.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters and case are removed before the check: "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg", so only lowercase entries in the list can match.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // getContentLength gives -1 when the server sends no length.
            long totalBytes = connection.getContentLength();
            reply(BROADCAST_PREFIX + "DOWNLOADING", intent);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long lastProgressTime = 0;
                int count;
                // The cancel is checked before each read, so a cancel stops the copy after at most
                // one more 8 KB chunk; when the stream ends first, cancelled stays false.
                while (!(cancelled = cancelledURLs.contains(audioURL)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends a PROGRESS
                    // broadcast.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = now;
                        Intent progress = new Intent(intent).putExtra("com.rallator.salahboukatier.extra.PROGRESS_BYTES", progressBytes);
                        // Left out when the length is unknown, which gives the progress bar a maximum of 0.
                        if (totalBytes >= 0) {
                            progress.putExtra("com.rallator.salahboukatier.extra.TOTAL_BYTES", totalBytes);
                        }
                        reply(BROADCAST_PREFIX + "PROGRESS", progress);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // The partial file is deleted and the exception's text becomes the error message.
            file.delete();
            broadcastError(intent, e.toString());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The file is deleted only after its stream has been closed.
        if (cancelled) {
            file.delete();
            reply(BROADCAST_PREFIX + "CANCELLED", intent);
        } else {
            reply(BROADCAST_PREFIX + "DOWNLOADED", intent);
        }
    }

    private void broadcastError(Intent received, String errorMessage) {
        // A copy of the received intent is used, so the error keeps every received extra and adds
        // the message.
        reply(BROADCAST_PREFIX + "ERROR", new Intent(received).putExtra("com.rallator.salahboukatier.extra.ERROR_MESSAGE", errorMessage));
    }
}
