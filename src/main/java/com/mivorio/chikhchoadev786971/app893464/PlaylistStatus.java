/*
 * Groups the states by operation: loading, saving and expanding each have a running state,
 * finished outcomes and an error, and loading and expanding also a cancelled one.
 */
package com.mivorio.chikhchoadev786971.app893464;

/**
 * The playlist manager's last outcome, kept in its preferences and sent as its STATUS extra.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
