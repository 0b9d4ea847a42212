package com.cytenor.domain.dataset;

/** How the training rows are picked from the eligible rows. */
public enum SampleMethod {
    /** The first eligible rows train. */
    SEQUENTIAL,
    /** A seeded random subset of the eligible rows trains. */
    RANDOM
}
