/*
 * Drives AudioCacheService in Robolectric against a local TestServer. Each test starts the service
 * through a SystemHost, sends it actions as intents or direct calls, and waits for the local
 * broadcasts it sends, which a receiver collects by short name. The checks cover where downloads
 * land, offline and failed downloads, cancellation, deletion, saving, loading and switching cache
 * files, merging an older file, downloads that finish after a switch, and eviction past the cache
 * size. Calling start again within a test stands for a new process that reads what the previous
 * one saved.
 */
package com.rallator.salahboukatier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * JUnit makes a fresh instance for each test, so every test gets its own server, broadcast list
 * and host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that action names, broadcast names and extra keys are appended to, e.g. ACTION +
     * "DOWNLOAD".
     */
    private static final String ACTION = "com.rallator.salahboukatier.AudioCache.action.";
    private static final String BROADCAST = "com.rallator.salahboukatier.AudioCache.broadcast.";
    private static final String EXTRA = "com.rallator.salahboukatier.extra.";
    /**
     * Does not begin with BROADCAST, so the receiver keeps it whole and tests wait for it by its
     * full name.
     */
    private static final String UPDATER_SAVED = "com.rallator.salahboukatier.AudioCacheUpdater.broadcast.SAVED";

    private final TestServer server;
    /**
     * Short names in order of arrival; await removes one entry per match.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private SystemHost host;
    private AudioCacheService service;

    /**
     * The server lives for one test and is closed in stopServer.
     */
    public AudioCacheServiceTest() throws Exception {
        server = new TestServer();
    }

    @Before
    public void startService() {
        // A fresh app has no "cache" file, so the service first answers ERROR; waiting for it and
        // clearing the list keeps that answer from satisfying a later await("ERROR").
        service = start("cache");
        host.runUntil("the answer for the missing cache file", () -> broadcasts.contains("ERROR"));
        broadcasts.clear();
    }

    /** A new process: the service created as the system does, its cache file (unless null) selected as the app does. */
    private AudioCacheService start(String cacheFile) {
        // A new host per start, so a second start in one test behaves like a restarted process.
        host = new SystemHost();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addAction(UPDATER_SAVED);
        // An intent matches only if the filter holds each of its categories, so this lets
        // broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "…AudioCache.broadcast.DOWNLOADED" is stored as "DOWNLOADED"; UPDATER_SAVED
                // stays whole.
                broadcasts.add(intent.getAction().replace(BROADCAST, ""));
            }
        }, filter);
        AudioCacheService started = host.service(AudioCacheService.class);
        if (cacheFile != null) {
            // With null the service runs with no cache file chosen, as in
            // downloadAskedForBeforeTheFirstSelectionIsKeptInTheSelectedFile.
            started.selectFile(cacheFile);
        }
        return started;
    }

    @After
    public void stopServer() {
        server.close();
    }

    private Intent action(String name, String audioURL) {
        // An explicit intent to the service carrying the track URL, the form every action test
        // uses.
        return new Intent(ACTION + name, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", audioURL);
    }

    private void await(String broadcast) {
        // remove returns true only when an entry was there and takes it out, so two identical
        // broadcasts need two awaits.
        host.runUntil(broadcast, () -> broadcasts.remove(broadcast));
    }

    private static byte[] bytes(int size) {
        // Byte i holds i wrapped to a byte (300 becomes 44), so the body is not uniform and a
        // reordered or shifted write fails the comparison.
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    private String downloaded(String path, byte[] body) {
        String audioURL = server.serve(path, 200, "audio/mpeg", body, 0);
        // download returns true when the request is accepted; the file exists only once DOWNLOADED
        // arrives.
        assertTrue(service.download(audioURL));
        await("DOWNLOADED");
        return audioURL;
    }

    @Test
    public void downloadLandsInTheCacheAndIsThenAlreadyInCache() throws Exception {
        byte[] body = bytes(20000);
        String audioURL = server.serve("/tracks/one.mp3", 200, "audio/mpeg", body, 0);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // The download is started as the system would, with autoplay set, so the service should
        // send the autoplay PendingIntent when it finishes.
        host.app.startService(action("DOWNLOAD", audioURL).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        await("DOWNLOADED");

        File file = new File(service.getFilePath(audioURL));
        assertEquals(new File(service.getCacheDirectory(), "one.mp3"), file);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(service.hasFile(audioURL));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(audioURL).status);
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // After the download the service leaves the foreground and its progress notification is
        // gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));

        // A second request for a cached URL gives ALREADY_IN_CACHE and shows no notification.
        assertTrue(service.download(audioURL));
        await("ALREADY_IN_CACHE");
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
        // Another track of the same file name gets a name of its own.
        assertNotEquals(file.getPath(), service.getFilePath(downloaded("/other/one.mp3", bytes(10))));
        // The later download did not overwrite the first file.
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadAskedForBeforeTheFirstSelectionIsKeptInTheSelectedFile() {
        service = start(null);
        String audioURL = server.serve("/early.mp3", 200, "audio/mpeg", bytes(10), 0);
        assertTrue(service.download(audioURL));
        // The selection comes after the request, yet the download is still recorded in "cache".
        service.selectFile("cache");
        await("DOWNLOADED");
        assertTrue(service.hasFile(audioURL));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineServerErrorAndWebPageAreNotDownloaded() {
        // Idling the main looper lets the service's connectivity receiver see the offline state
        // before the request is made.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        String audioURL = server.serve("/one.mp3", 200, "audio/mpeg", bytes(10), 0);
        // Offline, the request is refused outright rather than queued.
        assertFalse(service.requestDownload(audioURL, false, false, null));

        // Without EXTRA_NO_CONNECTIVITY the same action marks the device as back online.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A 500 status and an HTML content type both end in ERROR, with the item marked ERROR and
        // no file left at its path.
        for (String failing : new String[] {server.serve("/broken.mp3", 500, "audio/mpeg", bytes(10), 0),
                server.serve("/page.mp3", 200, "text/html; charset=utf-8", bytes(10), 0)}) {
            assertTrue(service.download(failing));
            await("ERROR");
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(failing).status);
            assertFalse(new File(service.getFilePath(failing)).exists());
        }
    }

    @Test
    public void cancelledDownloadLeavesNoPartialFile() {
        // A large, slowly served body, so there is time to cancel mid-transfer.
        String audioURL = server.serve("/slow.mp3", 200, "audio/mpeg", bytes(400000), 20);
        service.download(audioURL);
        NotificationManager notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling only after the notification shows progress above 0 makes sure bytes were
        // already written.
        host.runUntil("the download's progress", () -> {
            Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
            return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        service.cancelDownload(audioURL);
        host.runUntil("the cancellation", () -> service.getCacheItem(audioURL).status == CacheItem.Status.CANCELLED);
        // The partly written file is removed, not just the item marked CANCELLED.
        assertFalse(new File(service.getFilePath(audioURL)).exists());
        assertFalse(service.hasFile(audioURL));
    }

    @Test
    public void deleteRemovesTheFile() {
        String audioURL = downloaded("/one.mp3", bytes(10));
        File file = new File(service.getFilePath(audioURL));
        host.app.startService(action("DELETE", audioURL));
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(service.hasFile(audioURL));
        // The item stays in the map after delete, back at READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(audioURL).status);
    }

    @Test
    public void savedCacheIsReadBackWholeAndSelectingAnotherFileSwitchesToIt() {
        String audioURL = downloaded("/one.mp3", bytes(10));
        String filePath = service.getFilePath(audioURL);
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        await("SAVED");

        // A new process on the same file answers LOADED and keeps the old path and DOWNLOADED
        // status.
        service = start("cache");
        await("LOADED");
        assertTrue(service.hasFile(audioURL));
        assertEquals(filePath, service.getFilePath(audioURL));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(audioURL).status);

        service.selectFile("other");
        // Selecting "other" saves the current map first, which sends SAVED.
        await("SAVED");
        assertFalse(service.containsItem(audioURL));
        host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "other"));
        // Nothing has saved an "other" file yet, so loading it fails.
        await("ERROR");
    }

    @Test
    public void olderCacheFileIsMergedAndDeletedAndAMissingOneIsNotAskedForAgain() throws Exception {
        // Writes an older cache file directly, with one downloaded entry, without going through
        // the service.
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        older.setFileName("http://old/one.mp3", "one.mp3");
        older.setDownloaded("http://old/one.mp3", true);
        older.save(host.app, "older");
        service.loadFileIfNotMissing("older");
        await("LOADED");
        assertTrue(service.hasFile("http://old/one.mp3"));
        // After merging, the service deletes the older file.
        host.runUntil("the older file's deletion", () -> !host.app.getFileStreamPath("older").exists());

        service.loadFileIfNotMissing("missing");
        // A missing file is marked in the service's preferences under its name.
        host.runUntil("the missing file's mark", () -> host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_missing", false));
        service.loadFileIfNotMissing("missing");
        // Once marked, asking for the same missing file starts no service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadFinishingForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String audioURL = server.serve("/one.mp3", 200, "audio/mpeg", bytes(10), 0);
        service.download(audioURL);
        // The switch comes while the download is still running.
        service.selectFile("other");
        await("DOWNLOADED");
        // The finished download is written to the "cache" file on disk, not to the map now
        // selected.
        assertTrue(AudioCacheMap.load(host.app, "cache").hasFile(audioURL));
        assertFalse(service.hasFile(audioURL));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileThatTheCurrentOneAlsoHoldsIsAnnouncedAndPlayedOnce() {
        // The track is downloaded under "other" first, so that file lists it too.
        service.selectFile("other");
        String audioURL = downloaded("/one.mp3", bytes(10));
        service.selectFile("cache");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.requestDownload(audioURL, false, true, autoplay));
        // Switching back to "other" while the request is pending is what could make the finish be
        // announced twice.
        service.selectFile("other");
        await(UPDATER_SAVED);
        // One DOWNLOADED broadcast and one autoplay broadcast, not one per file holding the track.
        assertEquals(1, Collections.frequency(broadcasts, "DOWNLOADED"));
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream().filter(sent -> "autoplay".equals(sent.getAction())).count());
    }

    @Test
    public void changeMadeWhileAnotherFileIsBeingSavedIsStillUnsaved() throws Exception {
        service.selectFile("other"); // saves "cache"
        // This change is made while "cache" is still being saved.
        service.setItemStatus("http://other/one.mp3", CacheItem.Status.QUEUED);
        await("SAVED");
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        await("SAVED");
        assertTrue(AudioCacheMap.load(host.app, "other").contains("http://other/one.mp3"));
    }

    @Test
    public void pastItsSizeTheMapDropsTheLeastRecentlyUsedFile() {
        String audioURL = downloaded("/one.mp3", bytes(10));
        File file = new File(service.getFilePath(audioURL));
        // Adding getDefaultCacheSize() more items pushes the map past its size, so the oldest
        // entry, the downloaded track, is dropped.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("http://other/" + i, CacheItem.Status.QUEUED);
        }
        await("DELETED");
        assertFalse(file.exists());
        // Both the file and the map entry go.
        assertFalse(service.containsItem(audioURL));
    }
}
