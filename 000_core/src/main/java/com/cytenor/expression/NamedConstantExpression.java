package com.cytenor.expression;

import java.util.Objects;

/**
 * A constant referenced by name, such as {@code pi}, resolved by the evaluator.
 *
 * @param name the constant name
 */
public record NamedConstantExpression(String name) implements Expression {

    /** Creates a named constant reference. */
    public NamedConstantExpression {
        Objects.requireNonNull(name, "name");
    }
}
