package com.cytenor.expression;

import java.util.List;
import java.util.Objects;

/**
 * A call of a built-in function (by {@link BuiltInFunction#id()}) or of a custom function.
 *
 * @param functionName the function id or custom function name
 * @param arguments the arguments, as an immutable list
 */
public record FunctionExpression(String functionName, List<Expression> arguments) implements Expression {

    /** Creates a function call; the arguments are copied into an immutable list. */
    public FunctionExpression {
        Objects.requireNonNull(functionName, "functionName");
        arguments = List.copyOf(Objects.requireNonNull(arguments, "arguments"));
    }

    /** Creates a function call from the given arguments. */
    public FunctionExpression(String functionName, Expression... arguments) {
        this(functionName, List.of(Objects.requireNonNull(arguments, "arguments")));
    }
}
