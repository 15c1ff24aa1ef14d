/*
 * Declares the callback through which the audio cache reports each change of an item's status to
 * its clients.
 */
package com.norverex.akurelatrisuaka;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {

    /**
     * Told of every change of an item's status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }
}
