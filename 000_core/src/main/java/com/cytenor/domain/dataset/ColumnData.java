package com.cytenor.domain.dataset;

import java.util.Objects;

/** The values of one dataset column; missing and invalid cells read as NaN. Immutable. */
public final class ColumnData {
    private final double[] values;

    /** Takes ownership of the array; the snapshot has already replaced non-finite cells by NaN. */
    ColumnData(double[] values) {
        this.values = values;
    }

    /**
     * Returns the value at a snapshot row.
     *
     * @param row the 0-based row
     * @return the value, or NaN for a missing or invalid cell
     * @throws IndexOutOfBoundsException if the row is outside the column
     */
    public double valueAt(long row) {
        return values[(int) Objects.checkIndex(row, values.length)];
    }
}
