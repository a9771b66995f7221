package com.rallator.salahboukatier;

/** What a TrackLookup found: the file's TrackInfo, or null when the file carries no tags. */
public class TrackResult {
    public final TrackInfo trackInfo;

    public TrackResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
