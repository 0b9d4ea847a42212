package com.cytenor.expression;

import java.util.Objects;

/**
 * An infix operator applied to two operands.
 *
 * @param operator the operator
 * @param left the left operand
 * @param right the right operand
 */
public record BinaryExpression(BinaryOperator operator, Expression left, Expression right)
        implements Expression {

    /** Creates a binary node. */
    public BinaryExpression {
        Objects.requireNonNull(operator, "operator");
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
    }
}
