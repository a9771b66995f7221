package com.rallator.salahboukatier;

/** Implemented by AudioCacheService; holds the listener that AudioCacheMap tells of status changes. */
public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
