package com.cytenor.domain.dataset;

import java.util.Objects;

/**
 * Describes how a dataset is split into training and test rows.
 *
 * @param mode the split mode
 * @param trainingFraction the share of eligible rows that trains in {@link SplitMode#TRAINING_FRACTION}
 *     mode; in (0, 1]
 * @param fixedTrainingRows the number of training rows in {@link SplitMode#FIXED_TRAINING_ROWS} mode;
 *     not negative
 * @param sampleMethod how the training rows are picked
 * @param randomSeed the seed for {@link SampleMethod#RANDOM}
 */
public record TrainTestConfiguration(
        SplitMode mode,
        double trainingFraction,
        long fixedTrainingRows,
        SampleMethod sampleMethod,
        long randomSeed) {

    /** Checks that mode and sample method are present, the fraction in (0, 1], the row count not negative. */
    public TrainTestConfiguration {
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(sampleMethod, "sampleMethod");
        if (!(trainingFraction > 0.0 && trainingFraction <= 1.0)) {
            throw new IllegalArgumentException("trainingFraction must be in (0, 1]: " + trainingFraction);
        }
        if (fixedTrainingRows < 0) {
            throw new IllegalArgumentException(
                    "fixedTrainingRows must not be negative: " + fixedTrainingRows);
        }
    }

    /** Returns the configuration in which every eligible row trains. */
    public static TrainTestConfiguration noTest() {
        return new TrainTestConfiguration(SplitMode.NO_TEST, 1.0, 0L, SampleMethod.SEQUENTIAL, 0L);
    }
}
