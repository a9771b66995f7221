package com.rallator.salahboukatier;

/** One cached track of an AudioCacheMap: its file name in the cache directory, size and state. */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    int size;
    boolean downloaded;
    Status status = Status.READY;

    /** An item with no file, READY. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
