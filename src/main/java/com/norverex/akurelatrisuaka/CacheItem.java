/*
 * A mutable record of one cached download: its file, temporary path, progress, status and pin.
 * AudioCacheMap sets these fields directly while it holds its lock.
 */
package com.norverex.akurelatrisuaka;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Path of the downloaded file, or "" when the item was never downloaded.
     */
    public String file = "";
    public String tempPath = "";
    public int progress;
    /**
     * A new item starts READY, with no file, progress 0 and no pin.
     */
    public Status status = Status.READY;
    /**
     * A pinned item is never dropped to make room in the cache.
     */
    public boolean pinned;

    /**
     * An item that is in no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
