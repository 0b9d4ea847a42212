/*
 * Bundles one candidate's evaluation result and checks it on construction. Both fitness values
 * must be finite, the diagnostics must be non-null, there may be at most 64 case errors and each
 * must be finite and non-negative, and at least one prediction must be valid. The case-error array
 * is cloned when the record is built and again on every read, so neither the caller's array nor a
 * returned array can change the stored values.
 */
package com.cytenor.engine.cytenor.eval;

import java.util.Objects;

/**
 * Complete result of evaluating a candidate expression against a finite
 * dataset: minimized objective value, human-facing display value, compact
 * diagnostics, bounded per-case error vector, semantic hash, and number of
 * valid predictions.
 */
public record FitnessEvaluation(double objectiveValue,
                                double displayValue,
                                FitnessDiagnostics diagnostics,
                                double[] caseErrors,
                                long semanticHash,
                                int validPredictionCount) {

    /**
     * Longer error vectors are rejected with an exception, not truncated.
     */
    public static final int MAXIMUM_CASE_ERRORS = 64;

    public FitnessEvaluation {
        if (!Double.isFinite(objectiveValue) || !Double.isFinite(displayValue)) {
            throw new IllegalArgumentException("Fitness values must be finite");
        }
        diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        // The checks below run on the clone, so they test exactly the values that get stored.
        final var copy = Objects.requireNonNull(caseErrors, "caseErrors").clone();
        if (copy.length > MAXIMUM_CASE_ERRORS) {
            throw new IllegalArgumentException(
                    "caseErrors cannot exceed " + MAXIMUM_CASE_ERRORS + " elements");
        }
        for (final double error : copy) {
            if (!Double.isFinite(error) || error < 0.0d) {
                throw new IllegalArgumentException("Case errors must be finite and non-negative");
            }
        }
        if (validPredictionCount < 1) {
            throw new IllegalArgumentException("validPredictionCount must be positive");
        }
        caseErrors = copy;
    }

    public double[] caseErrors() {
        return caseErrors.clone();
    }
}
