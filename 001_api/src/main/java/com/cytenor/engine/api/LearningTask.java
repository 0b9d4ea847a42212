package com.cytenor.engine.api;

/**
 * Learning tasks an engine or metric can serve.
 */
public enum LearningTask {
    /** Predicts a numeric target from numeric inputs. */
    REGRESSION
}
