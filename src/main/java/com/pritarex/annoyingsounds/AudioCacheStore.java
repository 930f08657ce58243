package com.pritarex.annoyingsounds;

/**
 * The store of cached audio items, kept per source URI: AudioCacheMap holds it and
 * AudioCacheService hands it on.
 */
public interface AudioCacheStore {
    CacheItem getItem(String fromUri);

    String getCachePath();

    void setListener(CacheStoreListener listener);

    void setItemPosition(String fromUri, int position);

    void setItemPositionStatus(String fromUri, int position, CacheItem.CacheState status);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemPath(String fromUri, String path);

    void setItemDownloaded(String fromUri, boolean downloaded);

    boolean hasItem(String fromUri);

    /**
     * True when the item has been downloaded.
     */
    boolean isCached(String fromUri);

    CacheItem.CacheState getItemStatus(String fromUri);

    String getItemPath(String fromUri);

    /**
     * The path an item is downloaded to, without recording anything.
     */
    String getTempPath(String fromUri);

    /**
     * Records the item when it is new and returns its download path.
     */
    String createTempPath(String fromUri);
}
