package com.tordenex.mayada.hanawi;

/**
 * One entry of an AudioCacheMap: the state of a uri in the cache and the file it was saved to.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /** Name of the cached file in the cache directory; "" when there is none. */
    String name = "";
    CacheState state = CacheState.NONE;
    /** True while the cached file is to be kept. */
    boolean keep;
    /** Passed in by AudioCacheMap.update and kept with the item. */
    int expires;
    /** The map drops the lowest priority first; a new item starts at 1, a reset sets 0. */
    int priority = 1;

    /**
     * A new item in the NONE state, without a file.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
