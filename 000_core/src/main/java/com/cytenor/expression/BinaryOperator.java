package com.cytenor.expression;

/** Infix operators of a {@link BinaryExpression}; the lower-cased names are their function ids. */
public enum BinaryOperator {
    /** Addition. */
    ADD,
    /** Subtraction. */
    SUBTRACT,
    /** Multiplication. */
    MULTIPLY,
    /** Division; a divisor within 1e-12 of zero gives NaN. */
    DIVIDE,
    /** Truncated remainder; a divisor within 1e-12 of zero gives NaN. */
    MODULO,
    /** Power, as {@link Math#pow(double, double)}. */
    POWER
}
