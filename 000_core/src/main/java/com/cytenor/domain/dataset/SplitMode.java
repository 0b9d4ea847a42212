package com.cytenor.domain.dataset;

/** How the eligible rows of a dataset are divided into training and test rows. */
public enum SplitMode {
    /** Every eligible row trains; there are no test rows. */
    NO_TEST,
    /** A fraction of the eligible rows trains; the rest are test rows. */
    TRAINING_FRACTION,
    /** A fixed number of eligible rows trains; the rest are test rows. */
    FIXED_TRAINING_ROWS
}
