/*
 * Checks two cases for a bonus-priority secondary task: it completes when nothing interrupts it,
 * and submitting required work while it runs cancels its token, so it ends with the CANCELLED
 * outcome.
 */
package com.cytenor.engine.cytenor.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cytenor.engine.cytenor.concurrent.PrioritySearchExecutor.Priority;
import com.cytenor.engine.cytenor.concurrent.PrioritySearchExecutor.SecondaryOutcome;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class PrioritySearchExecutorTest {

    @Test
    void aBonusTaskEndedByNewerRequiredWorkIsCancelledAndAnUndisturbedOneCompleted() throws Exception {
        PrioritySearchExecutor executor = new PrioritySearchExecutor(4, Thread::new);
        try {
            CompletableFuture<SecondaryOutcome> undisturbed = executor.trySubmitSecondary(Priority.BONUS, token -> { })
                    .orElseThrow().toCompletableFuture();
            assertEquals(SecondaryOutcome.COMPLETED, undisturbed.get(10, TimeUnit.SECONDS));

            CountDownLatch started = new CountDownLatch(1);
            // The task sees its token and returns normally, as the search's bonus tasks do.
            CompletableFuture<SecondaryOutcome> yielding = executor.trySubmitSecondary(Priority.BONUS, token -> {
                started.countDown();
                // Spins until the token reports cancellation; the required submission below is
                // what is expected to end this loop.
                while (!token.isCancelled()) {
                    Thread.onSpinWait();
                }
            }).orElseThrow().toCompletableFuture();
            // Waiting on the latch ensures the task is already running when required work arrives,
            // so the test covers cancelling a task in progress.
            started.await();
            executor.submitRequired(() -> { }).get(10, TimeUnit.SECONDS);
            assertEquals(SecondaryOutcome.CANCELLED, yielding.get(10, TimeUnit.SECONDS));
        } finally {
            // Stops the worker threads even when an assertion fails or a get times out.
            executor.shutdownNow();
        }
    }
}
