package com.cytenor.engine.api;

/**
 * One constraint of {@link CommonConstraints}; engines advertise the ones they honour.
 */
public enum CommonConstraint {
    /** Maximum formula complexity. */
    MAXIMUM_FORMULA_COMPLEXITY,
    /** Maximum expression depth. */
    MAXIMUM_EXPRESSION_DEPTH,
    /** Maximum occurrences of one variable. */
    MAXIMUM_OCCURRENCES_PER_VARIABLE,
    /** Minimum number of distinct variables. */
    MINIMUM_DISTINCT_VARIABLES,
    /** Maximum number of distinct variables. */
    MAXIMUM_DISTINCT_VARIABLES,
    /** Minimum number of constants. */
    MINIMUM_CONSTANTS,
    /** Maximum number of constants. */
    MAXIMUM_CONSTANTS,
    /** Number of CPU threads. */
    CPU_THREADS,
    /** Normalization of the dataset. */
    NORMALIZE_DATASET,
    /** Every input variable must appear. */
    FORCE_ALL_INPUT_VARIABLES,
    /** Constants restricted to integers. */
    INTEGER_CONSTANTS_ONLY,
    /** Fixed random seed. */
    RANDOM_SEED,
    /** Maximum number of evaluated candidates. */
    CANDIDATE_BUDGET,
    /** Wall-clock time limit. */
    TIME_LIMIT
}
