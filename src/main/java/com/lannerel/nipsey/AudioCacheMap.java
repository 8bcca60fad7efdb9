package com.lannerel.nipsey;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of the audio cache by uri, least recently used first. Past its size the least recently
 * used item is dropped and its downloaded file deleted. The loader, saver and updater read and
 * write it as a JSON array of items in a file of the app's files. Its methods are synchronized,
 * because those services use it on their worker threads.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String filename, String path, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.CacheStatusListener statusListener;
    public FileDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // access order: each get or put makes the uri the most recently used
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size)
                    return false;
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.filePath.length() > 0) {
                    boolean ok = new File(item.filePath).delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), item.filePath, ok);
                }
                return true;
            }
        };
    }

    /** The item of the uri, added when it is not in the map. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void update(String uri, int progress, CacheItem.Status status) {
        item(uri).progress = progress;
        setStatus(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    /** The file in the cache folder for the uri: a hash of the uri, then its last segment. */
    public String createFilePath(String uri) {
        return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + "-"
                + uri.substring(uri.lastIndexOf('/') + 1)).getPath();
    }

    /** Where FileDownloader writes the uri's file until it is complete. */
    public String getTempFilePath(String uri) {
        return createFilePath(uri) + ".tmp";
    }

    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lannerel.nipsey/files/audio_cache").getPath();
    }

    /** Takes in every item of the other map; they replace the items here of the same uri. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null)
                text.append(line);
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = map.item(o.getString("uri"));
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.progress = o.getInt("progress");
                item.downloaded = o.getBoolean("downloaded");
                item.filePath = o.getString("filePath");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
                        .put("progress", item.progress).put("downloaded", item.downloaded)
                        .put("filePath", item.filePath));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            os.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
