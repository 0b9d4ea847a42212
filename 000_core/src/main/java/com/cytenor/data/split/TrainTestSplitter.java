package com.cytenor.data.split;

import com.cytenor.domain.dataset.ColumnData;
import com.cytenor.domain.dataset.DatasetSnapshot;
import com.cytenor.domain.dataset.SampleMethod;
import com.cytenor.domain.dataset.TrainTestConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.LongPredicate;

/**
 * Splits the rows of a dataset into training and test rows.
 *
 * <p>A row is eligible when it lies within the first min(rowCount, maximumRows) rows, every listed
 * column is finite in it and the row filter accepts it. The training rows are then taken from the
 * eligible rows: all of them for {@code NO_TEST}; round(fraction × eligible), rounded half up, for
 * {@code TRAINING_FRACTION}; min(fixedTrainingRows, eligible) for {@code FIXED_TRAINING_ROWS}.
 * {@code SEQUENTIAL} takes the first eligible rows, {@code RANDOM} a subset drawn with the seed.
 * The remaining eligible rows are test rows. The result depends only on the inputs.
 */
public final class TrainTestSplitter {
    private static final int STOP_POLL_MASK = 4095;
    private static final int PROGRESS_MASK = (1 << 16) - 1;

    /** Creates a splitter. */
    public TrainTestSplitter() {
    }

    /**
     * Splits the eligible rows of a dataset.
     *
     * @param dataset the dataset
     * @param variables the columns that must be finite in every returned row (inputs, then target)
     * @param configuration how to split
     * @param maximumRows only the first this many rows are read; {@code Long.MAX_VALUE} for all
     * @param rowFilter accepts the snapshot rows that may be used, applied before splitting
     * @param progress receives the fraction of rows scanned, from 0 to 1
     * @param stopRequested polled periodically; when it returns true the split is abandoned
     * @return ascending, disjoint training and test rows
     * @throws CancellationException if {@code stopRequested} returns true
     */
    public TrainTestSplit split(
            DatasetSnapshot dataset,
            List<UUID> variables,
            TrainTestConfiguration configuration,
            long maximumRows,
            LongPredicate rowFilter,
            DoubleConsumer progress,
            BooleanSupplier stopRequested) {
        Objects.requireNonNull(dataset, "dataset");
        Objects.requireNonNull(variables, "variables");
        Objects.requireNonNull(configuration, "configuration");
        Objects.requireNonNull(rowFilter, "rowFilter");
        Objects.requireNonNull(progress, "progress");
        Objects.requireNonNull(stopRequested, "stopRequested");
        if (maximumRows < 0) {
            throw new IllegalArgumentException("maximumRows must not be negative: " + maximumRows);
        }
        ColumnData[] columns = variables.stream().map(dataset::columnData).toArray(ColumnData[]::new);
        int limit = (int) Math.min(dataset.rowCount(), maximumRows);

        long[] eligible = new long[Math.min(limit, 1024)];
        int count = 0;
        for (int row = 0; row < limit; row++) {
            if ((row & STOP_POLL_MASK) == 0) {
                checkStop(stopRequested);
                if ((row & PROGRESS_MASK) == 0 && row > 0) {
                    progress.accept((double) row / limit);
                }
            }
            if (isFinite(columns, row) && rowFilter.test(row)) {
                if (count == eligible.length) {
                    eligible = Arrays.copyOf(eligible, (int) Math.min(limit, 2L * count));
                }
                eligible[count++] = row;
            }
        }
        checkStop(stopRequested);

        int training = trainingCount(configuration, count);
        if (configuration.sampleMethod() == SampleMethod.RANDOM && training < count) {
            // Partial Fisher-Yates: the first `training` positions become a uniform seeded draw.
            SplittableRandom random = new SplittableRandom(configuration.randomSeed());
            for (int index = 0; index < training; index++) {
                if ((index & STOP_POLL_MASK) == 0) {
                    checkStop(stopRequested);
                }
                int other = index + random.nextInt(count - index);
                long swap = eligible[index];
                eligible[index] = eligible[other];
                eligible[other] = swap;
            }
        }
        long[] trainingRows = Arrays.copyOfRange(eligible, 0, training);
        long[] testRows = Arrays.copyOfRange(eligible, training, count);
        Arrays.sort(trainingRows);
        Arrays.sort(testRows);
        progress.accept(1.0);
        return new TrainTestSplit(trainingRows, testRows);
    }

    private static int trainingCount(TrainTestConfiguration configuration, int eligible) {
        return switch (configuration.mode()) {
            case NO_TEST -> eligible;
            case TRAINING_FRACTION -> (int) Math.max(0,
                    Math.min(eligible, Math.round(configuration.trainingFraction() * eligible)));
            case FIXED_TRAINING_ROWS -> (int) Math.min(configuration.fixedTrainingRows(), eligible);
        };
    }

    private static boolean isFinite(ColumnData[] columns, int row) {
        for (ColumnData column : columns) {
            if (!Double.isFinite(column.valueAt(row))) {
                return false;
            }
        }
        return true;
    }

    private static void checkStop(BooleanSupplier stopRequested) {
        if (stopRequested.getAsBoolean()) {
            throw new CancellationException("Train/test split cancelled");
        }
    }
}
