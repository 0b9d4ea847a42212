package com.cytenor.expression;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Tree traversal, simplification and canonicalization. Both rewrites keep every value the
 * evaluators compute, where each operation maps a non-finite result to NaN and DIVIDE and MODULO
 * give NaN for a divisor within 1e-12 of zero. Unchanged subtrees are returned as the same
 * instances.
 */
final class ExpressionRewrites {

    private static final double ZERO_DIVISOR = 1e-12;

    private ExpressionRewrites() {
    }

    /** Returns the direct children; leaves have none. */
    static List<Expression> children(Expression expression) {
        return switch (expression) {
            case UnaryExpression unary -> List.of(unary.operand());
            case BinaryExpression binary -> List.of(binary.left(), binary.right());
            case FunctionExpression function -> function.arguments();
            case HistoryFunctionExpression history -> List.of(history.source());
            case ConstantExpression ignored -> List.of();
            case NamedConstantExpression ignored -> List.of();
            case VariableExpression ignored -> List.of();
            case HistoryExpression ignored -> List.of();
            case TemplatePlaceholderExpression ignored -> List.of();
        };
    }

    /**
     * Simplifies bottom-up. An operator node whose operands are all literals is folded when the
     * result is finite, using the same floating-point operation as the evaluators (a literal
     * exponent 2 or 3 is evaluated as x * x or x * x * x, as the compiled program does). Dropped
     * identities: x + 0, 0 + x, x - 0, x * 1, 1 * x, x / 1, x ^ 1, +x and -(-x). Products with zero
     * are kept, since they are NaN for a NaN operand.
     */
    static Expression simplify(Expression expression) {
        return switch (expression) {
            case UnaryExpression unary -> simplifyUnary(unary);
            case BinaryExpression binary -> simplifyBinary(binary);
            default -> mapChildren(expression, ExpressionRewrites::simplify);
        };
    }

    /**
     * Rebuilds a node from its children passed through {@code mapper}; the node itself is returned
     * when every child comes back as the same instance, and leaves are returned as they are.
     */
    static Expression mapChildren(Expression expression, Function<Expression, Expression> mapper) {
        return switch (expression) {
            case UnaryExpression unary -> {
                Expression operand = mapper.apply(unary.operand());
                yield operand == unary.operand() ? unary : new UnaryExpression(unary.operator(), operand);
            }
            case BinaryExpression binary -> {
                Expression left = mapper.apply(binary.left());
                Expression right = mapper.apply(binary.right());
                yield left == binary.left() && right == binary.right()
                        ? binary : new BinaryExpression(binary.operator(), left, right);
            }
            case FunctionExpression function -> {
                List<Expression> arguments = mapAll(function.arguments(), mapper);
                yield arguments == function.arguments()
                        ? function : new FunctionExpression(function.functionName(), arguments);
            }
            case HistoryFunctionExpression history -> {
                Expression source = mapper.apply(history.source());
                yield source == history.source() ? history : new HistoryFunctionExpression(
                        history.function(), source, history.parameter(), history.maximumHistory());
            }
            case ConstantExpression ignored -> expression;
            case NamedConstantExpression ignored -> expression;
            case VariableExpression ignored -> expression;
            case HistoryExpression ignored -> expression;
            case TemplatePlaceholderExpression ignored -> expression;
        };
    }

    private static Expression simplifyUnary(UnaryExpression unary) {
        Expression operand = simplify(unary.operand());
        if (unary.operator() == UnaryOperator.POSITIVE) {
            return operand;
        }
        if (operand instanceof UnaryExpression inner && inner.operator() == UnaryOperator.NEGATE) {
            return inner.operand();
        }
        if (operand instanceof ConstantExpression constant && Double.isFinite(constant.value())) {
            return new ConstantExpression(-constant.value());
        }
        return operand == unary.operand() ? unary : new UnaryExpression(UnaryOperator.NEGATE, operand);
    }

    private static Expression simplifyBinary(BinaryExpression binary) {
        Expression left = simplify(binary.left());
        Expression right = simplify(binary.right());
        if (left instanceof ConstantExpression l && right instanceof ConstantExpression r) {
            double folded = fold(binary.operator(), l.value(), r.value());
            if (Double.isFinite(folded)) {
                return new ConstantExpression(folded);
            }
        }
        switch (binary.operator()) {
            case ADD -> {
                if (isLiteral(right, 0.0)) {
                    return left;
                }
                if (isLiteral(left, 0.0)) {
                    return right;
                }
            }
            case SUBTRACT -> {
                if (isLiteral(right, 0.0)) {
                    return left;
                }
            }
            case MULTIPLY -> {
                if (isLiteral(right, 1.0)) {
                    return left;
                }
                if (isLiteral(left, 1.0)) {
                    return right;
                }
            }
            case DIVIDE, POWER -> {
                if (isLiteral(right, 1.0)) {
                    return left;
                }
            }
            case MODULO -> {
                // x % 1 is the fractional part, not an identity.
            }
        }
        return left == binary.left() && right == binary.right()
                ? binary : new BinaryExpression(binary.operator(), left, right);
    }

    /** Evaluates one operator on finite or non-finite literals; a non-finite result is not folded. */
    private static double fold(BinaryOperator operator, double left, double right) {
        if (!Double.isFinite(left) || !Double.isFinite(right)) {
            return Double.NaN;
        }
        return switch (operator) {
            case ADD -> left + right;
            case SUBTRACT -> left - right;
            case MULTIPLY -> left * right;
            case DIVIDE -> Math.abs(right) <= ZERO_DIVISOR ? Double.NaN : left / right;
            case MODULO -> Math.abs(right) <= ZERO_DIVISOR ? Double.NaN : left % right;
            case POWER -> right == 2.0 ? left * left
                    : right == 3.0 ? left * left * left : Math.pow(left, right);
        };
    }

    /** Matches a literal equal to {@code value}; for zero either sign matches. */
    private static boolean isLiteral(Expression expression, double value) {
        return expression instanceof ConstantExpression constant && constant.value() == value;
    }

    private static List<Expression> mapAll(List<Expression> expressions, Function<Expression, Expression> mapper) {
        List<Expression> result = null;
        for (int index = 0; index < expressions.size(); index++) {
            Expression original = expressions.get(index);
            Expression mapped = mapper.apply(original);
            if (mapped != original && result == null) {
                result = new ArrayList<>(expressions.subList(0, index));
            }
            if (result != null) {
                result.add(mapped);
            }
        }
        return result == null ? expressions : result;
    }

    /** Orders the operands of every ADD and MULTIPLY node by their canonical text. */
    static Expression canonicalize(Expression expression) {
        return new Canonicalizer().apply(expression);
    }

    /** Remembers the result and its text per visited node, so each text is built once. */
    private static final class Canonicalizer {
        private final Map<Expression, Expression> results = new IdentityHashMap<>();
        private final Map<Expression, String> texts = new IdentityHashMap<>();

        Expression apply(Expression expression) {
            Expression known = results.get(expression);
            if (known != null) {
                return known;
            }
            Expression result = mapChildren(expression, this::apply);
            if (result instanceof BinaryExpression binary
                    && (binary.operator() == BinaryOperator.ADD || binary.operator() == BinaryOperator.MULTIPLY)
                    && text(binary.left()).compareTo(text(binary.right())) > 0) {
                result = new BinaryExpression(binary.operator(), binary.right(), binary.left());
            }
            results.put(expression, result);
            return result;
        }

        /** Text of a canonicalized node, composed from the remembered texts of its children. */
        private String text(Expression expression) {
            String known = texts.get(expression);
            if (known == null) {
                known = ExpressionText.format(expression, this::text);
                texts.put(expression, known);
            }
            return known;
        }
    }
}
