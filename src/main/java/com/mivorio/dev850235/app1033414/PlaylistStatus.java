package com.mivorio.dev850235.app1033414;

/**
 * State of a page's playlist manager service (load, expand, save). The managers persist it by
 * enum name in shared preferences and read it back with valueOf, so the names must stay stable.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and the file was young enough. */
    FRESH,
    /** The file exists but is older than the allowed age (or dated in the future). */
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
