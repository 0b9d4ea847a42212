/*
 * Decides when to raise an integer complexity ceiling, one step at a time up to a fixed maximum,
 * from a stream of objective values where lower is better. reset sets the baseline best objective.
 * offer is called once per generation and counts generations into a window; when a full window
 * ends without enough improvement, the ceiling rises. finish folds in a last value and raises the
 * ceiling whenever it is below the maximum. Non-finite objectives are treated as positive infinity
 * throughout.
 */
package com.cytenor.engine.cytenor.evolution;

/**
 * Raises the active complexity ceiling once the best objective has not improved
 * by the minimum relative amount over a plateau of generations.
 */
final class ComplexityCeilingController {
    /**
     * Floor on the required gain, so a best objective of 0 (where the relative term is 0) still
     * needs an improvement of at least 1e-12.
     */
    private static final double ABSOLUTE_TOLERANCE = 1e-12;

    private final int maxCeiling;
    private final int plateauGenerations;
    private final double minimumRelativeImprovement;

    private int ceiling;
    private int plateauCount;
    private double bestObjective = Double.POSITIVE_INFINITY;
    /**
     * Running minimum of every objective folded in since the last reset. Closing a window does not
     * clear it, so bestObjective takes this minimum when a window improves or the ceiling rises.
     */
    private double roundObjective = Double.POSITIVE_INFINITY;

    ComplexityCeilingController(
        int maxCeiling,
        int plateauGenerations,
        double minimumRelativeImprovement,
        int initialCeiling
    ) {
        if (maxCeiling < 1 || initialCeiling < 1 || initialCeiling > maxCeiling) {
            throw new IllegalArgumentException(
                "Complexity ceilings must satisfy 1 <= initial <= configured"
            );
        }
        if (plateauGenerations < 1) {
            throw new IllegalArgumentException("plateauGenerations must be positive");
        }
        if (
            !Double.isFinite(minimumRelativeImprovement)
                || minimumRelativeImprovement < 0.0
                || minimumRelativeImprovement > 1.0
        ) {
            throw new IllegalArgumentException(
                "minimumRelativeImprovement must be in [0, 1]"
            );
        }
        this.maxCeiling = maxCeiling;
        this.plateauGenerations = plateauGenerations;
        this.minimumRelativeImprovement = minimumRelativeImprovement;
        this.ceiling = initialCeiling;
    }

    int getCeiling() {
        return ceiling;
    }

    void reset(double initialObjective) {
        this.bestObjective = finiteOrInfinite(initialObjective);
        this.roundObjective = bestObjective;
        this.plateauCount = 0;
    }

    /**
     * Returns true only when this call raised the ceiling; once the ceiling is at maxCeiling it
     * returns at once and folds nothing in. With plateauGenerations 3, the first two calls after a
     * window closes return false. The third compares the window minimum with bestObjective and
     * either records the improvement and starts a new window or raises the ceiling.
     */
    boolean offer(double objective) {
        if (ceiling >= maxCeiling) {
            return false;
        }
        roundObjective = Math.min(roundObjective, finiteOrInfinite(objective));
        plateauCount++;
        if (plateauCount < plateauGenerations) {
            return false;
        }
        if (isImprovement(bestObjective, roundObjective)) {
            bestObjective = roundObjective;
            plateauCount = 0;
            return false;
        }
        return advanceCeiling();
    }

    /**
     * Unlike offer, it neither waits for a window nor checks for improvement.
     */
    boolean finish(double objective) {
        roundObjective = Math.min(roundObjective, finiteOrInfinite(objective));
        return advanceCeiling();
    }

    private boolean advanceCeiling() {
        if (ceiling >= maxCeiling) {
            return false;
        }
        ceiling++;
        bestObjective = roundObjective;
        plateauCount = 0;
        return true;
    }

    /**
     * With minimumRelativeImprovement 0.05 and previous 10, the required gain is 0.5, so 9.4
     * counts but 9.6 does not. Going from infinite to finite always counts, and a non-finite
     * current never does.
     */
    private boolean isImprovement(double previous, double current) {
        if (Double.isFinite(current) && !Double.isFinite(previous)) {
            return true;
        }
        if (!Double.isFinite(previous) || !Double.isFinite(current)) {
            return false;
        }
        double requiredImprovement = Math.max(
            ABSOLUTE_TOLERANCE,
            Math.abs(previous) * minimumRelativeImprovement
        );
        return previous - current >= requiredImprovement;
    }

    private static double finiteOrInfinite(double value) {
        return Double.isFinite(value) ? value : Double.POSITIVE_INFINITY;
    }
}
