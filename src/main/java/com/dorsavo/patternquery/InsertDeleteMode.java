package com.dorsavo.patternquery;

/**
 * What kind of set operation should be performed for an output row.
 *
 */
public enum InsertDeleteMode {
    /**
     * No action
     */
    NONE,
    /**
     * Insert the row
     */
    INSERT,
    /**
     * Delete the row
     */
    DELETE,
    /**
     * Delete all keys starting with key
     */
    DELETE_SUFFIXES
}
