/*
 * Lists the playlist manager's states by operation: loading and its outcomes, expanding and its
 * outcomes, and saving and its outcomes.
 */
package com.norverex.akurelatrisuaka;

/**
 * The status of the playlist manager's loading, expanding and saving operations. The manager
 * persists it by name.
 */
public enum LoadStatus {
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
