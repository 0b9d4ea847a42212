/*
 * Picks the row subsets used to screen candidates before a complete evaluation. The constructor
 * takes the level sizes from the settings. When there is more than one level, it also precomputes
 * 64 strata of rows bucketed by target value, plus the rows that hold each column's minimum and
 * maximum. buildLevelRows fills each partial level from these extremes, then per-stratum quotas,
 * then round-robin top-ups, choosing positions by a hash of seed, generation, level and stratum,
 * so equal inputs always give the same rows. Levels are rebuilt on each call, and the last level
 * is always the whole dataset.
 */
package com.cytenor.engine.cytenor.eval;

import com.cytenor.engine.api.search.CancellationToken;
import com.cytenor.engine.cytenor.data.RegressionDataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Builds deterministic nested screening levels from a {@link
 * RegressionDataset}. The first level starts with the rows holding each
 * column's minimum and maximum, then fills quotas from strata of target
 * values. The final level is the original dataset instance, so progressive
 * results have exactly the same row domain as complete evaluation.
 */
public final class ProgressiveRowSampler {

    /**
     * Number of target-value strata; bucketRowsByValue derives 63 boundaries from it.
     */
    private static final int BUCKET_COUNT = 64;
    /**
     * Caps the evenly spaced rows sampled to place the strata boundaries, which bounds the sort
     * cost on large datasets.
     */
    private static final int PROBE_LIMIT = 65_536;

    private final RegressionDataset dataset;
    private final ProgressiveEvaluationSettings settings;
    private final List<Integer> levelSizes;
    /**
     * Row indices grouped by target stratum; without progressive levels this is a single stratum
     * holding every row.
     */
    private final int[][] strata;
    /**
     * Sorted distinct rows holding a minimum or maximum of an input column or the target; empty
     * when not progressive.
     */
    private final int[] extremeRows;

    public ProgressiveRowSampler(final RegressionDataset fullDataset,
                                 final ProgressiveEvaluationSettings settings,
                                 final CancellationToken cancellationToken) {
        this.dataset = Objects.requireNonNull(fullDataset, "fullDataset");
        this.settings = Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(cancellationToken, "cancellationToken");
        this.levelSizes = settings.levelSizes(fullDataset.rowCount());
        this.strata = levelSizes.size() == 1
                ? new int[][]{identityRows(fullDataset.rowCount())}
                : bucketRowsByValue(fullDataset, cancellationToken);
        this.extremeRows = levelSizes.size() == 1
                ? new int[0]
                : extremeRowIndices(fullDataset, cancellationToken);
    }

    public List<Integer> getLevelSizes() {
        return levelSizes;
    }

    public boolean isProgressive() {
        return levelSizes.size() > 1;
    }

    /** @return the complete dataset whose row indices the sampler uses */
    public RegressionDataset getDataset() {
        return dataset;
    }

    /**
     * Builds each partial level with selectRows, then appends the original dataset instance as the
     * final level; the returned list is unmodifiable.
     */
    public List<RegressionDataset> levelDatasets(final long generation) {
        requireNonNegativeGeneration(generation);
        final var result = new ArrayList<RegressionDataset>(levelSizes.size());
        for (var rows : buildLevelRows(generation)) {
            result.add(dataset.selectRows(rows));
        }
        result.add(dataset);
        return List.copyOf(result);
    }

    /**
     * @param generation non-negative generation
     * @param level zero-based level index
     * @return the dataset's source-row values for the rows of the level
     */
    public long[] levelRowValues(final long generation, final int level) {
        // Maps the current-dataset indices of the level to the values dataset.sourceRow gives for
        // them.
        var rows = levelRowIndices(generation, level);
        var values = new long[rows.length];
        for (var k = 0; k < rows.length; k++) {
            values[k] = dataset.sourceRow(rows[k]);
        }
        return values;
    }

    /**
     * @return ascending current-dataset row indices of the level
     */
    private int[] levelRowIndices(final long generation, final int level) {
        requireNonNegativeGeneration(generation);
        if (level < 0 || level >= levelSizes.size()) {
            throw new IllegalArgumentException("level is outside the screening plan");
        }
        final var size = levelSizes.get(level);
        // A level that covers every row is the identity, so the final level skips the selection
        // entirely.
        if (size == dataset.rowCount()) {
            return identityRows(size);
        }
        // All partial levels are rebuilt, because each level's rows depend on the rows taken by
        // the levels before it.
        return buildLevelRows(generation)[level];
    }

    private int[][] buildLevelRows(final long generation) {
        final var partialLevelCount = levelSizes.size() - 1;
        final var result = new int[partialLevelCount][];
        // taken is shared across levels, so a row picked at one level counts toward later quotas
        // and is never picked twice.
        final var taken = new boolean[dataset.rowCount()];

        for (var level = 0; level < partialLevelCount; level++) {
            final var size = levelSizes.get(level);
            final var quotas = levelQuotas(size);
            final var rows = new int[size];
            var count = 0;

            // The first level is seeded with extreme rows until it is full; later levels begin as
            // a copy of the previous one, which keeps the levels nested.
            if (level <= 0) {
                for (final var index : extremeRows) {
                    if (count == size) {
                        break;
                    }
                    if (!taken[index]) {
                        taken[index] = true;
                        rows[count++] = index;
                    }
                }
            } else {
                final var previous = result[level - 1];
                System.arraycopy(previous, 0, rows, 0, previous.length);
                count = previous.length;
            }

            for (var stratum = 0; stratum < strata.length; stratum++) {
                final var candidates = strata[stratum];
                // Rows already taken in this stratum reduce its quota; for example, a quota of 5
                // with 2 extremes already in the stratum takes 3 more.
                var alreadyInLevel = 0;
                for (final var row : candidates) {
                    if (taken[row]) {
                        alreadyInLevel++;
                    }
                }
                final var need = Math.max(0, quotas[stratum] - alreadyInLevel);
                // Capping need at size - count keeps the level from overflowing its array.
                count = takeSpreadRows(
                        generation, level, stratum, candidates,
                        Math.min(size - count, need),
                        rows, taken, count);
            }

            // Quota rounding and already-taken extremes may leave the level
            // short; fill deterministically, one row per stratum per round.
            var round = 0;
            while (count < size) {
                final var before = count;
                for (var stratum = 0; stratum < strata.length && count < size; stratum++) {
                    // Passing level + round + 1 changes the hash key each round, so every round
                    // starts each stratum at a new position.
                    count = takeSpreadRows(
                            generation, level + round + 1, stratum, strata[stratum], 1,
                            rows, taken, count);
                }
                // A full round that adds nothing means every stratum is exhausted.
                if (count == before) {
                    throw new IllegalStateException("Progressive row selection exhausted the dataset");
                }
                round++;
            }
            if (count != size) {
                throw new IllegalStateException("Progressive row quota did not fill the requested sample");
            }
            // Sorting gives the ascending order that levelRowIndices documents.
            Arrays.sort(rows);
            result[level] = rows;
        }
        return result;
    }

    /**
     * Walks the candidates from a hashed start, using a step coprime to their count, so each
     * candidate is visited exactly once in a scattered order. It takes the first need untaken rows
     * and returns the new count. For example, 10 candidates with start 3 and step 3 visit
     * 3,6,9,2,5,8,1,4,7,0.
     */
    private int takeSpreadRows(final long generation,
                               final int level,
                               final int stratum,
                               final int[] candidates,
                               final int need,
                               final int[] rows,
                               final boolean[] taken,
                               int count) {
        if (need == 0 || candidates.length == 0) {
            return count;
        }
        // Each input is mixed separately before the XOR, so the seed, generation, level and
        // stratum all change the key.
        final long key = mix64(settings.seed()
                ^ mix64(generation + 7146057691288625177L)
                ^ mix64(level + 0x9e3779b97f4a7c15L)
                ^ mix64(stratum));
        final var start = Math.floorMod(key, candidates.length);
        final var step = coprimeStep((int) (key >>> 32), candidates.length);
        var selected = 0;
        for (var index = 0; index < candidates.length && selected < need; index++) {
            final var row = candidates[Math.floorMod(
                    start + (long) index * step,
                    candidates.length)];
            if (!taken[row]) {
                taken[row] = true;
                rows[count++] = row;
                selected++;
            }
        }
        return count;
    }

    /**
     * Derives a step in [1, modulus-1] from the hash, then increments it (wrapping to 1) until it
     * is coprime with the modulus; step 1 always qualifies, so the loop ends. For example, modulus
     * 10 and hash 3 start at 4 and stop at 7.
     */
    private static int coprimeStep(final int hash, final int modulus) {
        if (modulus <= 1) {
            return 1;
        }
        var step = 1 + Math.floorMod(hash, modulus - 1);
        while (gcd(step, modulus) != 1) {
            if (++step == modulus) {
                step = 1;
            }
        }
        return step;
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            final var temporary = a % b;
            a = b;
            b = temporary;
        }
        return a;
    }

    /**
     * Splits a level size across strata in three passes. Each non-empty stratum first gets one
     * row, if size allows. Each then gets a share proportional to its row count, and leftover rows
     * are handed out round-robin from a seed-dependent start. For example, size 512 with 64 strata
     * of 1,000 rows each (64,000 rows) gives 64 ones, a remainder of 448, and 448*1000/64000 = 7
     * each, so 8 per stratum.
     */
    private int[] levelQuotas(final int size) {
        final var quotas = new int[strata.length];
        var populated = 0;
        for (final var bucket : strata) {
            if (bucket.length > 0) {
                populated++;
            }
        }
        var assigned = 0;
        if (size >= populated) {
            for (var k = 0; k < strata.length; k++) {
                if (strata[k].length > 0) {
                    quotas[k] = 1;
                    assigned++;
                }
            }
        }

        final var remaining = size - assigned;
        final var rowCount = dataset.rowCount();
        for (var k = 0; k < strata.length && remaining > 0; k++) {
            final var capacity = strata[k].length - quotas[k];
            // remaining is fixed before this loop, so every share uses the same base; the rows
            // lost to floor rounding are handed out below.
            final var proportional = (int) ((long) remaining * strata[k].length / rowCount);
            final var extra = Math.min(capacity, proportional);
            quotas[k] += extra;
            assigned += extra;
        }

        var start = Math.floorMod(
                mix64(settings.seed() ^ size),
                strata.length);
        // This terminates because the strata hold every row, and a partial level is smaller than
        // the row count.
        while (assigned < size) {
            if (quotas[start] < strata[start].length) {
                quotas[start]++;
                assigned++;
            }
            start = (start + 1) % strata.length;
        }
        return quotas;
    }

    /**
     * Estimates target quantiles from up to 65,536 evenly spaced probes. It then places every row
     * in one of 64 buckets by binary search. A counting pass sizes each bucket exactly and a
     * filling pass fills it, so rows within a bucket stay in ascending order.
     */
    private static int[][] bucketRowsByValue(final RegressionDataset fullDataset,
                                             final CancellationToken cancellationToken) {
        final var probeCount = Math.min(fullDataset.rowCount(), PROBE_LIMIT);
        final var probes = new double[probeCount];
        for (var k = 0; k < probeCount; k++) {
            // The 0xfff mask checks for cancellation once every 4,096 iterations.
            if ((k & 0xfff) == 0) {
                cancellationToken.throwIfCancelled();
            }
            // Probe k reads the midpoint row of its slice; for example, 10 rows and 4 probes read
            // rows 1, 3, 6 and 8.
            final var row = Math.min(
                    (int) ((2L * k + 1L) * fullDataset.rowCount() / (2L * probeCount)),
                    fullDataset.rowCount() - 1);
            probes[k] = fullDataset.targetValue(row);
        }
        cancellationToken.throwIfCancelled();
        Arrays.sort(probes);
        cancellationToken.throwIfCancelled();
        final var boundaries = new double[BUCKET_COUNT - 1];
        for (var bucket = 1; bucket < BUCKET_COUNT; bucket++) {
            final var boundaryIndex = (int) ((long) bucket * probes.length / BUCKET_COUNT);
            // Repeated target values produce equal boundaries and leave some buckets empty;
            // levelQuotas gives empty buckets no quota.
            boundaries[bucket - 1] = probes[Math.min(probes.length - 1, boundaryIndex)];
        }

        final var counts = new int[BUCKET_COUNT];
        for (var row = 0; row < fullDataset.rowCount(); row++) {
            if ((row & 0xfff) == 0) {
                cancellationToken.throwIfCancelled();
            }
            counts[findBucket(boundaries, fullDataset.targetValue(row))]++;
        }
        final var buckets = new int[BUCKET_COUNT][];
        for (var k = 0; k < buckets.length; k++) {
            buckets[k] = new int[counts[k]];
        }
        Arrays.fill(counts, 0);
        for (var row = 0; row < fullDataset.rowCount(); row++) {
            if ((row & 0xfff) == 0) {
                cancellationToken.throwIfCancelled();
            }
            final var bucket = findBucket(boundaries, fullDataset.targetValue(row));
            buckets[bucket][counts[bucket]++] = row;
        }
        return buckets;
    }

    /**
     * Scans every row once and tracks, for each column, the row holding its minimum and the row
     * holding its maximum. The inputs come first and the target is the last column. Strict
     * comparisons keep the earliest row when values tie.
     */
    private static int[] extremeRowIndices(final RegressionDataset fullDataset,
                                           final CancellationToken cancellationToken) {
        final var columns = fullDataset.variableCount() + 1;
        final var minimum = new int[columns];
        final var maximum = new int[columns];
        final var minimumValues = new double[columns];
        final var maximumValues = new double[columns];
        Arrays.fill(minimumValues, Double.POSITIVE_INFINITY);
        Arrays.fill(maximumValues, Double.NEGATIVE_INFINITY);
        for (var row = 0; row < fullDataset.rowCount(); row++) {
            if ((row & 0xfff) == 0) {
                cancellationToken.throwIfCancelled();
            }
            for (var column = 0; column < columns; column++) {
                final var value = column == fullDataset.variableCount()
                        ? fullDataset.targetValue(row)
                        : fullDataset.inputValue(column, row);
                if (value < minimumValues[column]) {
                    minimumValues[column] = value;
                    minimum[column] = row;
                }
                if (value > maximumValues[column]) {
                    maximumValues[column] = value;
                    maximum[column] = row;
                }
            }
        }
        // Holds up to two rows per column; appendUnique drops duplicates before the result is
        // sorted and trimmed.
        final var result = new int[columns * 2];
        var count = 0;
        for (var column = 0; column < columns; column++) {
            count = appendUnique(result, count, minimum[column]);
            count = appendUnique(result, count, maximum[column]);
        }
        Arrays.sort(result, 0, count);
        return Arrays.copyOf(result, count);
    }

    /**
     * The linear duplicate check scans at most two entries per column.
     */
    private static int appendUnique(final int[] rows, int count, final int row) {
        for (var index = 0; index < count; index++) {
            if (rows[index] == row) {
                return count;
            }
        }
        rows[count] = row;
        return count + 1;
    }

    /**
     * Returns the first index whose boundary is at least the value, or boundaries.length when the
     * value exceeds them all. For example, boundaries [1, 5] give bucket 1 for the value 5 and
     * bucket 2 for 6.
     */
    private static int findBucket(final double[] boundaries, final double value) {
        var low = 0;
        var high = boundaries.length;
        while (low < high) {
            final var middle = (low + high) >>> 1;
            if (value <= boundaries[middle]) {
                high = middle;
            } else {
                low = middle + 1;
            }
        }
        return low;
    }

    private static int[] identityRows(final int size) {
        var result = new int[size];
        Arrays.setAll(result, k -> k);
        return result;
    }

    private static void requireNonNegativeGeneration(final long generation) {
        if (generation < 0L) {
            throw new IllegalArgumentException("generation must not be negative");
        }
    }

    /**
     * Scrambles all 64 bits, so nearby inputs such as consecutive generations give unrelated keys.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
}
