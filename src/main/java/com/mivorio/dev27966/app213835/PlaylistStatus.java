/*
 * Each job has an in-progress value and its outcome values; since the names are stored, renaming a
 * constant changes the stored data.
 */
package com.mivorio.dev27966.app213835;

/**
 * Progress of a playlist manager's LOAD, EXPAND and SAVE jobs, stored by name in its preferences.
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
