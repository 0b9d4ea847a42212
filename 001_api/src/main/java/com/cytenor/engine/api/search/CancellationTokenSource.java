package com.cytenor.engine.api.search;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple cooperative cancellation token.
 */
public final class CancellationTokenSource implements AutoCloseable {

    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final CancellationToken token = cancelled::get;


    /**
     * Returns a read-only view for worker threads.
     */
    public CancellationToken getToken() {
        return token;
    }

    /**
     * Sets the token to cancelled. Further calls have no effect.
     *
     * @return true if this call performed the first state transition.
     */
    public boolean cancel() {
        return cancelled.compareAndSet(false, true);
    }

    /**
     * Convenience for try-with-resources: closing triggers cancel().
     */
    @Override
    public void close() {
        cancel();
    }
}
