/*
 * Checks that DomainPrefilter.rejects flags a tree holding a constant-only subtree whose value
 * lies outside a function's or operator's domain, wherever it sits. It also checks that trees
 * whose risky inputs depend on data, or whose constant subtrees are valid, pass.
 */
package com.cytenor.engine.cytenor.eval;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.BinaryOperator;
import com.cytenor.expression.ConstantExpression;
import com.cytenor.expression.Expression;
import com.cytenor.expression.FunctionExpression;
import com.cytenor.expression.HistoryFunction;
import com.cytenor.expression.HistoryFunctionExpression;
import com.cytenor.expression.VariableExpression;
import java.util.List;
import org.junit.jupiter.api.Test;

class DomainPrefilterTest {

    private static final Expression X = new VariableExpression("x");

    private static Expression c(double value) {
        return new ConstantExpression(value);
    }

    private static Expression f(String name, Expression argument) {
        return new FunctionExpression(name, argument);
    }

    @Test
    void rejectsAConstantSubtreeOutsideItsDomainAnywhereInTheTree() {
        // The last two cases bury log(-1) under an addition with x and inside a history delay, so
        // rejection must search beneath the root.
        for (Expression expression : List.of(f("log", c(-1)), f("sqrt", c(-4)), f("asin", c(2)),
                new BinaryExpression(BinaryOperator.DIVIDE, c(1), c(0)),
                new BinaryExpression(BinaryOperator.ADD, X, f("log", c(-1))),
                new HistoryFunctionExpression(HistoryFunction.DELAY, f("log", c(-1)), 1))) {
            assertTrue(DomainPrefilter.rejects(expression), expression.toString());
        }
    }

    @Test
    void acceptsDataDependentTreesAndValidConstantSubtrees() {
        // log(x) may fail only on some rows and x * 0 multiplies by a constant zero, yet both are
        // accepted because they depend on data.
        for (Expression expression : List.of(f("log", X), f("log", c(2)),
                new BinaryExpression(BinaryOperator.MULTIPLY, X, c(0)),
                new BinaryExpression(BinaryOperator.ADD, X, f("sqrt", c(4))),
                new HistoryFunctionExpression(HistoryFunction.DELAY, f("log", X), 1))) {
            assertFalse(DomainPrefilter.rejects(expression), expression.toString());
        }
    }
}
