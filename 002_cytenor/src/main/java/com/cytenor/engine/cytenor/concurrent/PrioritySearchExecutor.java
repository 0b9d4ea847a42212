/*
 * Runs search work on a fixed pool whose queue orders tasks by priority rank and then by
 * submission order, so primary work always runs ahead of required and bonus work. Primary
 * runnables and required runnables run directly. Secondary search tasks must first take a
 * secondary slot, and must also take a bonus slot while primaries are pending. They report
 * COMPLETED, CANCELLED or FAILED through a future. Epoch counters taken at submit time, together
 * with a per-task flag and thread interrupts, let newer primary, required or cancel-all work
 * cancel older secondaries cooperatively through the token built by withCancellation.
 */
package com.cytenor.engine.cytenor.concurrent;

import com.cytenor.engine.api.search.CancellationToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class PrioritySearchExecutor extends AbstractExecutorService {
    /**
     * Lower rank sorts first in the pool queue, so PRIMARY (0) runs before REQUIRED_PARETO (1),
     * which runs before BONUS (2).
     */
    public enum Priority {
        PRIMARY(0),
        REQUIRED_PARETO(1),
        BONUS(2);

        private final int rank;

        Priority(int rank) { this.rank = rank; }
    }

    /**
     * CANCELLED also covers a secondary that was declined before starting, for example because
     * primary or required work was pending.
     */
    public enum SecondaryOutcome { COMPLETED, CANCELLED, FAILED }

    /**
     * Each counter is read separately in getStatistics, so the values are not one consistent
     * snapshot taken under a lock.
     */
    public record Statistics(long primarySubmitted, long requiredSubmitted,
                             long bonusSubmitted, long secondaryCompleted,
                             long secondaryCancelled, long secondaryFailed,
                             int activePrimary, int activeSecondary, int queuedRequired,
                             int queuedBonus) {}

    @FunctionalInterface
    public interface SearchTask {
        void run(CancellationToken cancellation);
    }

    private final int secondaryThreads;
    private final int bonusThreads;
    /**
     * Upper bound, applied separately to each of the queuedRequired and queuedBonus counters, on
     * secondaries submitted but not yet dequeued.
     */
    private final int maxQueued;
    private final int threads;
    private final ThreadPoolExecutor pool;
    private final Semaphore secondarySlots;
    private final Semaphore bonusSlots;
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Each epoch only grows; a task copies the epochs at construction and treats any later change
     * as a cancellation request.
     */
    private final AtomicLong primaryEpoch = new AtomicLong();
    private final AtomicLong bonusEpoch = new AtomicLong();
    private final AtomicLong secondaryEpoch = new AtomicLong();
    private final AtomicLong primarySubmitted = new AtomicLong();
    private final AtomicLong requiredSubmitted = new AtomicLong();
    private final AtomicLong bonusSubmitted = new AtomicLong();
    private final AtomicLong secondaryCompleted = new AtomicLong();
    private final AtomicLong secondaryCancelled = new AtomicLong();
    private final AtomicLong secondaryFailed = new AtomicLong();
    /**
     * Counts primaries from submission until release, so it includes primaries that are already
     * running as well as queued ones.
     */
    private final AtomicInteger queuedPrimary = new AtomicInteger();
    private final AtomicInteger queuedRequiredRunnables = new AtomicInteger();
    private final AtomicInteger activePrimary = new AtomicInteger();
    private final AtomicInteger activeSecondary = new AtomicInteger();
    private final AtomicInteger queuedRequired = new AtomicInteger();
    private final AtomicInteger queuedBonus = new AtomicInteger();
    /**
     * Holds only secondaries that have actually started, so cancelRunning interrupts those and
     * never touches queued ones.
     */
    private final Set<PrioritizedTask> runningSecondaries = ConcurrentHashMap.newKeySet();
    /**
     * Set only while a secondary task body runs on this worker, which lets tokens made by
     * withCancellation see that task's epochs.
     */
    private final ThreadLocal<SecondaryContext> secondaryContext = new ThreadLocal<>();

    public PrioritySearchExecutor(int threads, ThreadFactory threadFactory) {
        if (threads < 1) throw new IllegalArgumentException("threads must be positive");
        Objects.requireNonNull(threadFactory, "threadFactory");
        // Example: threads=8 gives 4 secondary slots, 2 bonus slots and a cap of 8 queued per
        // secondary priority; threads=4 gives 2, 1 and 4; anything below 4 disables secondaries.
        this.secondaryThreads = threads < 4 ? 0 : Math.max(1, threads / 2);
        this.bonusThreads = secondaryThreads == 0 ? 0 : Math.max(1, secondaryThreads / 2);
        this.maxQueued = secondaryThreads * 2;
        this.threads = threads;
        this.secondarySlots = new Semaphore(secondaryThreads);
        this.bonusSlots = new Semaphore(bonusThreads);
        // With core equal to max, all threads prestarted and an unbounded queue, execute places
        // work in the priority queue, where PrioritizedTask.compareTo sets the order.
        this.pool = new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(), threadFactory);
        pool.prestartAllCoreThreads();
    }

    public int getSecondaryThreads() { return secondaryThreads; }
    public int getBonusThreads() { return bonusThreads; }

    /**
     * Ignores secondaries, so the executor can report idle while secondary work is queued or
     * running.
     */
    public boolean isIdle() {
        return queuedPrimary.get() == 0 && queuedRequiredRunnables.get() == 0;
    }

    public Optional<CompletionStage<SecondaryOutcome>> trySubmitSecondary(Priority priority, SearchTask task) {
        Objects.requireNonNull(priority, "priority");
        Objects.requireNonNull(task, "task");
        if (priority == Priority.PRIMARY) throw new IllegalArgumentException("Use execute/submit for primary work");
        if (secondaryThreads == 0 || pool.isShutdown()) return Optional.empty();
        AtomicInteger counter = priority == Priority.REQUIRED_PARETO ? queuedRequired : queuedBonus;
        // The slot is reserved before any counters or epochs change, so a full queue leaves no
        // trace except the empty result.
        if (!tryReserve(counter)) return Optional.empty();
        if (priority == Priority.REQUIRED_PARETO) {
            requiredSubmitted.incrementAndGet();
            // Any bonus task submitted earlier now holds an older bonusEpoch, so its token reports
            // cancelled even if it has not started yet.
            bonusEpoch.incrementAndGet();
            // Cancel in-flight Bonus work
            cancelRunning(Priority.BONUS);
        } else {
            bonusSubmitted.incrementAndGet();
        }
        CompletableFuture<SecondaryOutcome> future = new CompletableFuture<>();
        PrioritizedTask prioritized = PrioritizedTask.secondary(priority, sequence.getAndIncrement(), task, future, counter, this);
        try {
            pool.execute(prioritized);
            return Optional.of(future);
        } catch (RejectedExecutionException e) {
            // Marks the task cancelled, frees its queue reservation and completes the future with
            // CANCELLED, so the reservation does not leak.
            prioritized.cancel();
            return Optional.empty();
        }
    }

    public Future<?> submitRequired(Runnable task) {
        Objects.requireNonNull(task, "task");
        RunnableFuture<?> future = newTaskFor(task, null);
        // The order matters: the bonus epoch is bumped before the count rises, so bonus
        // secondaries waiting for a slot see queuedRequiredRunnables above zero and decline to
        // start.
        bonusEpoch.incrementAndGet();
        cancelRunning(Priority.BONUS);
        requiredSubmitted.incrementAndGet();
        queuedRequiredRunnables.incrementAndGet();
        // This wrapper is released through runPrimary, which decrements queuedRequiredRunnables
        // rather than queuedPrimary because its priority is REQUIRED_PARETO.
        PrioritizedTask prioritized = PrioritizedTask.required(sequence.getAndIncrement(), future, this);
        try {
            pool.execute(prioritized);
            return future;
        } catch (RejectedExecutionException e) {
            prioritized.cancel();
            throw e;
        }
    }

    public CancellationToken withCancellation(CancellationToken external) {
        CancellationToken effectiveExternal = Objects.requireNonNullElse(external, CancellationToken.NONE);
        return () -> {
            // Checked first so an external cancel or an interrupt is honoured even on threads that
            // have no secondary context.
            if (effectiveExternal.isCancelled() || Thread.currentThread().isInterrupted()) return true;
            SecondaryContext context = secondaryContext.get();
            return context != null && context.isCancellationRequested(this);
        };
    }

    public void cancelSecondaries() {
        secondaryEpoch.incrementAndGet();
        cancelRunning(null);
        for (Runnable queued : pool.getQueue().toArray(new Runnable[0])) {
            // The task is cancelled only if pool.remove succeeds, so a task that a worker has
            // already taken is left to runSecondary and is not settled twice.
            if (queued instanceof PrioritizedTask p && p.task != null && pool.remove(p)) {
                p.cancel();
            }
        }
    }

    public Statistics getStatistics() {
        return new Statistics(primarySubmitted.get(), requiredSubmitted.get(),
            bonusSubmitted.get(), secondaryCompleted.get(), secondaryCancelled.get(),
            secondaryFailed.get(), activePrimary.get(), activeSecondary.get(), queuedRequired.get(),
            queuedBonus.get());
    }

    @Override public void execute(Runnable command) {
        Objects.requireNonNull(command, "command");
        primarySubmitted.incrementAndGet();
        // Once pending primaries reach the thread count, every running secondary is interrupted
        // and the primary epoch change cancels all older secondaries. Example: with threads=4, the
        // fourth unfinished primary triggers this.
        if (queuedPrimary.incrementAndGet() >= threads) {
            primaryEpoch.incrementAndGet();
            cancelRunning(null);
        }
        PrioritizedTask prioritized = PrioritizedTask.primary(sequence.getAndIncrement(), command, this);
        try {
            pool.execute(prioritized);
        } catch (RejectedExecutionException e) {
            // Releases the queuedPrimary count taken above and cancels the command if it is a
            // RunnableFuture.
            prioritized.cancel();
            throw e;
        }
    }
    /**
     * Queued secondaries are dropped first; primaries and required work already queued still run
     * after pool.shutdown.
     */
    @Override public void shutdown() { cancelSecondaries(); pool.shutdown(); }
    @Override public List<Runnable> shutdownNow() {
        cancelSecondaries();
        List<Runnable> result = new ArrayList<>();
        for (Runnable queued : pool.shutdownNow()) {
            if (queued instanceof PrioritizedTask p) {
                p.cancel();
                // Callers get back their own primary or required runnable, while secondaries,
                // which have no runnable, are returned as the wrapper.
                result.add(p.runnable == null ? p : p.runnable);
            } else result.add(queued);
        }
        return List.copyOf(result);
    }
    @Override public boolean isShutdown() { return pool.isShutdown(); }
    @Override public boolean isTerminated() { return pool.isTerminated(); }
    @Override public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return pool.awaitTermination(timeout, unit);
    }

    /**
     * Compare-and-set loop that increments only while below maxQueued, so concurrent submitters
     * cannot push the counter past the cap.
     */
    private boolean tryReserve(AtomicInteger counter) {
        int current;
        do {
            current = counter.get();
            if (current >= maxQueued) return false;
        } while (!counter.compareAndSet(current, current + 1));
        return true;
    }

    /**
     * A null priority selects every running secondary; interruptIfRunning both sets the task flag
     * and interrupts its worker.
     */
    private void cancelRunning(Priority priority) {
        for (PrioritizedTask running : runningSecondaries) {
            if (priority == null || running.priority == priority) {
                running.interruptIfRunning();
            }
        }
    }

    /**
     * Also runs required runnables; only PRIMARY changes activePrimary, and release always runs so
     * the pending counts fall even when the runnable throws.
     */
    private void runPrimary(PrioritizedTask task) {
        if (task.priority == Priority.PRIMARY) activePrimary.incrementAndGet();
        try {
            task.runnable.run();
        } finally {
            if (task.priority == Priority.PRIMARY) activePrimary.decrementAndGet();
            task.release();
        }
    }

    private void runSecondary(PrioritizedTask task) {
        boolean slot = false;
        boolean bonusSlot = false;
        boolean active = false;
        boolean start = true;
        SecondaryOutcome outcome = SecondaryOutcome.CANCELLED;
        Error error = null;
        try {
            // Polls every millisecond rather than blocking, so a cancel, a newer secondary epoch
            // or a shutdown can stop the wait while a pool thread is held.
            while (!(slot = secondarySlots.tryAcquire(1, TimeUnit.MILLISECONDS))) {
                if (task.cancelled.get() || secondaryEpoch.get() != task.secondaryEpochAtSubmit || pool.isShutdown()) {
                    start = false;
                    break;
                }
            }
            // Frees the queue reservation whether or not the task starts, so tryReserve sees room
            // again.
            task.dequeue();
            // A secondary never starts while required runnables are pending; at threads or more
            // pending primaries it does not start, and with fewer it needs a bonus slot as well.
            if (start && queuedRequiredRunnables.get() > 0) start = false;
            if (start && queuedPrimary.get() >= threads) start = false;
            else if (start && queuedPrimary.get() > 0) {
                bonusSlot = bonusSlots.tryAcquire();
                if (!bonusSlot) start = false;
            }
            if (start) {
                SecondaryContext context = new SecondaryContext(task.priority, task.primaryEpochAtSubmit,
                                               task.bonusEpochAtSubmit, task.secondaryEpochAtSubmit, task.cancelled);
                secondaryContext.set(context);
                activeSecondary.incrementAndGet();
                // Registering the worker and adding to runningSecondaries before running lets
                // cancelRunning interrupt this thread during the task body.
                task.setWorker(Thread.currentThread());
                runningSecondaries.add(task);
                active = true;
                try {
                    CancellationToken token = withCancellation(CancellationToken.NONE);
                    token.isCancelled();
                    task.task.run(token);
                    // A task that saw its token and returned normally was still cancelled.
                    outcome = token.isCancelled() ? SecondaryOutcome.CANCELLED : SecondaryOutcome.COMPLETED;
                }
                catch (CancellationException ex) { outcome = SecondaryOutcome.CANCELLED; }
                catch (Error e) {
                    // Kept and rethrown only after the slots are released and the outcome is
                    // recorded, so a failing Error cannot leak permits or leave the future
                    // unfinished.
                    outcome = SecondaryOutcome.FAILED;
                    error = e;
                }
                catch (RuntimeException ex) { outcome = SecondaryOutcome.FAILED; }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt that tryAcquire cleared; the outcome stays CANCELLED.
            Thread.currentThread().interrupt();
            task.dequeue();
        } finally {
            if (active) {
                runningSecondaries.remove(task);
                task.clearWorker();
                activeSecondary.decrementAndGet();
                // Removing the context ensures a later task on this pooled thread does not read
                // stale epochs.
                secondaryContext.remove();
            }
            if (bonusSlot) bonusSlots.release();
            if (slot) secondarySlots.release();
        }
        // Runs after cleanup, so any caller reacting to the future already sees the slots
        // released.
        recordOutcome(task, outcome);
        if (error != null) throw error;
    }

    private void recordOutcome(PrioritizedTask task, SecondaryOutcome outcome) {
        // Only the first completion counts, so a race between cancel and runSecondary increments
        // exactly one counter.
        if (!task.outcome.complete(outcome)) return;
        switch (outcome) {
            case COMPLETED -> secondaryCompleted.incrementAndGet();
            case CANCELLED -> secondaryCancelled.incrementAndGet();
            case FAILED -> secondaryFailed.incrementAndGet();
        }
    }

    private record SecondaryContext(Priority priority, long primaryEpoch, long bonusEpoch,
                                   long secondaryEpoch, AtomicBoolean cancelled) {
        /**
         * The primary and secondary epochs cancel every secondary priority, while the bonus epoch
         * cancels only BONUS tasks. Example: a bonus captured bonusEpoch 3, then submitRequired
         * moved it to 4, so the bonus is cancelled.
         */
        private boolean isCancellationRequested(PrioritySearchExecutor executor) {
            return cancelled.get()
                || executor.secondaryEpoch.get() != secondaryEpoch
                || executor.primaryEpoch.get() != primaryEpoch
                || (priority == Priority.BONUS && executor.bonusEpoch.get() != bonusEpoch);
        }
    }

    private static final class PrioritizedTask implements Runnable, Comparable<PrioritizedTask> {
        private final Priority priority;
        private final long sequence;
        private final Runnable runnable;
        private final SearchTask task;
        private final CompletableFuture<SecondaryOutcome> outcome;
        private final AtomicInteger queueCounter;
        private final PrioritySearchExecutor owner;
        private final long secondaryEpochAtSubmit;
        private final long primaryEpochAtSubmit;
        private final long bonusEpochAtSubmit;
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * True only for secondaries, whose queueCounter is set; it guards dequeue so the counter
         * falls once per task.
         */
        private final AtomicBoolean queued = new AtomicBoolean();
        /**
         * Guards release so a runnable task that is both cancelled and run lowers its pending
         * counter only once.
         */
        private final AtomicBoolean released = new AtomicBoolean();
        private Thread worker;

        private PrioritizedTask(Priority priority, long sequence, Runnable runnable, SearchTask task,
                                CompletableFuture<SecondaryOutcome> outcome, AtomicInteger queueCounter,
                                PrioritySearchExecutor owner) {
            this.priority = priority;
            this.sequence = sequence;
            this.runnable = runnable;
            this.task = task;
            this.outcome = outcome;
            this.queueCounter = queueCounter;
            this.owner = owner;
            // Epochs are captured at submission, not at start, so work submitted while a task
            // waits in the queue still cancels it.
            this.secondaryEpochAtSubmit = owner.secondaryEpoch.get();
            this.primaryEpochAtSubmit = owner.primaryEpoch.get();
            this.bonusEpochAtSubmit = owner.bonusEpoch.get();
            if (queueCounter != null) queued.set(true);
        }

        private static PrioritizedTask primary(long seq, Runnable runnable, PrioritySearchExecutor owner) {
            return new PrioritizedTask(Priority.PRIMARY, seq, runnable, null, null, null, owner);
        }

        private static PrioritizedTask required(long seq, Runnable runnable, PrioritySearchExecutor owner) {
            return new PrioritizedTask(Priority.REQUIRED_PARETO, seq, runnable, null, null, null, owner);
        }

        private static PrioritizedTask secondary(Priority priority, long seq, SearchTask task,
                                                 CompletableFuture<SecondaryOutcome> outcome,
                                                 AtomicInteger queueCounter, PrioritySearchExecutor owner) {
            return new PrioritizedTask(priority, seq, null, task, outcome, queueCounter, owner);
        }

        @Override public void run() {
            if (runnable != null) owner.runPrimary(this);
            else owner.runSecondary(this);
        }

        private void dequeue() {
            if (queued.compareAndSet(true, false)) queueCounter.decrementAndGet();
        }

        /**
         * Runnable tasks only release their pending count, while secondaries are flagged, dequeued
         * and completed as CANCELLED.
         */
        private void cancel() {
            if (runnable != null) {
                if (runnable instanceof RunnableFuture<?> future) future.cancel(false);
                release();
                return;
            }
            cancelled.set(true);
            dequeue();
            owner.recordOutcome(this, SecondaryOutcome.CANCELLED);
        }

        /**
         * Synchronized with setWorker and clearWorker, so an interrupt reaches the thread only
         * while this task is registered on it.
         */
        private synchronized void interruptIfRunning() {
            cancelled.set(true);
            if (worker != null) worker.interrupt();
        }

        private synchronized void setWorker(Thread thread) {
            worker = thread;
        }

        private synchronized void clearWorker() {
            worker = null;
            // Clears any interrupt delivered for this task before the pooled thread moves on to
            // other work.
            Thread.interrupted();
        }

        private void release() {
            if (released.compareAndSet(false, true)) {
                if (priority == Priority.PRIMARY) owner.queuedPrimary.decrementAndGet();
                else owner.queuedRequiredRunnables.decrementAndGet();
            }
        }

        /**
         * Ties on rank fall back to the global sequence, giving first-in, first-out order within a
         * priority.
         */
        @Override public int compareTo(PrioritizedTask other) {
            int byRank = Integer.compare(priority.rank, other.priority.rank);
            if (byRank != 0) return byRank;
            return Long.compare(sequence, other.sequence);
        }
    }
}
