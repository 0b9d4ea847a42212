package com.cytenor.expression;

import java.util.Objects;

/**
 * An input variable of the current row.
 *
 * @param name the variable name
 */
public record VariableExpression(String name) implements Expression {

    /** Creates a variable reference. */
    public VariableExpression {
        Objects.requireNonNull(name, "name");
    }
}
