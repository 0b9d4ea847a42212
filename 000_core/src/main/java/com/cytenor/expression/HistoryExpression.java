package com.cytenor.expression;

import java.util.Objects;

/**
 * The value of a variable {@code lag} original rows before the current row.
 *
 * @param variableName the variable name
 * @param lag the number of rows back; 0 is the current row
 */
public record HistoryExpression(String variableName, int lag) implements Expression {

    /** Creates a history reference. */
    public HistoryExpression {
        Objects.requireNonNull(variableName, "variableName");
    }
}
