/*
 * Hands one TrackInfo, the artist, album and duration text read from a track's file, to whoever
 * asked for it.
 */
package com.rallator.salahboukatier;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
