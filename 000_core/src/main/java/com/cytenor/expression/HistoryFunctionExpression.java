package com.cytenor.expression;

import java.util.Objects;

/**
 * A history function applied to a source expression over earlier rows.
 *
 * @param function the history function
 * @param source the expression whose earlier values are used
 * @param parameter the window size, or the rate for {@link HistoryFunction#hasRateParameter()} functions
 * @param maximumHistory the largest number of earlier rows the function may use
 */
public record HistoryFunctionExpression(HistoryFunction function, Expression source, double parameter,
                                        int maximumHistory) implements Expression {

    /** Default history cap of the 3-argument constructor: the largest Maximum history size. */
    private static final int DEFAULT_MAXIMUM_HISTORY = 1000;

    /** Creates a history function node. */
    public HistoryFunctionExpression {
        Objects.requireNonNull(function, "function");
        Objects.requireNonNull(source, "source");
    }

    /** Creates a history function node capped at the largest supported history of 1000 rows. */
    public HistoryFunctionExpression(HistoryFunction function, Expression source, double parameter) {
        this(function, source, parameter, DEFAULT_MAXIMUM_HISTORY);
    }

    /** Returns the parameter rounded to the nearest integer, the window size of window functions. */
    public int integerParameter() {
        return (int) Math.rint(parameter);
    }
}
