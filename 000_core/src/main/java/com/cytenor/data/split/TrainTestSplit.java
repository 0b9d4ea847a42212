package com.cytenor.data.split;

import java.util.stream.LongStream;

/** The training and test rows of a dataset: ascending, disjoint snapshot row numbers. */
public final class TrainTestSplit {
    private final long[] trainingRows;
    private final long[] testRows;

    /** Takes ownership of two ascending, disjoint row arrays. */
    TrainTestSplit(long[] trainingRows, long[] testRows) {
        this.trainingRows = trainingRows;
        this.testRows = testRows;
    }

    /** Returns a new stream of the training rows, ascending. */
    public LongStream trainingRows() {
        return LongStream.of(trainingRows);
    }

    /** Returns a new stream of the test rows, ascending; empty when there is no test set. */
    public LongStream testRows() {
        return LongStream.of(testRows);
    }
}
