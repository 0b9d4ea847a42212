package com.cytenor.engine.cytenor.data;

import com.cytenor.domain.dataset.ColumnData;
import com.cytenor.domain.dataset.DatasetSnapshot;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongToDoubleFunction;

/**
 * Immutable input values at every absolute source row, keyed by the stripped variable name, for
 * reading earlier rows. One instance serves every dataset drawn from the same rows, so subsets and
 * samples still reach the true previous row.
 */
public final class ColumnarHistory {
    private final Map<String, LongToDoubleFunction> columns;
    private final long rowCount;
    private final int length;

    private ColumnarHistory(
            final Map<String, LongToDoubleFunction> columns, final long rowCount, final int length) {
        if (length < 0) {
            throw new IllegalArgumentException("History length must not be negative");
        }
        this.columns = Map.copyOf(columns);
        this.rowCount = rowCount;
        this.length = length;
    }

    /**
     * Reads the input columns of a snapshot; rows are snapshot rows and non-finite cells are
     * kept, since the splitter's row filter already rejects rows whose history is not finite.
     */
    public static ColumnarHistory create(
            final DatasetSnapshot snapshot, final List<UUID> inputIds, final int historySize) {
        Objects.requireNonNull(snapshot, "snapshot");
        final var columns = new LinkedHashMap<String, LongToDoubleFunction>();
        for (final UUID id : Objects.requireNonNull(inputIds, "inputIds")) {
            final ColumnData column = snapshot.columnData(id);
            columns.put(snapshot.columnMetadata(id).symbolName().strip(), column::valueAt);
        }
        return new ColumnarHistory(columns, snapshot.rowCount(), historySize);
    }

    /** Copies column-major inputs, inputsByTime[variable][time]; source row i is time i. */
    static ColumnarHistory create(
            final String[] variableNames, final double[][] inputsByTime, final int maximumLag) {
        Objects.requireNonNull(variableNames, "variableNames");
        Objects.requireNonNull(inputsByTime, "inputsByTime");
        if (variableNames.length != inputsByTime.length || variableNames.length == 0) {
            throw new IllegalArgumentException("History needs one column per variable name");
        }
        final var columns = new LinkedHashMap<String, LongToDoubleFunction>();
        final int rows = inputsByTime[0].length;
        for (int index = 0; index < variableNames.length; index++) {
            final double[] values = inputsByTime[index].clone();
            if (values.length != rows) {
                throw new IllegalArgumentException("History columns must have the same length");
            }
            columns.put(variableNames[index].strip(), row -> values[(int) row]);
        }
        return new ColumnarHistory(columns, rows, maximumLag);
    }

    /** The number of earlier rows that lags and windows may reach. */
    public int length() {
        return length;
    }

    /** True when the variable has a history column. */
    public boolean has(final String variableName) {
        return variableName != null && columns.containsKey(variableName.strip());
    }

    /** The value at an absolute source row; an unknown name or a row out of range reads NaN. */
    public double valueAt(final String variableName, final long sourceRow) {
        final var column = variableName == null ? null : columns.get(variableName.strip());
        if (column == null || sourceRow < 0 || sourceRow >= rowCount) {
            return Double.NaN;
        }
        return column.applyAsDouble(sourceRow);
    }

    /**
     * History is scaled with the same input scales, so delayed values match current ones.
     *
     * @throws IllegalArgumentException if a column has no scale
     */
    ColumnarHistory normalize(final Map<String, NormalizationModel.Scale> scales) {
        Objects.requireNonNull(scales, "scales");
        final var scaled = new LinkedHashMap<String, LongToDoubleFunction>();
        columns.forEach((name, column) -> {
            final var scale = scales.get(name);
            if (scale == null) {
                throw new IllegalArgumentException("No normalization scale for " + name);
            }
            scaled.put(name, row -> scale.normalize(column.applyAsDouble(row)));
        });
        return new ColumnarHistory(scaled, rowCount, length);
    }
}
