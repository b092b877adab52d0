package com.mivorio.dev585695.app703883;

/**
 * State of a playlist manager's last load, expansion or save; the names are persisted.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
