package com.cytenor.domain.dataset;

import java.util.Objects;
import java.util.UUID;

/**
 * Describes one column of a dataset.
 *
 * @param id the column id
 * @param symbolName the variable name formulas use for this column; not blank
 */
public record ColumnMetadata(UUID id, String symbolName) {

    /** Checks that the id is present and the symbol name is not blank. */
    public ColumnMetadata {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(symbolName, "symbolName");
        if (symbolName.isBlank()) {
            throw new IllegalArgumentException("symbolName must not be blank");
        }
    }
}
