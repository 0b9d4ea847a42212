package com.cytenor.engine.api.option;

import java.util.Optional;

/**
 * Validates already type-checked values for one concrete {@link OptionDescriptor}.
 *
 * <p>Returning {@link Optional#empty()} means the value passes this rule; otherwise the returned message is reported
 * as an error for the option.
 */
@FunctionalInterface
public interface OptionValidator<T> {

    /** Validates a concrete runtime-type-checked value against the complete option context. */
    Optional<String> check(T value, OptionValues values);
}
