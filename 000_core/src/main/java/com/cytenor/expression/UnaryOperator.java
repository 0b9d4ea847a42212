package com.cytenor.expression;

/** Prefix operators of a {@link UnaryExpression}. */
public enum UnaryOperator {
    /** Unary plus; the value passes through unchanged. */
    POSITIVE,
    /** Negation. */
    NEGATE
}
