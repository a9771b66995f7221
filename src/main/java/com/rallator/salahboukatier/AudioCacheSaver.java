package com.rallator.salahboukatier;

import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file and answers SAVED,
 * ERROR or CANCELLED with FILENAME. Started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Android requires a service started with startForegroundService to call startForeground. */
    static void startInForeground(Service service, int notificationId) {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this, 1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.rallator.salahboukatier.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        reply("com.rallator.salahboukatier.AudioCacheSaver.broadcast." + result, intent);
    }
}
