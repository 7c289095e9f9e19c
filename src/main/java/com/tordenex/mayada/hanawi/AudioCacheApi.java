/*
 * Declares the cache operations a client calls: queuing or starting a track's download by uri,
 * looking up an item's path, name, readiness and kept flag by uri, and changing an item's state,
 * expiry, keep flag or priority by file name.
 */
package com.tordenex.mayada.hanawi;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {

    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent);

    boolean downloadItem(String uri);

    String getItemPath(String uri);

    String getItemName(String uri);

    boolean isCached(String uri);

    boolean isItemReady(String uri);

    CacheItem getItem(String uri);

    void setItemStatus(String filename, CacheItem.CacheState newStatus);

    void updateItem(String filename, int expires, CacheItem.CacheState newStatus);

    void setItemKeep(String filename, boolean value);

    void setItemPriority(String filename, int priority);
}
