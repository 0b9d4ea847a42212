/*
 * Tests a train/test splitter on a twelve-row dataset that has a missing value, an infinite value,
 * a missing value in a column the splitter is not given, and a row filter. The tests check which
 * rows each split mode puts in training and which in test. Two helpers wrap the splitter call: one
 * takes a full configuration and a row cap, and the other builds a configuration and passes no
 * cap. Each test turns the returned row streams into arrays and compares them.
 */
package com.cytenor.data.split;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cytenor.domain.dataset.ColumnMetadata;
import com.cytenor.domain.dataset.DatasetSnapshot;
import com.cytenor.domain.dataset.SampleMethod;
import com.cytenor.domain.dataset.SplitMode;
import com.cytenor.domain.dataset.TrainTestConfiguration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.stream.LongStream;
import org.junit.jupiter.api.Test;

class TrainTestSplitterTest {
    private static final UUID X = new UUID(0, 1);
    private static final UUID Y = new UUID(0, 2);
    private static final UUID UNUSED = new UUID(0, 3);
    private static final double NAN = Double.NaN;
    // x is missing at row 2, y is infinite at row 9, the unlisted column is missing at row 0 and
    // the filter rejects row 5, so the eligible rows are 0, 1, 3, 4, 6, 7, 8, 10 and 11.
    private static final DatasetSnapshot DATA = new DatasetSnapshot(
            List.of(new ColumnMetadata(X, "x"), new ColumnMetadata(Y, "y"), new ColumnMetadata(UNUSED, "z")),
            List.of(new double[] {0, 1, NAN, 3, 4, 5, 6, 7, 8, 9, 10, 11},
                    new double[] {0, 1, 2, 3, 4, 5, 6, 7, 8, Double.POSITIVE_INFINITY, 10, 11},
                    new double[] {NAN, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}));
    private static final long[] ELIGIBLE = {0, 1, 3, 4, 6, 7, 8, 10, 11};

    /**
     * The filter always rejects row 5, progress reports are discarded and the stop check never
     * fires, so only the configuration and the cap differ between calls.
     */
    private static TrainTestSplit split(TrainTestConfiguration configuration, long maximumRows) {
        return new TrainTestSplitter().split(
                DATA, List.of(X, Y), configuration, maximumRows, row -> row != 5, progress -> {
                }, () -> false);
    }

    private static TrainTestSplit split(SplitMode mode, double fraction, long rows, SampleMethod method, long seed) {
        return split(new TrainTestConfiguration(mode, fraction, rows, method, seed), Long.MAX_VALUE);
    }

    private static void assertSplit(long[] training, long[] test, TrainTestSplit split) {
        assertArrayEquals(training, split.trainingRows().toArray());
        assertArrayEquals(test, split.testRows().toArray());
    }

    @Test
    void noTestTrainsOnEveryEligibleRow() {
        assertSplit(ELIGIBLE, new long[0], split(TrainTestConfiguration.noTest(), Long.MAX_VALUE));
        // A cap of 4 yields rows 0, 1 and 3, the eligible rows among the first four original rows,
        // so the cap limits original rows rather than eligible rows.
        assertSplit(new long[] {0, 1, 3}, new long[0], split(TrainTestConfiguration.noTest(), 4));
    }

    @Test
    void sequentialModesTakeTheFirstEligibleRows() {
        // 0.5 of 9 rows is 4.5, rounded half up to 5.
        assertSplit(new long[] {0, 1, 3, 4, 6}, new long[] {7, 8, 10, 11},
                split(SplitMode.TRAINING_FRACTION, 0.5, 0, SampleMethod.SEQUENTIAL, 0));
        // Three fixed training rows take the first three eligible rows, 0, 1 and 3, and the
        // remaining six eligible rows go to test.
        assertSplit(new long[] {0, 1, 3}, new long[] {4, 6, 7, 8, 10, 11},
                split(SplitMode.FIXED_TRAINING_ROWS, 1.0, 3, SampleMethod.SEQUENTIAL, 0));
        // Asking for 100 training rows, more than the nine that are eligible, puts every eligible
        // row in training and leaves test empty.
        assertSplit(ELIGIBLE, new long[0], split(SplitMode.FIXED_TRAINING_ROWS, 1.0, 100, SampleMethod.SEQUENTIAL, 0));
    }

    @Test
    void randomModeDrawsASeededSubset() {
        // Both sides come back in ascending order and together hold each eligible row exactly
        // once. Repeating seed 1 gives the same split, while seed 2 gives a different training
        // set.
        TrainTestSplit first = split(SplitMode.FIXED_TRAINING_ROWS, 1.0, 5, SampleMethod.RANDOM, 1);
        long[] training = first.trainingRows().toArray();
        long[] test = first.testRows().toArray();
        assertEquals(5, training.length);
        assertArrayEquals(ELIGIBLE, LongStream.concat(first.trainingRows(), first.testRows()).sorted().toArray());
        assertArrayEquals(training, LongStream.of(training).sorted().toArray());
        assertArrayEquals(test, LongStream.of(test).sorted().toArray());
        assertSplit(training, test, split(SplitMode.FIXED_TRAINING_ROWS, 1.0, 5, SampleMethod.RANDOM, 1));
        assertFalse(Arrays.equals(training,
                split(SplitMode.FIXED_TRAINING_ROWS, 1.0, 5, SampleMethod.RANDOM, 2).trainingRows().toArray()));
    }

    @Test
    void stopRequestCancels() {
        // A stop check that returns true makes the split throw CancellationException.
        assertThrows(CancellationException.class, () -> new TrainTestSplitter().split(
                DATA, List.of(X, Y), TrainTestConfiguration.noTest(), Long.MAX_VALUE, row -> true, progress -> {
                }, () -> true));
    }
}
