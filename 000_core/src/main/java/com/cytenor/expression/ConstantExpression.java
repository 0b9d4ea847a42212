package com.cytenor.expression;

/**
 * A numeric literal. NaN and -0.0 are kept as given; equality follows {@link Double#compare}.
 *
 * @param value the literal value
 */
public record ConstantExpression(double value) implements Expression {
}
