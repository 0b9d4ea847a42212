package com.cytenor.engine.api.search;

/**
 * Lifecycle states of a search; {@link SearchStateMachine} holds the allowed transitions.
 */
public enum SearchState {
    /** Created, not started. */
    IDLE,
    /** Checking the request. */
    VALIDATING,
    /** Preparing the search. */
    STARTING,
    /** Searching. */
    RUNNING,
    /** A stop was requested. */
    STOPPING,
    /** Finished normally. */
    COMPLETED,
    /** Ended by an error. */
    FAILED,
    /** Ended by cancellation. */
    CANCELLED;

    /** Returns whether no further transition is possible. */
    public boolean isTerminal() {
        return this == COMPLETED || this == FAILED || this == CANCELLED;
    }
}
