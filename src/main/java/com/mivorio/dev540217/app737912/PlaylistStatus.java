/*
 * Lists the steps a playlist manager's load, expand and save jobs go through, including how each
 * step can end.
 */
package com.mivorio.dev540217.app737912;

/**
 * The state of a playlist manager's last job. The managers keep it by name in their preferences
 * (key STATUS), so the names are a stored format.
 */
public enum PlaylistStatus {
    /**
     * Old preferences are read back by name, so renaming a constant leaves them with no match,
     * while adding or reordering constants does no harm.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
