package com.cytenor.engine.api;

import com.cytenor.domain.dataset.ColumnData;
import java.util.Objects;
import java.util.Optional;

/**
 * What a metric requires of the target column.
 */
public enum TargetRequirement {
    /** Any numeric column; every snapshot column is numeric. */
    ANY_NUMERIC;

    /**
     * Checks a target column.
     *
     * @return empty when the target is acceptable, otherwise the problem
     */
    public Optional<String> validate(ColumnData target) {
        Objects.requireNonNull(target, "target");
        return Optional.empty();
    }
}
