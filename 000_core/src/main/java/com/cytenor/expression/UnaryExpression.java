package com.cytenor.expression;

import java.util.Objects;

/**
 * A prefix operator applied to one operand.
 *
 * @param operator the operator
 * @param operand the operand
 */
public record UnaryExpression(UnaryOperator operator, Expression operand) implements Expression {

    /** Creates a unary node. */
    public UnaryExpression {
        Objects.requireNonNull(operator, "operator");
        Objects.requireNonNull(operand, "operand");
    }
}
