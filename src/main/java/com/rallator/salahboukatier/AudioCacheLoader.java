package com.rallator.salahboukatier;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved as FILENAME, registers it with AudioCacheService and answers LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED, with FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.rallator.salahboukatier.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheMap.load(this, fileName);
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        reply("com.rallator.salahboukatier.AudioCacheLoader.broadcast." + result, intent);
    }
}
