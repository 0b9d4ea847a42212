package com.cytenor.engine.api.search;

import java.util.concurrent.CancellationException;

/**
 * Cooperative cancellation signal polled by long-running work.
 */
@FunctionalInterface
public interface CancellationToken {

    /** A token that is never cancelled. */
    CancellationToken NONE = () -> false;

    /** Returns whether the work should stop. */
    boolean isCancelled();

    /**
     * Throws when the token is cancelled.
     *
     * @throws CancellationException if {@link #isCancelled()} is true
     */
    default void throwIfCancelled() {
        if (isCancelled()) {
            throw new CancellationException("Cancelled");
        }
    }
}
