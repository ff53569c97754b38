package com.mivorio.dev230101.app214417;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items keyed by url, oldest first. Its methods are synchronized because the
 * saver writes a registered map on its own thread while the service and the screen change it.
 */
class AudioCacheMap {
    interface CacheDeleteListener {
        void onFileDeleted(String key, String fullPath, boolean result);
    }

    /**
     * Holds nothing: with a capacity of 0 every entry is dropped as soon as it is added.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheControl.CacheStatusListener statusListener;
    CacheDeleteListener deleteListener;

    private final int capacity;
    /**
     * Downloaded files are kept in the app's folder on external storage.
     */
    private final String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.mivorio.dev230101.app214417/files/audio_cache").getAbsolutePath();

    /**
     * In insertion order. Adding an entry past the capacity drops the oldest one and deletes its
     * file, if there is one, telling deleteListener the result.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            File file = new File(directory, eldest.getValue().fileName);
            if ((eldest.getValue().fileName.length() > 0) && file.exists()) {
                boolean result = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), result);
                }
            }
            return true;
        }
    };

    AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The other map's items are added, replacing this map's items for the same urls.
     */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A url that is not in the map gets a default item, which is not added.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.createDefault();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The setters add the url when it is missing.
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.createDefault();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Only a status that differs from the current one is set and told to statusListener.
     */
    synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtainItem(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        obtainItem(key).progress = progress;
        setStatus(key, status);
    }

    synchronized void setPriority(String key, int priority) {
        obtainItem(key).priority = priority;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtainItem(key).downloaded = downloaded;
    }

    boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    synchronized void setFileName(String key, String fileName) {
        obtainItem(key).fileName = fileName;
    }

    /**
     * The url's file in the cache directory, or "" when it has no file name.
     */
    String getFilePath(String key) {
        String fileName = getCachedFileName(key);
        return (fileName.length() > 0) ? new File(directory, fileName).getAbsolutePath() : "";
    }

    String getCachedFileName(String key) {
        return getItem(key).fileName;
    }

    String getDirectory() {
        return directory;
    }

    /**
     * A name made from the url's MD5 and its file extension, so the same url always gives the
     * same file, e.g. "http://host/a/song.mp3" gives a name ending in ".mp3".
     */
    String generateFileName(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = UUID.nameUUIDFromBytes(url.getBytes()).toString();
        return (extension.length() > 0) ? name + "." + extension : name;
    }

    /**
     * Adds the items of the app's private file written by save, replacing items for the same urls.
     */
    synchronized void load(Context context, String filename) throws IOException {
        DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int count = input.readInt(); count > 0; count--) {
                String key = input.readUTF();
                CacheItem item = CacheItem.createDefault();
                item.status = CacheItem.Status.valueOf(input.readUTF());
                item.downloaded = input.readBoolean();
                item.fileName = input.readUTF();
                item.progress = input.readInt();
                item.priority = input.readInt();
                items.put(key, item);
            }
        } finally {
            input.close();
        }
    }

    /**
     * Writes the app's private file: the item count, then for each item its url, status name,
     * downloaded flag, file name, progress and priority, oldest first.
     */
    synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            output.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                output.writeUTF(entry.getKey());
                output.writeUTF(item.status.name());
                output.writeBoolean(item.downloaded);
                output.writeUTF(item.fileName);
                output.writeInt(item.progress);
                output.writeInt(item.priority);
            }
        } finally {
            output.close();
        }
    }
}
