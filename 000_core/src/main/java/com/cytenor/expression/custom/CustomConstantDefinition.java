package com.cytenor.expression.custom;

import java.util.Objects;

/**
 * A user-defined constant of a search configuration.
 *
 * @param name the constant name, unique within a configuration
 */
public record CustomConstantDefinition(String name) {

    /** Creates a definition; the name must not be blank. */
    public CustomConstantDefinition {
        Objects.requireNonNull(name, "name");
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
    }
}
