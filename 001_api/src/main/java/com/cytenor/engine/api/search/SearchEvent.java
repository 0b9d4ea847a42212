/*
 * Declares a sealed event type allowing exactly five event kinds, each reporting the search it
 * belongs to and when it occurred.
 */
package com.cytenor.engine.api.search;

import java.time.Instant;
import java.util.UUID;

/**
 * Search events. Sealed for exhaustive pattern matching.
 */
public sealed interface SearchEvent permits
        SearchStateChangedEvent,
        SearchProgressEvent,
        ParetoUpdateEvent,
        SearchLogEvent,
        SearchCheckpointEvent {

    UUID searchId();

    Instant occurredAt();
}
