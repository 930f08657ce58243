package com.pritarex.annoyingsounds;

/**
 * Told of every state change of a cached item.
 */
public interface CacheStoreListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
