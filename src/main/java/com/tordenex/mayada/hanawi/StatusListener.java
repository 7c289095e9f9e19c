package com.tordenex.mayada.hanawi;

/**
 * Told of every state change of an item in an AudioCacheMap.
 */
public interface StatusListener {

    void onStatusChanged(String uri, CacheItem.CacheState newStatus);
}
