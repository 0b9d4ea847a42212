package com.cytenor.engine.api.search;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Handle to a running search. Allows tracking state, checkpoints, and requesting stop.
 */
public interface SearchHandle extends AutoCloseable {

    /** Search request id. */
    UUID id();

    /** Current lifecycle state. */
    SearchState state();

    /** Completion for the whole search. */
    CompletionStage<SearchSummary> completion();

    /** Requests cooperative stop. */
    void requestStop();

    /** Requests a forced stop; by default the same as requestStop(). */
    default void forceStop() {
        requestStop();
    }

    /**
     * Enables or disables test-objective live discoveries for this running
     * search.
     */
    default void setLiveTestObjectivesEnabled(final boolean enabled) {
        // Search implementations without test-aware progress can ignore this.
    }

    /** Latest checkpoint, if available. */
    Optional<SearchCheckpoint> checkpoint();

    /**
     * Closing requests a stop, for try-with-resources use.
     */
    @Override
    default void close() {
        requestStop();
    }
}
