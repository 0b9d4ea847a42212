package com.cytenor.engine.api;

/**
 * Whether lower or higher metric values are better.
 */
public enum ObjectiveDirection {
    /** Lower is better. */
    MINIMIZE,
    /** Higher is better. */
    MAXIMIZE
}
