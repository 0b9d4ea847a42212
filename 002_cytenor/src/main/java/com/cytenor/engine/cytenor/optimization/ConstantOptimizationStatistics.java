/*
 * Collects optimizer counters that many threads can update without locks, using LongAdder and
 * DoubleAdder, and sums them into a Snapshot on request. The enabled flag is fixed at
 * construction; when it is false, every record and add method returns without touching a counter,
 * so snapshots stay all zero. Per-tier counts are indexed by ConstantOptimizationSettings.Tier
 * ordinal, and SSE totals are kept as an initial/optimized pair for the relative gain in Snapshot.
 */
package com.cytenor.engine.cytenor.optimization;

import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.atomic.LongAdder;

/** Lock-free counters for optimizer work and quality. */
public final class ConstantOptimizationStatistics {

    private final boolean enabled;
    private final LongAdder candidates = new LongAdder();
    /**
     * One adder per Tier constant, by ordinal: LIGHTNING 0, SHORT 1, DEEP 2, POLISH 3.
     */
    private final LongAdder[] tierCandidates = {
        new LongAdder(),
        new LongAdder(),
        new LongAdder(),
        new LongAdder()
    };
    private final LongAdder linearSystems = new LongAdder();
    private final LongAdder lmIterations = new LongAdder();
    private final LongAdder acceptedSteps = new LongAdder();
    private final LongAdder rejectedSteps = new LongAdder();
    private final LongAdder numericalFailures = new LongAdder();
    private final LongAdder fallbackCalls = new LongAdder();
    private final LongAdder cacheHits = new LongAdder();
    private final LongAdder cacheMisses = new LongAdder();
    private final LongAdder semanticProposalRows = new LongAdder();
    private final LongAdder primalRows = new LongAdder();
    private final LongAdder dualRows = new LongAdder();
    private final LongAdder reverseRows = new LongAdder();
    private final LongAdder evaluationNanos = new LongAdder();
    private final LongAdder solverNanos = new LongAdder();
    private final DoubleAdder initialSse = new DoubleAdder();
    private final DoubleAdder optimizedSse = new DoubleAdder();

    public ConstantOptimizationStatistics(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Counts the candidate in both the overall total and its tier, so the tier counts add up to
     * candidates once no update is in flight.
     */
    void recordCandidate(ConstantOptimizationSettings.Tier tier) {
        if (enabled) {
            candidates.increment();
            tierCandidates[tier.ordinal()].increment();
        }
    }

    void recordLinearSystem() {
        if (enabled) {
            linearSystems.increment();
        }
    }

    void recordLmIteration() {
        if (enabled) {
            lmIterations.increment();
        }
    }

    void recordAcceptedStep() {
        if (enabled) {
            acceptedSteps.increment();
        }
    }

    void recordRejectedStep() {
        if (enabled) {
            rejectedSteps.increment();
        }
    }

    void recordNumericalFailure() {
        if (enabled) {
            numericalFailures.increment();
        }
    }

    void recordFallbackCall() {
        if (enabled) {
            fallbackCalls.increment();
        }
    }

    void recordCacheHit() {
        if (enabled) {
            cacheHits.increment();
        }
    }

    void recordCacheMiss() {
        if (enabled) {
            cacheMisses.increment();
        }
    }

    /**
     * Negative row counts are clamped to 0 so they cannot lower the total.
     */
    void addSemanticProposalRows(int rows) {
        if (enabled) {
            semanticProposalRows.add(Math.max(0, rows));
        }
    }

    /**
     * Phase 0 adds to primalRows, phase 1 to dualRows, and any other value to reverseRows; zero or
     * negative counts are dropped.
     */
    void addRows(int phase, long rows) {
        if (!enabled || rows <= 0) {
            return;
        }
        if (phase == 0) {
            primalRows.add(rows);
        } else if (phase == 1) {
            dualRows.add(rows);
        } else {
            reverseRows.add(rows);
        }
    }

    /**
     * Negative durations are clamped to 0, here and in addSolverNanos.
     */
    void addEvaluationNanos(long nanos) {
        if (enabled) {
            evaluationNanos.add(Math.max(0L, nanos));
        }
    }

    void addSolverNanos(long nanos) {
        if (enabled) {
            solverNanos.add(Math.max(0L, nanos));
        }
    }

    /**
     * Both values are added or neither, so the two totals always cover the same candidates; a pair
     * containing NaN or an infinity is skipped whole.
     */
    void addSse(double initial, double optimized) {
        if (enabled && Double.isFinite(initial) && Double.isFinite(optimized)) {
            initialSse.add(initial);
            optimizedSse.add(optimized);
        }
    }

    /**
     * Each adder is summed separately, so while other threads are still recording, the values may
     * not all reflect the same moment.
     */
    public Snapshot snapshot() {
        long[] tiers = new long[tierCandidates.length];
        for (int i = 0; i < tiers.length; i++) {
            tiers[i] = tierCandidates[i].sum();
        }
        return new Snapshot(
            candidates.sum(),
            tiers,
            linearSystems.sum(),
            lmIterations.sum(),
            acceptedSteps.sum(),
            rejectedSteps.sum(),
            numericalFailures.sum(),
            fallbackCalls.sum(),
            cacheHits.sum(),
            cacheMisses.sum(),
            semanticProposalRows.sum(),
            primalRows.sum(),
            dualRows.sum(),
            reverseRows.sum(),
            evaluationNanos.sum(),
            solverNanos.sum(),
            initialSse.sum(),
            optimizedSse.sum()
        );
    }

    public record Snapshot(
        long candidates,
        long[] tierCandidates,
        long linearSystems,
        long lmIterations,
        long acceptedSteps,
        long rejectedSteps,
        long numericalFailures,
        long fallbackCalls,
        long cacheHits,
        long cacheMisses,
        long semanticProposalRows,
        long primalRows,
        long dualRows,
        long reverseRows,
        long evaluationNanos,
        long solverNanos,
        double initialSse,
        double optimizedSse
    ) {

        /**
         * The array is copied on the way in and again in the accessor, so neither the caller that
         * passed it nor any reader can change the stored per-tier counts. A null array throws
         * NullPointerException.
         */
        public Snapshot {
            tierCandidates = tierCandidates.clone();
        }

        public long[] tierCandidates() {
            return tierCandidates.clone();
        }

        /**
         * A ratio of totals rather than a mean of per-candidate ratios: initialSse 200 and
         * optimizedSse 50 give 0.75. It returns 0 when the initial total is not positive, and a
         * negative result means the optimized error grew.
         */
        public double meanRelativeSseGain() {
            return initialSse <= 0.0
                ? 0.0
                : (initialSse - optimizedSse) / initialSse;
        }
    }
}
