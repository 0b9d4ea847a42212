/*
 * Holds a column-major matrix of finite doubles: one array per input variable, a target array and,
 * for each row, the index of the source row it came from. Factories either pull selected rows from
 * a DatasetSnapshot, validating them and optionally reservoir-sampling them, or wrap caller
 * arrays. Every path ends in the private constructor, which trims and indexes names and runs
 * validate. The source-row mapping is carried through selectRows and withData, so historyValue can
 * look up lagged values in the optional ColumnarHistory by original row. Getters that return
 * arrays hand out copies.
 */
package com.cytenor.engine.cytenor.data;

import com.cytenor.domain.dataset.ColumnData;
import com.cytenor.domain.dataset.ColumnMetadata;
import com.cytenor.domain.dataset.DatasetSnapshot;
import com.cytenor.engine.api.search.CancellationToken;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SplittableRandom;
import java.util.UUID;

/** Immutable double design matrix consumed by evaluators. */
public final class RegressionDataset {
    /**
     * Trimmed, unique names; position i names the column inputs[i].
     */
    private final String[] variableNames;
    /**
     * Name-to-column lookup built in the constructor and unmodifiable.
     */
    private final Map<String, Integer> variableIndices;
    /**
     * inputs[variable][row]; validate requires every column to be as long as target.
     */
    private final double[][] inputs;
    private final double[] target;
    /**
     * sourceRows[i] is the snapshot row, or the time step 0..n-1 for the of factories, behind
     * dataset row i; history lookups subtract lags from it.
     */
    private final long[] sourceRows;
    private final Map<String, Double> namedConstants;
    /**
     * True once rows were dropped, either by sampling in create or by a smaller selectRows subset;
     * withData passes it on unchanged.
     */
    private final boolean subsampled;
    /**
     * Null when no history was supplied, in which case historyValue always returns NaN.
     */
    private final ColumnarHistory history;

    private RegressionDataset(
            final String[] variableNames,
            final double[][] inputs,
            final double[] target,
            final long[] sourceRows,
            final Map<String, Double> namedConstants,
            final boolean subsampled,
            final ColumnarHistory history,
            final boolean transferArrayOwnership) {
        // With transferArrayOwnership the arrays are adopted without copying, so the caller must
        // not touch them afterwards; otherwise they are cloned, inputs column by column.
        this.variableNames =
                transferArrayOwnership ? variableNames : variableNames.clone();
        this.inputs =
                transferArrayOwnership ? inputs : copyColumns(inputs);
        this.target =
                transferArrayOwnership ? target : target.clone();
        this.sourceRows =
                transferArrayOwnership ? sourceRows : sourceRows.clone();
        this.namedConstants = copyConstants(namedConstants);
        this.subsampled = subsampled;
        this.history = history;
        // Names are trimmed and written back, into the adopted array itself when ownership was
        // transferred. Names equal after trimming, such as "x" and " x ", are rejected.
        final var indices = new LinkedHashMap<String, Integer>();
        for (var index = 0; index < this.variableNames.length; index++) {
            final var name =
                    requireName(
                            this.variableNames[index], "variable name");
            if (indices.putIfAbsent(name, index) != null) {
                throw new IllegalArgumentException("Variable names must be unique: " + name);
            }
            this.variableNames[index] = name;
        }
        variableIndices = Map.copyOf(indices);
        // Runs once the stored arrays are in place, so it checks what this instance actually
        // holds.
        validate();
    }

    public static RegressionDataset create(
            final DatasetSnapshot snapshot,
            final List<UUID> inputColumnIds,
            final UUID targetColumnId,
            final long[] rows,
            final Map<String, Double> namedConstants,
            final CancellationToken cancellationToken) {
        // With a cap of Integer.MAX_VALUE no array can exceed it, so sampling never happens and
        // the seed is unused.
        return create(
                snapshot, inputColumnIds, targetColumnId, rows,
                Integer.MAX_VALUE, 0L, namedConstants,
                cancellationToken);
    }

    public static RegressionDataset create(
            final DatasetSnapshot snapshot,
            final List<UUID> inputColumnIds,
            final UUID targetColumnId,
            final long[] rows,
            final int maximumRows,
            final long samplingSeed,
            final Map<String, Double> namedConstants,
            final CancellationToken cancellationToken) {
        Objects.requireNonNull(snapshot, "snapshot");
        final var inputIds = List.copyOf(Objects.requireNonNull(inputColumnIds, "inputColumnIds"));
        Objects.requireNonNull(targetColumnId, "targetColumnId");
        Objects.requireNonNull(rows, "rows");
        Objects.requireNonNull(namedConstants, "namedConstants");
        Objects.requireNonNull(cancellationToken, "cancellationToken");
        // All argument checks run before any column is read: at least one input, no duplicate
        // inputs, the target not also an input, at least one row and a positive cap.
        if (inputIds.isEmpty()) throw new IllegalArgumentException("At least one input column is required");
        if (new HashSet<>(inputIds).size() != inputIds.size()) {
            throw new IllegalArgumentException("Input column IDs must be unique");
        }
        if (inputIds.contains(targetColumnId)) {
            throw new IllegalArgumentException(
                    "Target column cannot also be an input");
        }
        if (rows.length == 0) throw new IllegalArgumentException("At least one row is required");
        if (maximumRows < 1) throw new IllegalArgumentException("maximumRows must be positive");
        final var inputColumns = inputIds.stream()
                .map(snapshot::columnData)
                .toArray(ColumnData[]::new);
        final var targetColumn = snapshot.columnData(targetColumnId);

        // Cloned so the sort below never reorders the caller's array.
        final var selectedRows = rows.clone();
        var sorted = true;
        // Stops at the first pair that is not strictly increasing; duplicates also count as
        // unsorted and are caught after sorting. Because the loop starts at 1, (index & 1023) == 1
        // polls at 1, 1025, 2049, ...
        for (var index = 1; index < selectedRows.length; index++) {
            if ((index & 1023) == 1) {
                cancellationToken.throwIfCancelled();
            }
            if (selectedRows[index] <= selectedRows[index - 1]) {
                sorted = false;
                break;
            }
        }
        if (!sorted) {
            cancellationToken.throwIfCancelled();
            Arrays.sort(selectedRows);
            cancellationToken.throwIfCancelled();
        }
        // Every selected row is checked, including rows that sampling drops later, so whether
        // creation succeeds does not depend on the seed. Each row must lie in [0,
        // snapshot.rowCount()) and have a finite target and finite inputs.
        for (var index = 0; index < selectedRows.length; index++) {
            if ((index & 1023) == 0) {
                cancellationToken.throwIfCancelled();
            }
            final var row = selectedRows[index];
            if (row < 0 || row >= snapshot.rowCount()) {
                throw new IllegalArgumentException("Row index outside the dataset: " + row);
            }
            // After sorting, equal rows sit next to each other, so comparing neighbours finds
            // every duplicate.
            if (index > 0 && row == selectedRows[index - 1]) {
                throw new IllegalArgumentException("Selected rows must be unique: " + row);
            }
            if (!Double.isFinite(targetColumn.valueAt(row))) {
                throw new IllegalArgumentException("Target must be finite at selected row " + row);
            }
            for (final var column : inputColumns) {
                if (!Double.isFinite(column.valueAt(row))) {
                    throw new IllegalArgumentException(
                            "Every input must be finite at selected row " + row);
                }
            }
        }

        // Sampling runs only when more rows are selected than maximumRows; either way analysisRows
        // is sorted.
        final var didSubsample = selectedRows.length > maximumRows;
        final var analysisRows =
                didSubsample
                        ? sampleRows(selectedRows, maximumRows, samplingSeed)
                        : selectedRows;
        // Names come from each column's metadata symbol, in inputColumnIds order, and so line up
        // with inputColumns.
        final var variableNames =
                inputIds.stream()
                        .map(snapshot::columnMetadata)
                        .map(ColumnMetadata::symbolName)
                        .toArray(String[]::new);
        final var inputs =
                new double[inputColumns.length][analysisRows.length];
        final var target = new double[analysisRows.length];
        // Dataset row i is filled from snapshot row analysisRows[i], and that array is kept as
        // sourceRows.
        for (var row = 0; row < analysisRows.length; row++) {
            if ((row & 1023) == 0) {
                cancellationToken.throwIfCancelled();
            }
            final var sourceRow = analysisRows[row];
            for (var variable = 0; variable < inputColumns.length; variable++) {
                inputs[variable][row] = inputColumns[variable].valueAt(sourceRow);
            }
            target[row] = targetColumn.valueAt(sourceRow);
        }
        // The freshly built arrays are handed over without copying.
        return new RegressionDataset(
                variableNames, inputs, target, analysisRows,
                namedConstants, didSubsample, null, true);
    }

    /** Creates a regression matrix and optionally captures aligned previous-row history. */
    public static RegressionDataset createWithHistory(
            final DatasetSnapshot snapshot,
            final List<UUID> inputColumnIds,
            final UUID targetColumnId,
            final long[] rows,
            final Map<String, Double> namedConstants,
            final ColumnarHistory history,
            final CancellationToken cancellationToken) {
        // No row cap applies here, so no sampling happens. The base arrays are then rewrapped with
        // the history, and validate rejects a history that lacks any input name.
        final var base = create(
                snapshot, inputColumnIds, targetColumnId, rows,
                Integer.MAX_VALUE, 0L, namedConstants,
                cancellationToken);
        return history == null
                ? base
                : new RegressionDataset(
                        base.variableNames, base.inputs, base.target,
                        base.sourceRows, base.namedConstants,
                        base.subsampled, history, true);
    }

    /** Creates a dataset from caller-owned arrays; all cells must be finite. */
    public static RegressionDataset of(
            final String[] variableNames,
            final double[][] inputs,
            final double[] target,
            final Map<String, Double> namedConstants) {
        // target is checked first because its length sizes sourceRows, which numbers rows 0..n-1.
        Objects.requireNonNull(target, "target");
        final var sourceRows = new long[target.length];
        Arrays.setAll(sourceRows, index -> index);
        // Ownership is not transferred, so the caller's arrays are copied and later edits to them
        // do not reach this dataset.
        return new RegressionDataset(
                Objects.requireNonNull(variableNames, "variableNames"),
                Objects.requireNonNull(inputs, "inputs"), target,
                sourceRows,
                Objects.requireNonNull(namedConstants, "namedConstants"),
                false, null, false);
    }

    /** Convenience factory for callers with no named constants. */
    public static RegressionDataset of(
            final String[] variableNames,
            final double[][] inputs,
            final double[] target) {
        return of(variableNames, inputs, target, Map.of());
    }

    /** Creates a dataset with synthetic indexed history, one row per time step. */
    public static RegressionDataset ofWithHistory(
            final String[] variableNames,
            final double[][] inputsByTime,
            final double[] target,
            final Map<String, Double> namedConstants,
            final int maximumLag) {
        Objects.requireNonNull(target, "target");
        final var sourceRows = new long[target.length];
        Arrays.setAll(sourceRows, index -> index);
        // The history is built from the same time-indexed columns, and since sourceRows is 0..n-1,
        // historyValue asks it for step i - lag at row i.
        final var history = ColumnarHistory.create(
                variableNames, inputsByTime, maximumLag);
        return new RegressionDataset(
                variableNames, inputsByTime, target, sourceRows,
                namedConstants, false, history, false);
    }

    public int rowCount() {
        return target.length;
    }

    public int variableCount() {
        return variableNames.length;
    }

    public String variableName(final int index) {
        return variableNames[index];
    }

    public List<String> getVariableNames() {
        // Returns an unmodifiable list rather than the internal array.
        return List.of(variableNames);
    }

    public int indexOf(final String variableName) {
        final var index = variableIndices.get(Objects.requireNonNull(variableName, "variableName"));
        // Unlike hasVariable, an unknown name throws here instead of reporting false.
        if (index == null) throw new IllegalArgumentException("Unknown variable: " + variableName);
        return index;
    }

    public boolean hasVariable(final String variableName) {
        // A null name throws NullPointerException, because maps from Map.copyOf reject null
        // queries.
        return variableIndices.containsKey(variableName);
    }

    public double inputValue(final int variableIndex, final int rowIndex) {
        return inputs[variableIndex][rowIndex];
    }

    public double targetValue(final int rowIndex) {
        return target[rowIndex];
    }

    public double[] getTarget() {
        return target.clone();
    }

    public long sourceRow(final int rowIndex) {
        return sourceRows[rowIndex];
    }

    public long[] getSourceRows() {
        return sourceRows.clone();
    }

    /** Returns value-bound constants after copying; the map never contains NaN or infinity. */
    public Map<String, Double> getNamedConstants() {
        // Already unmodifiable and checked by copyConstants, so it is returned without another
        // copy.
        return namedConstants;
    }

    /**
     * Resolves a named constant for this fit, falling back to shared
     * built-ins.
     */
    public double constantValue(final String name) {
        Objects.requireNonNull(name, "name");
        // Caller-supplied constants win over the built-ins, so a dataset can redefine "e". Unknown
        // names give NaN rather than an exception. gamma and phi hold the Euler–Mascheroni
        // constant and the golden ratio.
        final var override = namedConstants.get(name);
        if (override != null) {
            return override;
        }
        return switch (name) {
            case "pi", "π" -> Math.PI;
            case "e" -> Math.E;
            case "sqrt2" -> Math.sqrt(2.0);
            case "ln2" -> Math.log(2.0);
            case "gamma" -> 0.5772156649015329;
            case "phi" -> 1.618033988749895;
            default -> Double.NaN;
        };
    }

    public int historyLength() {
        return history == null ? 0 : history.length();
    }

    /** True when delayed cells of {@code variableName} are available to evaluators. */
    public boolean hasHistoryOf(final String variableName) {
        return history != null && history.has(variableName);
    }

    /**
     * Value of a history cell: {@code lag == 0} is the row's own value for a
     * known variable, and out-of-range lags report {@code NaN}.
     */
    public double historyValue(
            final String variableName, final int rowIndex, final int lag) {
        // Only lags in [0, historyLength()] are served; any other lag, or a missing history, gives
        // NaN rather than an exception.
        if (history == null || lag < 0 || lag > history.length()) {
            return Double.NaN;
        }
        // Lag 0 for a matrix variable reads the current matrix rather than the history copy; a
        // lag-0 name outside the matrix falls through to the history. Other lags go to the history
        // by original row, so a row with sourceRow 57 and lag 2 reads step 55, which stays correct
        // after selectRows or sampling.
        if (lag == 0 && hasVariable(variableName)) {
            return inputValue(indexOf(variableName), rowIndex);
        }
        return history.valueAt(
                variableName, sourceRows[rowIndex] - lag);
    }

    public boolean isSubsampled() {
        return subsampled;
    }

    /** Creates an independent subset while preserving the source-row mapping. */
    public RegressionDataset selectRows(final int[] rowIndexes) {
        Objects.requireNonNull(rowIndexes, "rowIndexes");
        if (rowIndexes.length == 0) throw new IllegalArgumentException("At least one row must be selected");
        // Requesting every row in order returns this instance itself instead of a copy.
        if (rowIndexes.length == rowCount()) {
            var identical = true;
            for (var index = 0; index < rowIndexes.length; index++) {
                if (rowIndexes[index] != index) {
                    identical = false;
                    break;
                }
            }
            if (identical) return this;
        }
        final var selectedInputs = new double[inputs.length][rowIndexes.length];
        final var selectedTarget = new double[rowIndexes.length];
        final var selectedSourceRows = new long[rowIndexes.length];
        // previous starts at -1 so index 0 passes; each later index must exceed the one before,
        // which also rejects duplicates.
        var previous = -1;
        for (var selected = 0; selected < rowIndexes.length; selected++) {
            final var row = rowIndexes[selected];
            if (row <= previous || row < 0 || row >= rowCount()) {
                throw new IllegalArgumentException(
                        "Selected row indexes must be strictly increasing and in range");
            }
            previous = row;
            for (var variable = 0; variable < inputs.length; variable++) {
                selectedInputs[variable][selected] = inputs[variable][row];
            }
            selectedTarget[selected] = target[row];
            selectedSourceRows[selected] = sourceRows[row];
        }
        // Any strict subset sets subsampled. The history is passed by reference and is still
        // indexed by the carried-over source rows.
        return new RegressionDataset(
                variableNames.clone(), selectedInputs, selectedTarget,
                selectedSourceRows, namedConstants,
                subsampled || rowIndexes.length < rowCount(), history, true);
    }

    /**
     * Adopts inputs and target without copying, so callers must pass fresh arrays. Names and
     * source rows are cloned and the current history is kept, and the constructor revalidates
     * sizes and finiteness.
     */
    RegressionDataset withData(final double[][] inputs, final double[] target) {
        return new RegressionDataset(
                variableNames.clone(), inputs, target, sourceRows.clone(),
                namedConstants, subsampled, history, true);
    }

    /**
     * Same as above but replaces the history, as NormalizationModel.normalize does with rescaled
     * history cells; passing null drops it.
     */
    RegressionDataset withData(
            final double[][] inputs,
            final double[] target,
            final ColumnarHistory history) {
        return new RegressionDataset(
                variableNames.clone(), inputs, target, sourceRows.clone(),
                namedConstants, subsampled, history, true);
    }

    ColumnarHistory normalizeHistory(
            final Map<String, NormalizationModel.Scale> scales) {
        // A dataset without history yields null, which withData accepts.
        return history == null ? null : history.normalize(scales);
    }

    /**
     * Checks in order: at least one name, one column per name, at least one row, a matching
     * source-row count, a history covering every name, then finiteness of every target and input
     * cell. Null columns are caught here when arrays were adopted without copyColumns.
     */
    private void validate() {
        if (variableNames.length == 0) throw new IllegalArgumentException("At least one variable is required");
        if (inputs.length != variableNames.length) {
            throw new IllegalArgumentException("Input column count must match variable name count");
        }
        if (target.length == 0) throw new IllegalArgumentException("At least one row is required");
        if (sourceRows.length != target.length) {
            throw new IllegalArgumentException("Source row count must match target length");
        }
        if (history != null) {
            for (final var name : variableNames) {
                if (!history.has(name)) {
                    throw new IllegalArgumentException(
                            "History timeline does not contain " + name);
                }
            }
        }
        for (var row = 0; row < target.length; row++) {
            if (!Double.isFinite(target[row])) {
                throw new IllegalArgumentException("Target values must be finite");
            }
        }
        for (final var column : inputs) {
            Objects.requireNonNull(column, "input column");
            if (column.length != target.length) {
                throw new IllegalArgumentException("Every input column must match target length");
            }
            for (final var value : column) {
                if (!Double.isFinite(value)) {
                    throw new IllegalArgumentException("Input values must be finite");
                }
            }
        }
    }

    /** Draws without replacement in one pass, then sorts the chosen row IDs. */
    private static long[] sampleRows(
            final long[] rows, final int maximumRows, final long samplingSeed) {
        // Reservoir sampling: the first maximumRows rows fill the reservoir, and row i replaces a
        // random slot with probability maximumRows / (i + 1), so every row is equally likely to be
        // kept and a given seed always picks the same rows. Example with maximumRows 2 and rows
        // 10, 20, 30: the draw for 30 is nextInt(3); 0 yields 30, 20, sorted to 20, 30, while 2
        // keeps 10, 20.
        final var selected =
                Arrays.copyOf(rows, maximumRows);
        final var random =
                new SplittableRandom(samplingSeed);
        for (var sourceIndex = maximumRows; sourceIndex < rows.length; sourceIndex++) {
            final var replacement = random.nextInt(sourceIndex + 1);
            if (replacement < maximumRows) {
                selected[replacement] = rows[sourceIndex];
            }
        }
        // Returns the sample in increasing source-row order, like the unsampled path.
        Arrays.sort(selected);
        return selected;
    }

    private static double[][] copyColumns(final double[][] source) {
        // Clones the outer array and then each column, so the copy shares no column array with the
        // source.
        final var copy = source.clone();
        for (var variable = 0; variable < copy.length; variable++) {
            copy[variable] =
                    Objects.requireNonNull(copy[variable], "input column")
                            .clone();
        }
        return copy;
    }

    private static Map<String, Double> copyConstants(
            final Map<String, Double> namedConstants) {
        Objects.requireNonNull(namedConstants, "namedConstants");
        // Names are trimmed before the uniqueness check, so " pi" and "pi" collide; null or
        // non-finite values are rejected, and the result is unmodifiable.
        final var copied = new LinkedHashMap<String, Double>();
        namedConstants.forEach((name, value) -> {
            final var trimmed = requireName(name, "constant name");
            if (value == null || !Double.isFinite(value)) {
                throw new IllegalArgumentException("Named constants must be finite: " + trimmed);
            }
            if (copied.putIfAbsent(trimmed, value) != null) {
                throw new IllegalArgumentException(
                        "Named constant names must be unique after trimming: " + trimmed);
            }
        });
        return Map.copyOf(copied);
    }

    private static String requireName(final String name, final String label) {
        Objects.requireNonNull(name, label);
        // strip removes Unicode whitespace at both ends, and a name made only of whitespace is
        // rejected.
        final var trimmed = name.strip();
        if (trimmed.isEmpty()) throw new IllegalArgumentException(label + " cannot be blank");
        return trimmed;
    }
}
