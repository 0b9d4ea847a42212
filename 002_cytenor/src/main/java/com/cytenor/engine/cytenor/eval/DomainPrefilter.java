package com.cytenor.engine.cytenor.eval;

import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.ConstantExpression;
import com.cytenor.expression.Expression;
import com.cytenor.expression.FunctionExpression;
import com.cytenor.expression.HistoryExpression;
import com.cytenor.expression.HistoryFunctionExpression;
import com.cytenor.expression.NamedConstantExpression;
import com.cytenor.expression.TemplatePlaceholderExpression;
import com.cytenor.expression.UnaryExpression;
import com.cytenor.expression.VariableExpression;
import java.util.List;

/**
 * Data-free domain check. Every operation yields NaN for a non-finite operand, so a constant
 * subtree that folds to a non-finite value, such as log(-1) or 1 / 0, makes every row fail. Such
 * candidates are rejected before any row is read; nothing else is.
 */
public final class DomainPrefilter {
    private DomainPrefilter() {
    }

    /** True when a constant subtree of the expression folds to a non-finite value. */
    public static boolean rejects(Expression expression) {
        Double folded = fold(expression);
        return folded != null && !Double.isFinite(folded);
    }

    /**
     * Returns the folded value of a constant subtree, NaN when a constant subtree anywhere below
     * fails, and null when the subtree depends on the data.
     */
    private static Double fold(Expression expression) {
        return switch (expression) {
            case ConstantExpression constant -> Double.isFinite(constant.value()) ? constant.value() : Double.NaN;
            case UnaryExpression unary -> combine(unary, List.of(unary.operand()));
            case BinaryExpression binary -> combine(binary, List.of(binary.left(), binary.right()));
            case FunctionExpression function -> combine(function, function.arguments());
            case HistoryFunctionExpression history -> {
                Double source = fold(history.source());
                yield source != null && Double.isNaN(source) ? source : null;
            }
            case NamedConstantExpression ignored -> null;
            case VariableExpression ignored -> null;
            case HistoryExpression ignored -> null;
            case TemplatePlaceholderExpression ignored -> null;
        };
    }

    private static Double combine(Expression node, List<Expression> children) {
        double[] operands = new double[children.size()];
        boolean constant = true;
        for (int index = 0; index < operands.length; index++) {
            Double value = fold(children.get(index));
            if (value == null) {
                constant = false;
            } else if (Double.isNaN(value)) {
                return value;
            } else {
                operands[index] = value;
            }
        }
        return constant ? BatchEvaluator.combine(node, operands) : null;
    }
}
