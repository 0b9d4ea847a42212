package com.cytenor.domain.dataset;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * An immutable table of numeric columns keyed by column id. A NaN cell counts as missing and an
 * infinite cell as invalid; both read back as NaN.
 */
public final class DatasetSnapshot {
    private final List<ColumnMetadata> columns;
    private final Map<UUID, Integer> indices;
    private final ColumnData[] data;
    private final long rowCount;
    private final long missingValueCount;
    private final long invalidValueCount;
    private final DatasetFingerprint fingerprint;

    /**
     * Builds a snapshot from column metadata and one value array per column; the arrays are copied.
     *
     * @param columns the column metadata, in order; at least one, with distinct ids
     * @param values one array per column, in the same order, all of the same length
     */
    public DatasetSnapshot(List<ColumnMetadata> columns, List<double[]> values) {
        this.columns = List.copyOf(Objects.requireNonNull(columns, "columns"));
        List<double[]> arrays = List.copyOf(Objects.requireNonNull(values, "values"));
        if (this.columns.isEmpty()) {
            throw new IllegalArgumentException("At least one column is required");
        }
        if (arrays.size() != this.columns.size()) {
            throw new IllegalArgumentException("Expected one value array per column");
        }
        int rows = arrays.get(0).length;
        Map<UUID, Integer> positions = new HashMap<>();
        MessageDigest digest = newSha256();
        digest.update(ByteBuffer.allocate(8).putInt(this.columns.size()).putInt(rows).array());
        data = new ColumnData[arrays.size()];
        long missing = 0;
        long invalid = 0;
        for (int index = 0; index < data.length; index++) {
            ColumnMetadata column = this.columns.get(index);
            if (positions.putIfAbsent(column.id(), index) != null) {
                throw new IllegalArgumentException("Duplicate column id: " + column.id());
            }
            double[] source = arrays.get(index);
            if (source.length != rows) {
                throw new IllegalArgumentException("All columns must have the same length");
            }
            byte[] name = column.symbolName().getBytes(StandardCharsets.UTF_8);
            digest.update(ByteBuffer.allocate(20)
                    .putLong(column.id().getMostSignificantBits())
                    .putLong(column.id().getLeastSignificantBits())
                    .putInt(name.length)
                    .array());
            digest.update(name);
            double[] copy = new double[rows];
            ByteBuffer buffer = ByteBuffer.allocate(8 * 1024);
            for (int row = 0; row < rows; row++) {
                double value = source[row];
                if (Double.isNaN(value)) {
                    missing++;
                } else if (Double.isInfinite(value)) {
                    invalid++;
                }
                copy[row] = Double.isFinite(value) ? value : Double.NaN;
                // doubleToLongBits folds every NaN into one pattern, so NaN payloads do not matter.
                buffer.putLong(Double.doubleToLongBits(value));
                if (!buffer.hasRemaining()) {
                    digest.update(buffer.flip());
                    buffer.clear();
                }
            }
            digest.update(buffer.flip());
            data[index] = new ColumnData(copy);
        }
        indices = Map.copyOf(positions);
        rowCount = rows;
        missingValueCount = missing;
        invalidValueCount = invalid;
        fingerprint = new DatasetFingerprint(HexFormat.of().formatHex(digest.digest()));
    }

    /** Returns the number of rows. */
    public long rowCount() {
        return rowCount;
    }

    /** Returns the column metadata, in order; unmodifiable. */
    public List<ColumnMetadata> columns() {
        return columns;
    }

    /**
     * Returns the position of a column.
     *
     * @throws IllegalArgumentException if no column has this id
     */
    public int columnIndex(UUID columnId) {
        Integer index = indices.get(Objects.requireNonNull(columnId, "columnId"));
        if (index == null) {
            throw new IllegalArgumentException("Unknown column id: " + columnId);
        }
        return index;
    }

    /**
     * Returns the values of a column.
     *
     * @throws IllegalArgumentException if no column has this id
     */
    public ColumnData columnData(UUID columnId) {
        return data[columnIndex(columnId)];
    }

    /**
     * Returns the metadata of a column.
     *
     * @throws IllegalArgumentException if no column has this id
     */
    public ColumnMetadata columnMetadata(UUID columnId) {
        return columns.get(columnIndex(columnId));
    }

    /** Returns the number of missing (NaN) cells. */
    public long missingValueCount() {
        return missingValueCount;
    }

    /** Returns the number of invalid (infinite) cells. */
    public long invalidValueCount() {
        return invalidValueCount;
    }

    /** Returns the content fingerprint; equal content gives an equal hash. */
    public DatasetFingerprint fingerprint() {
        return fingerprint;
    }

    private static MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
