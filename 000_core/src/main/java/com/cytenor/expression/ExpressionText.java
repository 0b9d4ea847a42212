package com.cytenor.expression;

import java.util.List;
import java.util.function.Function;

/**
 * Builds canonical formula text. Binary operators are fully parenthesized, unary operators print
 * as {@code (-x)}, constants with {@link Double#toString(double)}, named constants in braces
 * ({@code {pi}}), history references as {@code x[t-3]} and history functions as
 * {@code delay(x, 3)}. Names that are not plain identifiers, or that could be read as something
 * else, are quoted, so trees whose values differ never share a text.
 */
final class ExpressionText {

    private ExpressionText() {
    }

    /** Returns the canonical text of the tree. */
    static String of(Expression expression) {
        return format(expression, ExpressionText::of);
    }

    /** Returns the text of one node, taking the text of each child from {@code childText}. */
    static String format(Expression expression, Function<Expression, String> childText) {
        return switch (expression) {
            case ConstantExpression constant -> Double.toString(constant.value());
            case NamedConstantExpression named -> "{" + quoteUnlessIdentifier(named.name()) + "}";
            case VariableExpression variable -> variableName(variable.name());
            case UnaryExpression unary -> "(" + (unary.operator() == UnaryOperator.NEGATE ? "-" : "+")
                    + childText.apply(unary.operand()) + ")";
            case BinaryExpression binary -> "(" + childText.apply(binary.left()) + " "
                    + symbol(binary.operator()) + " " + childText.apply(binary.right()) + ")";
            case FunctionExpression function -> call(functionName(function.functionName()),
                    function.arguments(), childText);
            case HistoryExpression history -> variableName(history.variableName())
                    + (history.lag() >= 0 ? "[t-" + history.lag() : "[t+" + -(long) history.lag()) + "]";
            case HistoryFunctionExpression history -> historyCall(history, childText);
            case TemplatePlaceholderExpression placeholder -> "?";
        };
    }

    private static String call(String name, List<Expression> arguments, Function<Expression, String> childText) {
        StringBuilder text = new StringBuilder(name).append('(');
        for (int index = 0; index < arguments.size(); index++) {
            if (index > 0) {
                text.append(", ");
            }
            text.append(childText.apply(arguments.get(index)));
        }
        return text.append(')').toString();
    }

    /**
     * The history cap is printed only where it can change the value: always for rate functions,
     * which are truncated at it, and for windows larger than the cap.
     */
    private static String historyCall(HistoryFunctionExpression history, Function<Expression, String> childText) {
        StringBuilder text = new StringBuilder(history.function().id()).append('(')
                .append(childText.apply(history.source())).append(", ")
                .append(parameter(history.parameter()));
        if (history.function().hasRateParameter() || history.integerParameter() > history.maximumHistory()) {
            text.append(", ").append(history.maximumHistory());
        }
        return text.append(')').toString();
    }

    /** Integral parameters print without a fraction; all others exactly, so no two share a text. */
    private static String parameter(double value) {
        boolean integral = value == Math.rint(value) && Math.abs(value) < 0x1p53
                && Double.doubleToRawLongBits(value) != Double.doubleToRawLongBits(-0.0);
        return integral ? Long.toString((long) value) : Double.toString(value);
    }

    private static String symbol(BinaryOperator operator) {
        return switch (operator) {
            case ADD -> "+";
            case SUBTRACT -> "-";
            case MULTIPLY -> "*";
            case DIVIDE -> "/";
            case MODULO -> "%";
            case POWER -> "^";
        };
    }

    /** Variable names that read like a number literal are quoted as well. */
    private static String variableName(String name) {
        return name.equals("NaN") || name.equals("Infinity") ? quote(name) : quoteUnlessIdentifier(name);
    }

    /** Function names that are history function ids are quoted, so they never read as one. */
    private static String functionName(String name) {
        for (HistoryFunction function : HistoryFunction.values()) {
            if (function.id().equals(name)) {
                return quote(name);
            }
        }
        return quoteUnlessIdentifier(name);
    }

    private static String quoteUnlessIdentifier(String name) {
        return isIdentifier(name) ? name : quote(name);
    }

    private static boolean isIdentifier(String name) {
        if (name.isEmpty()) {
            return false;
        }
        for (int index = 0; index < name.length(); ) {
            int codePoint = name.codePointAt(index);
            boolean allowed = codePoint == '_' || Character.isLetter(codePoint)
                    || (index > 0 && Character.isDigit(codePoint));
            if (!allowed) {
                return false;
            }
            index += Character.charCount(codePoint);
        }
        return true;
    }

    private static String quote(String name) {
        return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
