package com.rallator.salahboukatier;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the file read) item KEY becomes downloaded with
 * file PATH, and the file is saved. Answers SAVED, ERROR or CANCELLED with the extras received.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    static final String ACTION_SET_DOWNLOADED = "com.rallator.salahboukatier.AudioCacheUpdater.action.SET_DOWNLOADED";
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.rallator.salahboukatier.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.rallator.salahboukatier.extra.KEY");
        String path = intent.getStringExtra("com.rallator.salahboukatier.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = AudioCacheMap.load(this, fileName);
            }
            if (destroyed) {
                result = "CANCELLED";
            } else {
                cacheMap.setFileName(key, new File(path).getName());
                cacheMap.setDownloaded(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                cacheMap.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException ignored) {
        }
        reply("com.rallator.salahboukatier.AudioCacheUpdater.broadcast." + result, intent);
    }
}
