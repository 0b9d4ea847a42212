package com.cytenor.engine.api.option;

/**
 * Where an option is shown.
 */
public enum OptionVisibility {
    /** Shown by default. */
    BASIC,
    /** Shown only when advanced options are requested. */
    ADVANCED
}
