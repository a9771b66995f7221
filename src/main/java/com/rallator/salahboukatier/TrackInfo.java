package com.rallator.salahboukatier;

/** The tags of a track's file; details holds its duration. */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String details;

    public TrackInfo(String artist, String album, String details) {
        this.artist = artist;
        this.album = album;
        this.details = details;
    }
}
