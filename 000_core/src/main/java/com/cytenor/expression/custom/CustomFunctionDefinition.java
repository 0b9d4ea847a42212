package com.cytenor.expression.custom;

import java.util.Objects;

/**
 * A user-defined function of a search configuration.
 *
 * @param name the function name, unique within a configuration
 */
public record CustomFunctionDefinition(String name) {

    /** Creates a definition; the name must not be blank. */
    public CustomFunctionDefinition {
        Objects.requireNonNull(name, "name");
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
    }
}
