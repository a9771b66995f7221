package com.rallator.salahboukatier;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks by audio URL. It keeps at most maxSize items: past it the least recently used
 * item is dropped, its downloaded file deleted and deleteListener told. Saved as a JSON file in
 * the app's files dir. AudioCacheService works on it from the main thread and the cache services
 * save it from their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String audioURL, String fileName, boolean isSuccess);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded) {
                    File file = new File(getDirectory(), item.fileName);
                    boolean isSuccess = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), isSuccess);
                    }
                }
                return true;
            }
        };
    }

    /** The item of the URL, created READY when missing. */
    private CacheItem obtain(String audioURL) {
        CacheItem item = items.get(audioURL);
        if (item == null) {
            item = CacheItem.empty();
            items.put(audioURL, item);
        }
        return item;
    }

    public synchronized void setSize(String audioURL, int size) {
        obtain(audioURL).size = size;
    }

    public synchronized void setSizeAndStatus(String audioURL, int size, CacheItem.Status status) {
        setSize(audioURL, size);
        setStatus(audioURL, status);
    }

    public synchronized void setStatus(String audioURL, CacheItem.Status status) {
        CacheItem item = obtain(audioURL);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(audioURL, status);
            }
        }
    }

    public synchronized CacheItem.Status getStatus(String audioURL) {
        return getItem(audioURL).status;
    }

    /** True once the URL's file has been downloaded, as setDownloaded records it. */
    public synchronized boolean hasFile(String audioURL) {
        return getItem(audioURL).downloaded;
    }

    /** The cache directory plus the item's file name, "" when it has none. */
    public synchronized String getFilePath(String audioURL) {
        String fileName = getFileName(audioURL);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public synchronized String getFileName(String audioURL) {
        return getItem(audioURL).fileName;
    }

    public synchronized void setFileName(String audioURL, String fileName) {
        obtain(audioURL).fileName = fileName;
    }

    /**
     * A name for the URL's download from its last path segment, numbered when another item has
     * it: "a/song.mp3" gives "song.mp3", then "song-1.mp3".
     */
    public synchronized String createFileName(String audioURL) {
        String name = Uri.parse(audioURL).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int number = 1; isTaken(name, audioURL); number++) {
            name = base + "-" + number + extension;
        }
        return name;
    }

    private boolean isTaken(String fileName, String audioURL) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(audioURL) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /** The folder downloads go to: the app's folder in the public music directory. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "salahboukatier").getPath();
    }

    public synchronized CacheItem getItem(String audioURL) {
        CacheItem item = items.get(audioURL);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String audioURL) {
        return items.containsKey(audioURL);
    }

    public synchronized void setDownloaded(String audioURL, boolean isDownloaded) {
        obtain(audioURL).downloaded = isDownloaded;
    }

    /** Puts other's items into this map; other's item wins for the same URL. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** Writes the map to the app's private file fileName. */
    public synchronized void save(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("fileName", item.fileName)
                        .put("size", item.size)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        PrivateFiles.write(context, fileName, json.toString());
    }

    /** Reads the map saved as fileName: FileNotFoundException when there is none. */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        String text = PrivateFiles.read(context, fileName);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String audioURL = keys.next();
                JSONObject itemJson = json.getJSONObject(audioURL);
                CacheItem item = CacheItem.empty();
                item.fileName = itemJson.getString("fileName");
                item.size = itemJson.getInt("size");
                item.downloaded = itemJson.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(itemJson.getString("status"));
                map.items.put(audioURL, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
