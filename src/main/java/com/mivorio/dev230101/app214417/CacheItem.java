/*
 * A mutable record of one cached file's status, download progress, priority and local file name.
 */
package com.mivorio.dev230101.app214417;

/**
 * The audio cache's record of one web audio file.
 */
class CacheItem {
    enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * New items, including each from createDefault, start as NONE with an empty file name.
     */
    Status status = Status.NONE;
    boolean downloaded;
    String fileName = "";
    int progress;
    int priority;

    static CacheItem createDefault() {
        return new CacheItem();
    }
}
