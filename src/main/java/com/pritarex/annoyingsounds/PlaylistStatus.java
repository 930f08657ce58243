package com.pritarex.annoyingsounds;

/**
 * What Audio165829_PlaylistManager last did with the playlist file; it is kept in shared
 * preferences and sent with the manager's broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
