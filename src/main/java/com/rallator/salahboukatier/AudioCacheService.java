/*
 * Keeps the download state of audio URLs in an in-memory cache map tied to a named cache file, and
 * coordinates separate services that download audio, load and save cache files, and update a cache
 * file that is not current. Callers bind to it or send it actions. Requests start those services
 * by intent, and their replies come back as local broadcasts to four inner receivers, which update
 * the map, the pending-download set and the foreground notification and then rebroadcast
 * AudioCache events for the rest of the app. A static registry holds maps by file name: the saver
 * is handed only a file name after its map is registered there, and loader replies are resolved
 * through it. A counter goes up for each download started with a notification and down as each
 * outcome arrives; at zero the current map is saved if changed and the notification is removed.
 */
package com.rallator.salahboukatier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every public final method acts on whichever map the cache field holds at that moment. A call
 * made between selectFile and the loader's LOADED reply therefore lands in the fresh map that
 * setCurrentFile installed, and it is kept through the later merge.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Size argument for every AudioCacheMap this service creates. The same value is reported to
     * the rest of the package by getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static, so it is shared by every instance of the service and reachable without binding. It
     * stays null until the first putCacheMap with a non-empty name, and getCacheMap treats null as
     * an empty registry.
     */
    private static Map<String,AudioCacheMap> cacheMapsByName;
    /**
     * Name of the cache file whose map is in cache. Empty means no file is selected yet; in that
     * state selectFile adopts the requested file and merges the unnamed map into it instead of
     * saving it.
     */
    private String currentFileName = "";
    /**
     * When non-empty, each saver reply starts a load of this file and then clears it. startLoader
     * and the loader's LOADED reply also clear it when it matches the file they handle.
     */
    private String nextFileName = "";

    /**
     * URLs whose download was started or reported as running and whose outcome has not arrived.
     * Each removal sets the field back to null once the set is empty, so every reader checks for
     * null first.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads that hold the foreground notification. Each outcome lowers it,
     * and it is clamped at zero so that extra replies cannot drive it negative.
     */
    private int foregroundCount;

    /**
     * Given to every map this service creates or adopts. It turns the map's delete outcome into a
     * DELETED broadcast or an ERROR broadcast whose message names the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String audioURL, String fileName, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(audioURL,fileName);
            } else {
                broadcastErrorMessage(audioURL, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Map in use before any file is selected. Its status listener is only attached in onCreate or
     * when setCurrentFile replaces it.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE,deleteListener);

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Unsaved changes exist while lastChangeTime is later than lastSaveTime; see hasUnsavedChanges
     * for a worked case.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * File whose save is running, or empty. startSaver refuses a second save of the same name, and
     * saver replies for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Taken when the save starts, not when it ends, so changes made while the saver runs still
     * count as unsaved after its SAVED reply.
     */
    private long savingStartTime;
    /**
     * File whose plain load is running, or empty. startLoader skips a request for the same name,
     * and loader CANCELLED, FILE_NOT_FOUND and ERROR replies are handled only when they match it.
     */
    private String loadingFileName;

    /**
     * Each call raises foregroundCount by one. startForeground always uses the same id, so
     * repeated calls replace a single notification instead of adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Optional second listener. It is called after the STATUS_CHANGE broadcast and only when
     * non-null.
     */
    private AudioCacheListener.StatusListener statusListener;
    /**
     * Attached to the current map. Any status change stamps lastChangeTime, which turns
     * hasUnsavedChanges true, and is announced as a STATUS_CHANGE broadcast.
     */
    private AudioCacheListener.StatusListener cacheStatusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.rallator.salahboukatier.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name, a plain string, next to the file value
            // the map reported.
            localIntent.putExtra("com.rallator.salahboukatier.extra.STATUS", status.name());
            localIntent.putExtra("com.rallator.salahboukatier.extra.FILE",fileName);
            localBroadcastManager.sendBroadcast(localIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Null or empty names are ignored. A null map removes the name, so passing null unregisters a
     * file instead of storing a null value, which a ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMapsByName == null) {
                cacheMapsByName = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMapsByName.put(fileName,cacheMap);
            } else {
                cacheMapsByName.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0 && cacheMapsByName != null) {
            cacheMap = cacheMapsByName.get(fileName);
        }
        return cacheMap;
    }

    /**
     * Records the name in the service's private preferences under the key "notfound_" plus the
     * name, so that loadFileIfNotMissing stops requesting it. apply writes in the background and
     * does not report failure.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefEditor = preferences.edit();
                if (prefEditor != null) {
                    prefEditor.putBoolean("notfound_" + fileName,true);
                    prefEditor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the file unless that file is already the one loading.
     * loadingFileName is set before the start so that a second request made before any reply is
     * skipped.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rallator.salahboukatier.extra.FILENAME",fileName);
            loadingFileName = fileName;
            startService(intent);
            // The load queued for after the running save has now started, so the saver replies
            // must not start it a second time.
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * Registers the map under the file name before starting the saver, which receives only that
     * name in its intent. The save runs as a foreground service, and a second request for a name
     * that is still saving is dropped.
     */
    private void startSaver(String fileName,AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName,cache);
            intent.putExtra("com.rallator.salahboukatier.extra.FILENAME",fileName);
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this,intent);
        }
    }

    /**
     * Makes fileName the current cache file. If no map is registered under that name yet, a fresh
     * map becomes current right away, holding with mergeCache the entries of the previous map, and
     * a load is started; the LOADED reply comes back here with mergeCache true. If a map exists, it
     * becomes current, and with mergeCache the entries of the previous map are merged into it first.
     */
    private void setCurrentFile(String fileName,boolean mergeCache) {
        AudioCacheMap loadedCache = getCacheMap(fileName);
        if (loadedCache == null) {
            AudioCacheMap previousCache = cache;
            // The fresh map gets both listeners: the delete listener through its constructor and
            // the status listener on the next line, so its changes are stamped and announced.
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE,deleteListener);
            cache.statusListener = cacheStatusListener;
            if (mergeCache && previousCache != null) {
                cache.mergeFrom(previousCache);
            }
            // Registered before the load starts. When the LOADED reply arrives, setCurrentFile
            // runs again and merges only if the registry then holds a map other than the current
            // one.
            putCacheMap(fileName,cache);
            startLoader(fileName);
        } else {
            // A map taken from the registry may have been made elsewhere, so both listeners are
            // attached again before it becomes current.
            loadedCache.deleteListener = deleteListener;
            loadedCache.statusListener = cacheStatusListener;
            if (mergeCache && cache != null && loadedCache != cache) {
                loadedCache.mergeFrom(cache);
            }
            cache = loadedCache;
        }
        // Set in both branches. From here on, downloader replies tagged with this name count as
        // belonging to the current map.
        currentFileName = fileName;
    }

    // Merges a previously loaded cache file into the current cache, then deletes that file
    private boolean mergeAndDelete(String obsoleteFileName) {
        // The current file is never merged into itself or deleted. An empty or unknown name, or
        // one with no registered map, returns false.
        if (obsoleteFileName != null && obsoleteFileName.length() > 0 && !obsoleteFileName.equals(currentFileName)) {
            AudioCacheMap loadedCache = getCacheMap(obsoleteFileName);
            if (loadedCache != null) {
                loadedCache.deleteListener = deleteListener;
                loadedCache.statusListener = cacheStatusListener;
                // The direction matters: entries of the current map are written into the loaded
                // map, and the loaded map then replaces the current one under the current file's
                // name.
                if (loadedCache != cache && cache != null) {
                    loadedCache.mergeFrom(cache);
                }
                cache = loadedCache;
                putCacheMap(currentFileName,cache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs in the background and its result is ignored.
                File file = getFileStreamPath(obsoleteFileName);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {

                        }
                    }).execute(filePath);
                }
                // Marked as not found so that loadFileIfNotMissing never asks for the deleted file
                // again. The registry entry is dropped last; the registry cannot be null here
                // because getCacheMap just returned a map from it.
                markNotFound(this,obsoleteFileName);
                cacheMapsByName.remove(obsoleteFileName);
                return true;
            }
        }
        return false;
    }

    /**
     * The set is created on first use, and adding a URL that is already present changes nothing.
     */
    private void addPendingDownload(String audioURL) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(audioURL);
    }


    /**
     * This setter and the two below forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setItemSize(String audioURL,int fileSize) {
        if (cache != null) {
            cache.setSize(audioURL,fileSize);
        }
    }

    public final void setItemSizeAndStatus(String audioURL,int fileSize, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(audioURL,fileSize,status);
        }
    }

    public final void setItemStatus(String audioURL, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(audioURL,status);
        }
    }

    /**
     * Built once and reused. Its channel id "audio_cache" matches the channel that onCreate
     * creates on Android O and later. PROGRESS replies set text and progress on this shared
     * builder, which is why requestDownload clears the text before showing it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Keeps the part after the last '/'; a backslash is used only when no '/' occurs. For example
     * "/data/a/b.mp3" gives "b.mp3", "C:\\x\\y.mp3" gives "y.mp3", a name with no separator comes
     * back unchanged, and null gives "".
     */
    private static String getFileNameOnly(String fileName) {
        String result;
        if (fileName == null) {
            result = "";
        } else {
            int idx = fileName.lastIndexOf('/');
            if (idx < 0) {
                idx = fileName.lastIndexOf('\\');
            }
            result = idx < 0 ? fileName : fileName.substring(idx + 1);
        }
        return result;
    }

    /**
     * Returns true at once, without touching the notification, when the URL is already pending.
     * The notification is shown and foregroundCount goes up only when a download is started; the
     * downloader's answer releases it. Returns false when the map is null, the URL is empty, or
     * the device is offline and a download is needed. Returns true when a download was started or
     * the file is already on disk.
     */
    public final boolean requestDownload(final String audioURL,boolean isOverwrite,boolean isAutoplay,PendingIntent autoplayIntent) {
        // Stops a second request for the same URL from starting another download or raising
        // foregroundCount a second time.
        if (isPending(audioURL)) {
            return true;
        }

        boolean continued = false;

        if  (cache != null) {
            String fileName;

            if (audioURL != null && audioURL.length() > 0) {
                // A download is needed when overwriting, when the map records no file, or when the
                // recorded file is gone from disk. Because of short-circuit evaluation,
                // getFilePath is only called once hasFile is true.
                if (isOverwrite || !cache.hasFile(audioURL) || !(new File(cache.getFilePath(audioURL))).exists()) {
                    if (ConnectivityChecker.isConnected()) {
                        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                        notificationBuilder.setContentText("");
                        showForegroundNotification(notificationBuilder.build());

                        cache.setStatus(audioURL,CacheItem.Status.QUEUED);
                        // The target directory must exist before the downloader writes into it;
                        // the result of mkdirs is not checked.
                        new File(cache.getDirectory()).mkdirs();

                        // The file name is stored in the map first, so the TO_PATH read just below
                        // already includes it.
                        fileName = cache.createFileName(audioURL);
                        cache.setFileName(audioURL,fileName);

                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.rallator.salahboukatier.extra.FROM_URI", audioURL);
                        downloadIntent.putExtra("com.rallator.salahboukatier.extra.TO_PATH", cache.getFilePath(audioURL));
                        downloadIntent.putExtra("com.rallator.salahboukatier.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.rallator.salahboukatier.extra.AUTOPLAY", isAutoplay);
                        // Each download is tagged with the cache file that was current when it
                        // started. FileDownloaderReceiver compares this tag with currentFileName
                        // to decide whether the reply belongs to the current map.
                        downloadIntent.putExtra("com.rallator.salahboukatier.extra.AUDIO_CACHE_FILENAME",currentFileName);
                        downloadIntent.putExtra("com.rallator.salahboukatier.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloadIntent.putExtra("com.rallator.salahboukatier.extra.AUTOPLAY_INTENT",autoplayIntent);
                        }
                        downloadIntent.putExtra("com.rallator.salahboukatier.extra.OVERWRITE",false);
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.rallator.salahboukatier.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                        startService(downloadIntent);

                        // Marked as pending only after the start, so a failure before this point
                        // leaves the URL free for a retry. The notification shown above is what
                        // this entry holds until an outcome releases it.
                        addPendingDownload(audioURL);

                        continued = true;
                    }
                } else {
                    // The file is already on disk: the item is set to READY and ALREADY_IN_CACHE
                    // carries its full path. No notification is shown and foregroundCount is
                    // unchanged.
                    fileName = cache.getFilePath(audioURL);
                    cache.setStatus(audioURL, CacheItem.Status.READY);
                    broadcastAlreadyInCache(audioURL,fileName);
                    continued = true;
                }
            }
        }

        return continued;
    }

    /**
     * Plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(final String audioURL) {
        return requestDownload(audioURL,false,false,null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled. The downloader then answers with a
     * CANCELLED broadcast, and FileDownloaderReceiver handles that to release the pending entry
     * and the notification.
     */
    public final void cancelDownload(final String audioURL) {
        if (cache == null || audioURL == null || audioURL.length() == 0) {
            return;
        }
        CacheItem.Status itemStatus = cache.getStatus(audioURL);
        if (itemStatus == CacheItem.Status.QUEUED || itemStatus == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.rallator.salahboukatier.FileDownloader.action.CANCEL",null,AudioCacheService.this.getApplicationContext(),FileDownloader.class);
            intent.putExtra("com.rallator.salahboukatier.extra.FROM_URI", audioURL);
            intent.putExtra("com.rallator.salahboukatier.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.rallator.salahboukatier.extra.AUDIO_CACHE_FILENAME",currentFileName);
            startService(intent);
        }
    }

    /**
     * False for a null URL or an empty set, so it can be called at any time.
     */
    final boolean isPending(String audioURL) {
        return pendingDownloads != null && audioURL != null && pendingDownloads.contains(audioURL);
    }

    /**
     * DOWNLOADED, ALREADY_IN_CACHE and DELETED all carry the URL in FROM_URI and the path in
     * TO_PATH, so one listener can read all three the same way.
     */
    final void broadcastDownloaded(String audioURL,String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.rallator.salahboukatier.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rallator.salahboukatier.extra.FROM_URI", audioURL);
        localIntent.putExtra("com.rallator.salahboukatier.extra.TO_PATH", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastAlreadyInCache(String audioURL,String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.rallator.salahboukatier.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rallator.salahboukatier.extra.FROM_URI", audioURL);
        localIntent.putExtra("com.rallator.salahboukatier.extra.TO_PATH", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * ERROR with an empty FILE and no message, used when loads and saves fail and for downloader
     * errors that have no text. broadcastErrorMessage below puts the URL in FILE and adds the
     * message.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.rallator.salahboukatier.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rallator.salahboukatier.extra.FILE","");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastErrorMessage(String audioURL, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.rallator.salahboukatier.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rallator.salahboukatier.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.rallator.salahboukatier.extra.FILE",audioURL);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.rallator.salahboukatier.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rallator.salahboukatier.extra.FILENAME",fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used for both loader and saver cancellations, so listeners get the file name but not which
     * job stopped.
     */
    final void broadcastCancelled(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.rallator.salahboukatier.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rallator.salahboukatier.extra.FILENAME",fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String audioURL,String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.rallator.salahboukatier.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rallator.salahboukatier.extra.FROM_URI", audioURL);
        localIntent.putExtra("com.rallator.salahboukatier.extra.TO_PATH", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Saves unconditionally under the given name. startSaver ignores an empty name, a null map and
     * a save of the same name that is already running.
     */
    private void saveCache(String fileName) {
        startSaver(fileName,cache);
    }

    /**
     * Saves the current file only when hasUnsavedChanges is true.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName,cache);
        }
    }

    /**
     * Three cases. The same file does nothing. If a file is current, its map is registered and
     * saved under the old name, then the new file becomes current without merging. If no file is
     * current yet, the new file adopts the unnamed map's entries. Example: current "a", select
     * "b": map "a" is saved, then "b" comes from the registry or is loaded into a fresh map.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    putCacheMap(currentFileName, cache);
                    saveCache(currentFileName);
                } else {
                    setCurrentFile(fileName,true);
                    return;
                }
            }
            setCurrentFile(fileName,false);
        }
    }

    /**
     * Starts the loader directly, not through startLoader, so loadingFileName neither blocks nor
     * records this load. MERGE_AND_DELETE makes the LOADED reply go to mergeAndDelete. Files
     * marked as not found and the current file are skipped.
     */
    public final void loadFileIfNotMissing(String fileName) {
        if (fileName.length() > 0) {
            boolean isMissing = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (preferences != null) {
                isMissing = preferences.getBoolean("notfound_" + fileName,false);
            }
            if (!isMissing) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.rallator.salahboukatier.extra.FILENAME",fileName);
                    intent.putExtra("com.rallator.salahboukatier.extra.MERGE_AND_DELETE",true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * CacheItem.empty() stands in for the item when no map is present.
     */
    public final CacheItem getCacheItem(String audioURL) {
        if (cache != null) {
            return cache.getItem(audioURL);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String audioURL) {
        if (cache != null) {
            return cache.contains(audioURL);
        }
        return false;
    }

    public final boolean hasFile(String audioURL) {
        if (cache != null) {
            return cache.hasFile(audioURL);
        }
        return false;
    }

    /**
     * Returns true whenever the map records a file for the URL, even if the path is empty. If the
     * file is already missing on disk, the item is reset at once. Otherwise it is reset only after
     * the background delete succeeds.
     */
    public final boolean deleteFile(final String audioURL) {
        if (cache == null || audioURL == null || audioURL.length() == 0) {
            return false;
        }
        if (cache.hasFile(audioURL)) {
            final String cachePath = cache.getFilePath(audioURL);
            // A null or empty recorded path still returns true but changes nothing.
            if (cachePath != null) {
                if (cachePath.length() > 0) {
                    if ((new File(cachePath)).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cache.setDownloaded(audioURL,false);
                                    cache.setStatus(audioURL, CacheItem.Status.READY);
                                    broadcastDeleted(audioURL,cachePath);
                                } else {
                                    broadcastErrorMessage(audioURL, getString(R.string.unable_to_delete_file, cachePath));
                                }
                            }
                        }).execute(cachePath);
                    } else {
                        // The file is already gone, so the item is reset to not downloaded and
                        // READY at once. No DELETED broadcast is sent on this path.
                        cache.setDownloaded(audioURL,false);
                        cache.setStatus(audioURL, CacheItem.Status.READY);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This getter and the two below return "" when no map is present.
     */
    public final String getCacheDirectory() {
        String cacheDirectory = "";
        if  (cache != null) {
            cacheDirectory = cache.getDirectory();
        }
        return cacheDirectory;
    }

    public final String getFilePath(String audioURL) {
        String fullPath = "";
        if (cache != null) {
            fullPath = cache.getFilePath(audioURL);
        }
        return fullPath;
    }

    public final String getFileName(String audioURL) {
        String fileName = "";
        if (cache != null) {
            fileName = cache.getFileName(audioURL);
        }
        return fileName;
    }

    /**
     * Example: a status change at 1000 ms, a save started at 1200 ms and another change at 1300
     * ms. When that save's SAVED arrives, lastSaveTime becomes 1200, which is below 1300, so the
     * state still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The key is passed straight to the map's setDownloaded.
     */
    public final void setItemFlag(String key,boolean value) {
        if  (cache != null) {
            cache.setDownloaded(key,value);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind that reaches onBind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Creating one again with the same id does not reset
        // the user's settings for it. Low importance with no lights, vibration or badge keeps the
        // download notification quiet, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel),importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Makes sure a real map is in place before the listener is attached on the next line.
        if  (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE,deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered once, guarded by its null field. It listens on the local
        // broadcast manager, so only broadcasts from inside this app's process reach it.
        if (downloaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.rallator.salahboukatier.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.rallator.salahboukatier.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.rallator.salahboukatier.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.rallator.salahboukatier.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.rallator.salahboukatier.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver,statusIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.rallator.salahboukatier.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("com.rallator.salahboukatier.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.rallator.salahboukatier.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, statusIntentFilter);
            // Resetting the job names lets the first startSaver or startLoader of this instance
            // compare against "" rather than null.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.rallator.salahboukatier.AudioCacheLoader.broadcast.LOADED");
            statusIntentFilter.addAction("com.rallator.salahboukatier.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusIntentFilter.addAction("com.rallator.salahboukatier.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.rallator.salahboukatier.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver,statusIntentFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.rallator.salahboukatier.AudioCacheUpdater.broadcast.SAVED");
            statusIntentFilter.addAction("com.rallator.salahboukatier.AudioCacheUpdater.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.rallator.salahboukatier.AudioCacheUpdater.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver,statusIntentFilter);
        }
    }

    /**
     * Null until onCreate registers them, and set back to null by onDestroy after they are
     * unregistered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache file other than the current one. SAVED may fire autoplay and announce
     * the download. All three replies release the pending entry and the notification when the URL
     * is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if  ("com.rallator.salahboukatier.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String audioURL = intent.getStringExtra("com.rallator.salahboukatier.extra.KEY");
                if (audioURL != null && audioURL.length() > 0) {
                    String filePath = intent.getStringExtra("com.rallator.salahboukatier.extra.PATH");
                    // A download that the current map also holds was played and announced when the
                    // downloader's DOWNLOADED was applied to that map; here it is only recorded.
                    boolean announced = !isPending(audioURL) && cache.contains(audioURL);
                    boolean autoplay = !announced && intent.getBooleanExtra("com.rallator.salahboukatier.extra.AUTOPLAY",false);
                    if  (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.rallator.salahboukatier.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Still pending means this service started the download and holds a
                    // notification for it, so this reply is what releases it.
                    if (isPending(audioURL)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(audioURL);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(audioURL, filePath);

                        // Decrement, clamp at zero, save any changes, then remove the
                        // notification. stopForeground(true) runs only when no started download is
                        // left. The same steps follow every download outcome below.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else if (!announced) {
                        broadcastDownloaded(audioURL, filePath);
                    }
                }
            } else if ("com.rallator.salahboukatier.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String audioURL = intent.getStringExtra("com.rallator.salahboukatier.extra.KEY");
                if (audioURL != null && audioURL.length() > 0) {
                    // CANCELLED and ERROR from the updater only release bookkeeping; no broadcast
                    // is sent for them.
                    if (isPending(audioURL)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(audioURL);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.rallator.salahboukatier.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String audioURL = intent.getStringExtra("com.rallator.salahboukatier.extra.KEY");
                if (audioURL != null && audioURL.length() > 0) {
                    if (isPending(audioURL)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(audioURL);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A load with MERGE_AND_DELETE is merged into the current map and its
     * file deleted. A plain load applies only if its file is still current. A reply for a file the
     * caller has already left is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if  ("com.rallator.salahboukatier.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.rallator.salahboukatier.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeFlag = intent.getBooleanExtra("com.rallator.salahboukatier.extra.MERGE_AND_DELETE",false);
                    if (mergeFlag) {
                        boolean mergedFile = mergeAndDelete(fileName);
                        // LOADED is announced and the change stamped only when the merge happened,
                        // so the merged entries are written by the next save.
                        if (mergedFile) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        setCurrentFile(fileName,true);
                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if  ("com.rallator.salahboukatier.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.rallator.salahboukatier.extra.FILENAME");
                // Only the load that is still recorded as running is announced and cleared.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if  ("com.rallator.salahboukatier.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.rallator.salahboukatier.extra.FILENAME");
                boolean mergeFlag = intent.getBooleanExtra("com.rallator.salahboukatier.extra.MERGE_AND_DELETE",false);
                // A merge load whose file is missing is marked so it is not requested again. A
                // missing plain load is reported as ERROR.
                if (mergeFlag) {
                    markNotFound(AudioCacheService.this,fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if  ("com.rallator.salahboukatier.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.rallator.salahboukatier.extra.FILENAME");
                boolean mergeFlag = intent.getBooleanExtra("com.rallator.salahboukatier.extra.MERGE_AND_DELETE",false);
                // Failed merge loads are dropped without a broadcast; the file stays unmarked, so
                // a later loadFileIfNotMissing can retry it.
                if (!mergeFlag && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver replies. Only the reply for the save still recorded as running is acted on.
     * Each of the three clears savingFileName, so the file can be saved again, and then starts any
     * load queued in nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if  ("com.rallator.salahboukatier.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.rallator.salahboukatier.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Marks the current map as saved as of the start of its save; changes made
                    // since, or a save of another file, leave hasUnsavedChanges true.
                    if (fileName.equals(currentFileName)) {
                        lastSaveTime = savingStartTime;
                    }
                    // Rebroadcast as an AudioCache SAVED event so that listeners of this service
                    // need not follow the saver's own actions.
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.rallator.salahboukatier.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.rallator.salahboukatier.extra.FILENAME",fileName);
                    localBroadcastManager.sendBroadcast(localIntent);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if  ("com.rallator.salahboukatier.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.rallator.salahboukatier.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if  ("com.rallator.salahboukatier.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.rallator.salahboukatier.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader replies. A reply applies to the current map when its tag is the current
     * file or when the current map already holds the URL. A DOWNLOADED reply tagged with another
     * file is also passed to AudioCacheUpdater so that file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.rallator.salahboukatier.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);
            if  ("com.rallator.salahboukatier.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String audioURL = intent.getStringExtra("com.rallator.salahboukatier.extra.FROM_URI");
                if (audioURL != null && audioURL.length() > 0) {
                    if (isCurrent || cache.contains(audioURL)) {
                        String filePath = intent.getStringExtra("com.rallator.salahboukatier.extra.TO_PATH");
                        cache.setStatus(audioURL,CacheItem.Status.DOWNLOADING);

                        // Added even if this instance did not start the download, so a later
                        // requestDownload for the URL returns early; foregroundCount is not raised
                        // here.
                        addPendingDownload(audioURL);

                        Intent localIntent = new Intent();
                        localIntent.setAction("com.rallator.salahboukatier.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.rallator.salahboukatier.extra.FROM_URI", audioURL);
                        localIntent.putExtra("com.rallator.salahboukatier.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            if ("com.rallator.salahboukatier.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String audioURL = intent.getStringExtra("com.rallator.salahboukatier.extra.FROM_URI");
                if (audioURL != null && audioURL.length() > 0) {
                    if (isCurrent || cache.contains(audioURL)) {
                        String filePath = intent.getStringExtra("com.rallator.salahboukatier.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a status listener
                        // reacting to DOWNLOADED already sees the flag.
                        cache.setDownloaded(audioURL,true);
                        cache.setStatus(audioURL, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.rallator.salahboukatier.extra.AUTOPLAY",false);
                        if  (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.rallator.salahboukatier.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Taken before the URL leaves the pending set, because isPending turns
                        // false once it is removed.
                        boolean decrementForeground = isCurrent || isPending(audioURL);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(audioURL);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(audioURL, filePath);

                        if (decrementForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is recorded in that file by the updater
                    if (!isCurrent) {
                        String filePath = intent.getStringExtra("com.rallator.salahboukatier.extra.TO_PATH");
                        // The updater is started only when the tag, the URL and the path are all
                        // non-empty; otherwise the other cache file is left unchanged.
                        if (fileName != null && !fileName.isEmpty() &&
                                audioURL != null && !audioURL.isEmpty() &&
                                filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.rallator.salahboukatier.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Every extra of the downloader broadcast is copied, including
                            // AUTOPLAY and AUTOPLAY_INTENT. The updater's SAVED reply carries
                            // them back, and autoplay then fires from
                            // AudioCacheUpdaterReceiver unless the current map took it above.
                            updaterIntent.putExtras(intent.getExtras());
                            // Set after the copied extras, so these three values win over any
                            // copied keys with the same names.
                            updaterIntent.putExtra("com.rallator.salahboukatier.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.rallator.salahboukatier.extra.KEY", audioURL);
                            updaterIntent.putExtra("com.rallator.salahboukatier.extra.PATH", filePath);
                            // The updater is started as a foreground service, through
                            // ContextCompat, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.rallator.salahboukatier.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String audioURL = intent.getStringExtra("com.rallator.salahboukatier.extra.FROM_URI");
                if (audioURL != null && audioURL.length() > 0) {
                    if (isCurrent || cache.contains(audioURL)) {
                        long numBytesFile = intent.getLongExtra("com.rallator.salahboukatier.extra.PROGRESS_BYTES", 0);
                        long maxNumBytesFile = intent.getLongExtra("com.rallator.salahboukatier.extra.TOTAL_BYTES", 0);
                        String downloadFileName = intent.getStringExtra("com.rallator.salahboukatier.extra.TO_PATH");
                        downloadFileName = downloadFileName != null ? downloadFileName : "";
                        downloadFileName = getFileNameOnly(downloadFileName);

                        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                        notificationBuilder.setContentText(downloadFileName);
                        notificationBuilder.setProgress((int)maxNumBytesFile,(int)numBytesFile,false);
                        Notification notification = notificationBuilder.build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.rallator.salahboukatier.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String audioURL = intent.getStringExtra("com.rallator.salahboukatier.extra.FROM_URI");
                if (audioURL != null && audioURL.length() > 0) {
                    if (isCurrent || cache.contains(audioURL)) {
                        // The status becomes CANCELLED whenever the reply applies to the current
                        // map. Pending and foreground bookkeeping is released only for
                        // current-file or pending downloads.
                        cache.setStatus(audioURL, CacheItem.Status.CANCELLED);

                        if (isCurrent || isPending(audioURL)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(audioURL);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if  ("com.rallator.salahboukatier.FileDownloader.broadcast.ERROR".equals(action)) {
                String audioURL = intent.getStringExtra("com.rallator.salahboukatier.extra.FROM_URI");
                if (audioURL != null && audioURL.length() > 0) {
                    if (isCurrent || cache.contains(audioURL)) {
                        cache.setStatus(audioURL, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.rallator.salahboukatier.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the URL; without one a
                        // generic ERROR with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(audioURL, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isPending(audioURL)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(audioURL);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        // Receivers are removed before the map is cleared, so no later reply can act on a null
        // cache field.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save starts while cache still holds the map, and startSaver registers that map under
        // its name, so the saver can still be handed it. Its reply will not be handled, since the
        // saver receiver is already gone.
        saveCurrentCache();

        // Detaching the listeners stops the map, still held in the static registry, from calling
        // back into this destroyed service.
        if  (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall
     * back to the current file when no name is given; if both are empty, startSaver or startLoader
     * ignores the request. START_NOT_STICKY keeps the system from recreating the service after it
     * is killed unless intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if  (action.equals("com.rallator.salahboukatier.AudioCache.action.START")) {
        } else if (action.equals("com.rallator.salahboukatier.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.rallator.salahboukatier.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED a save is skipped when hasUnsavedChanges is false; without it
            // the file is saved even when nothing changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.rallator.salahboukatier.extra.ONLY_IF_CHANGED",false);
            if  (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.rallator.salahboukatier.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.rallator.salahboukatier.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.rallator.salahboukatier.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.rallator.salahboukatier.AudioCache.action.DOWNLOAD")) {
            String audioURL = intent.getStringExtra("com.rallator.salahboukatier.extra.FROM_URI");
            boolean isOverwrite = intent.getBooleanExtra("com.rallator.salahboukatier.extra.OVERWRITE", false);
            boolean isAutoplay = intent.getBooleanExtra("com.rallator.salahboukatier.extra.AUTOPLAY", false);
            // The DOWNLOAD extras map directly onto requestDownload's parameters; a missing
            // autoplay intent comes through as null and is left out of the downloader intent.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.rallator.salahboukatier.extra.AUTOPLAY_INTENT");
            requestDownload(audioURL,isOverwrite,isAutoplay,autoplayIntent);
        } else if (action.equals("com.rallator.salahboukatier.AudioCache.action.DELETE")) {
            String audioURL = intent.getStringExtra("com.rallator.salahboukatier.extra.FROM_URI");
            deleteFile(audioURL);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on later binds instead of onBind. onRebind
        // is not overridden here.
        return true;
    }

}
