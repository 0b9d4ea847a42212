/*
 * Holds the limits that a candidate expression's structure must satisfy, and checks on
 * construction that they are consistent. Complexity must be non-negative, depth and per-variable
 * occurrences must be at least 1, and each minimum/maximum pair must be ordered with a
 * non-negative minimum. unbounded() returns the loosest set these checks accept: every maximum at
 * Integer.MAX_VALUE, both minimums zero and both flags false.
 */
package com.cytenor.engine.cytenor.eval;

/**
 * Structural limits on CYTENOR candidate expressions.
 */
public record StructuralConstraints(int maximumComplexity,
                                    int maximumDepth,
                                    int minimumDistinctVariables,
                                    int maximumDistinctVariables,
                                    int minimumConstants,
                                    int maximumConstants,
                                    int maximumOccurrencesPerVariable,
                                    boolean requireAllVariables,
                                    boolean integerConstantsOnly) {

    public StructuralConstraints {
        // Complexity may be zero, but depth must be at least one.
        if (maximumComplexity < 0) {
            throw new IllegalArgumentException("maximumComplexity cannot be negative");
        }
        if (maximumDepth < 1) {
            throw new IllegalArgumentException("maximumDepth must be positive");
        }
        // A minimum equal to its maximum is accepted, so a pair such as (2, 2) pins the
        // distinct-variable count to exactly two.
        if (minimumDistinctVariables < 0
                || maximumDistinctVariables < minimumDistinctVariables) {
            throw new IllegalArgumentException("Invalid distinct-variable range");
        }
        // The constant-count pair follows the same rule; for example, (0, 0) allows no constants.
        if (minimumConstants < 0 || maximumConstants < minimumConstants) {
            throw new IllegalArgumentException("Invalid constant-count range");
        }
        if (maximumOccurrencesPerVariable < 1) {
            throw new IllegalArgumentException("maximumOccurrencesPerVariable must be positive");
        }
    }

    public static StructuralConstraints unbounded() {
        return new StructuralConstraints(
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                0,
                Integer.MAX_VALUE,
                0,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                false,
                false);
    }
}
