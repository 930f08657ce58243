package com.pritarex.annoyingsounds;

/**
 * One cached audio file: where it is stored, the playback position kept for it, its state and
 * whether the download finished.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    String path = "";
    int position;
    CacheState state = CacheState.NONE;
    boolean downloaded;

    /**
     * The shared item returned for an unknown URI; it is never stored.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
