package com.cytenor.engine.api.option;

/**
 * What a file option selects.
 */
public enum FileSelectionMode {
    /** A regular file. */
    FILE,
    /** A directory. */
    DIRECTORY
}
