/*
 * Looks up a track's tags on a background thread and answers on the main thread. doInBackground
 * rules out a missing path, then a missing file, then reads artist, album and duration with
 * MediaMetadataRetriever. Each failure goes through fail, which leaves the code and message in two
 * fields and returns null. onPostExecute reads those fields only when the result is null, so a
 * stored error is never reported next to a real result.
 */
package com.rallator.salahboukatier;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Reads the tags of an audio file off the main thread and answers on it with exactly one
 * onTrackResult: a TrackResult, or null after an onLookupError with ERROR_MISSING_FILE,
 * ERROR_NO_FILE (the track is not downloaded) or ERROR_UNREADABLE.
 */
public class TrackLookup extends AsyncTask<Void, Void, TrackResult> {

    public interface Listener {
        void onTrackResult(TrackResult result);

        void onLookupError(String errorMessage, int errorCode);
    }

    /**
     * Negative codes passed to onLookupError so the listener can tell the three failures apart.
     */
    static final int ERROR_MISSING_FILE = -1;
    static final int ERROR_NO_FILE = -2;
    static final int ERROR_UNREADABLE = -3;

    private final String filePath;
    private final Listener listener;
    /**
     * Set by fail on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    private String errorMessage;
    private int errorCode;

    /** filePath is the track's cached file, null when it has none. */
    public TrackLookup(String filePath, Listener listener) {
        this.filePath = filePath;
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(Void... params) {
        // Checked before the file test, so a track with no cached path reports ERROR_NO_FILE and
        // never ERROR_MISSING_FILE.
        if (filePath == null || filePath.length() == 0) {
            return fail(ERROR_NO_FILE, "The track has not been downloaded");
        }
        if (!new File(filePath).exists()) {
            return fail(ERROR_MISSING_FILE, filePath + " is missing");
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable file makes this throw a RuntimeException, which the catch below turns
            // into ERROR_UNREADABLE.
            retriever.setDataSource(filePath);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A readable file with no tags at all is not an error: the listener gets a TrackResult
            // whose trackInfo is null.
            if (artist == null && album == null && duration == null) {
                return new TrackResult(null);
            }
            // Stays empty when only artist or album are present.
            String details = "";
            if (duration != null) {
                // Milliseconds to whole seconds, truncated: "205000" gives 205 s, printed as
                // "3:25"; %02d pads the seconds, and minutes are not capped, so 3700 s gives
                // "61:40". A non-numeric duration throws NumberFormatException, caught below.
                long seconds = Long.parseLong(duration) / 1000;
                details = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
            }
            return new TrackResult(new TrackInfo(artist, album, details));
        } catch (RuntimeException e) {
            return fail(ERROR_UNREADABLE, filePath + " can't be read: " + e);
        } finally {
            try {
                // Runs on every path; the IOException that release may declare is dropped so the
                // result or error already chosen still goes out.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returning null lets each failure site write return fail(...), and that null is what
     * onPostExecute takes as the error signal.
     */
    private TrackResult fail(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        return null;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // On failure the error comes first and onTrackResult(null) follows; on success only
        // onTrackResult is called.
        if (result == null) {
            listener.onLookupError(errorMessage, errorCode);
        }
        listener.onTrackResult(result);
    }
}
