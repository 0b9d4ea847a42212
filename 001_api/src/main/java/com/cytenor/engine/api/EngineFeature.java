package com.cytenor.engine.api;

/**
 * Optional engine features; a request that uses a feature the engine lacks is rejected.
 */
public enum EngineFeature {
    /** Held-out test rows beside the training rows. */
    TRAIN_TEST,
    /** Normalization of inputs and target before the search. */
    NORMALIZATION,
    /** Caller-supplied seed formulas. */
    SEED_FORMULAS,
    /** Resuming a search from a checkpoint. */
    CHECKPOINT_RESUME,
    /** Functions over earlier rows, such as delays and moving averages. */
    HISTORY_FUNCTIONS,
    /** Function complexities other than the defaults. */
    EDITABLE_FUNCTION_COMPLEXITY,
    /** A caller-defined metric. */
    CUSTOM_METRIC,
    /** Caller-defined named constants. */
    CUSTOM_CONSTANTS,
    /** Caller-defined functions. */
    CUSTOM_FUNCTIONS,
    /** A caller-defined search template. */
    CUSTOM_SEARCH_TEMPLATE
}
