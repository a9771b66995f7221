package com.rallator.salahboukatier;

/** One track of a Playlist; fileName is the track's URL. */
public class AudioItem {
    public final String fileName;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String fileName, String title, String description, String trackType) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
