/*
 * Records the outcome of a progressive screen: an optional evaluation, the number of rows
 * evaluated, and whether a threshold was exceeded. The constructor rejects a null optional and a
 * negative row count. It also rejects an attempt that both exceeded the threshold and carries an
 * evaluation.
 */
package com.cytenor.engine.cytenor.eval;

import java.util.Objects;
import java.util.Optional;

/**
 * Result of a progressive screen together with the number of rows evaluated.
 */
public record FitnessEvaluationAttempt(Optional<FitnessEvaluation> evaluation,
                                       int evaluatedRows,
                                       boolean thresholdExceeded) {
    public FitnessEvaluationAttempt {
        evaluation = Objects.requireNonNull(evaluation, "evaluation");
        if (evaluatedRows < 0) {
            throw new IllegalArgumentException("evaluatedRows must not be negative");
        }
        if (thresholdExceeded && evaluation.isPresent()) {
            throw new IllegalArgumentException("A threshold-exceeded attempt cannot contain an evaluation");
        }
    }
}
