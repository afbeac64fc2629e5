/*
 * UNKNOWN, then groups for loading, expanding and saving. Loading ends in FRESH, STALE or
 * NOT_FOUND, and saving has no cancelled state.
 */
package com.prinemex.bdube;

/**
 * Where a playlist manager stands; stored by name, so renaming a constant breaks stored statuses.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
