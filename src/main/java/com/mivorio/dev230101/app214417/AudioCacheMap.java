package com.mivorio.dev230101.app214417;

// SKELETON: to be written by the audio cache work.
class AudioCacheMap {
    interface CacheDeleteListener {
        void onFileDeleted(String key, String fullPath, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheControl.CacheStatusListener statusListener;
    CacheDeleteListener deleteListener;

    AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void merge(AudioCacheMap other) {
    }

    boolean contains(String key) {
        return false;
    }

    CacheItem getItem(String key) {
        return CacheItem.createDefault();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
    }

    void setProgress(String key, int progress, CacheItem.Status status) {
    }

    void setPriority(String key, int priority) {
    }

    void setDownloaded(String key, boolean downloaded) {
    }

    boolean isDownloaded(String key) {
        return false;
    }

    void setFileName(String key, String fileName) {
    }

    String getFilePath(String key) {
        return "";
    }

    String getCachedFileName(String key) {
        return "";
    }

    String getDirectory() {
        return "";
    }

    String generateFileName(String url) {
        return "";
    }
}
