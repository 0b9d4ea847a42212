package com.cytenor.engine.api.search;

/**
 * Level of a {@link SearchLogEvent}.
 */
public enum SearchLogLevel {
    /** Informational message. */
    INFO,
    /** Something the caller should know about. */
    WARNING
}
