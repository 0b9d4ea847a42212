/*
 * Exercises the expression tree API. canonicalForm must give distinct, non-blank text for trees
 * that differ only slightly. simplify must keep values, and canonicalize must give equal results
 * for reordered commutative operands. simplify and canonicalize return the same instance when
 * nothing changes. Further tests cover depth and node counting and DecimalRounder's decimal grid.
 * simplify is checked against the local evaluate, which turns non-finite results and near-zero
 * divisors into NaN.
 */
package com.cytenor.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ExpressionTest {

    /**
     * The local evaluate maps the name "x" to row[0] and any other variable name to row[1].
     */
    private static final VariableExpression X = new VariableExpression("x");
    private static final VariableExpression Y = new VariableExpression("y");

    private static ConstantExpression c(double value) {
        return new ConstantExpression(value);
    }

    private static BinaryExpression bin(BinaryOperator operator, Expression left, Expression right) {
        return new BinaryExpression(operator, left, right);
    }

    @Test
    void canonicalFormsOfDifferentTreesDiffer() {
        // Neighbouring entries differ only subtly: 0.0 against -0.0, 0.1 against a value differing
        // in the sixteenth digit, negation of 2 against constant -2, right against left
        // association, x - 2 against x + (-2), and variables named like constants or numbers. Each
        // canonical form must encode that difference.
        List<Expression> trees = List.of(
                c(0.0), c(-0.0), c(0.1), c(0.1000000000000001), c(Double.NaN), c(3.0),
                new VariableExpression("pi"), new NamedConstantExpression("pi"),
                new VariableExpression("NaN"), new VariableExpression("a b"), new VariableExpression("3.0"),
                new UnaryExpression(UnaryOperator.NEGATE, c(2.0)), c(-2.0),
                bin(BinaryOperator.ADD, X, bin(BinaryOperator.ADD, Y, c(1.0))),
                bin(BinaryOperator.ADD, bin(BinaryOperator.ADD, X, Y), c(1.0)),
                bin(BinaryOperator.SUBTRACT, X, c(2.0)), bin(BinaryOperator.ADD, X, c(-2.0)),
                new FunctionExpression("sin", X), new FunctionExpression("delay", X, c(3.0)),
                new HistoryFunctionExpression(HistoryFunction.DELAY, X, 3.0),
                new HistoryFunctionExpression(HistoryFunction.DELAY, X, 3.5),
                new HistoryExpression("x", 3),
                new HistoryFunctionExpression(HistoryFunction.EMA, X, 0.25, 20),
                new HistoryFunctionExpression(HistoryFunction.EMA, X, 0.25, 30),
                new TemplatePlaceholderExpression(), new VariableExpression("?"));
        Set<String> forms = new HashSet<>();
        for (Expression tree : trees) {
            // HashSet.add returns false for a repeat, so any collision fails with the offending
            // form as the message.
            assertTrue(forms.add(tree.canonicalForm()), tree::canonicalForm);
            assertTrue(!tree.canonicalForm().isBlank());
        }
        assertEquals("(x + 2.5)", bin(BinaryOperator.ADD, X, c(2.5)).canonicalForm());
        // The whole-number lag 3 prints without ".0", and the trailing 20 is absent for DELAY,
        // whereas the EMA pair above with 20 and 30 must still give different forms.
        assertEquals("delay(sin(x), 3)",
                new HistoryFunctionExpression(HistoryFunction.DELAY, new FunctionExpression("sin", X), 3, 20)
                        .canonicalForm());
    }

    @Test
    void simplifyDropsIdentitiesAndFoldsConstantsWithoutChangingValues() {
        Expression reciprocal = new FunctionExpression("safe_div", c(1.0), bin(BinaryOperator.ADD, X, c(1.0)));
        // Adding 0.0 is dropped, leaving the safe_div subtree unchanged.
        assertEquals(reciprocal, bin(BinaryOperator.ADD, reciprocal, c(0.0)).simplify());
        // 2 * 3 folds to 6, and the constant stays on the left of the multiplication.
        assertEquals(bin(BinaryOperator.MULTIPLY, c(6.0), X),
                bin(BinaryOperator.MULTIPLY, bin(BinaryOperator.MULTIPLY, c(2.0), c(3.0)), X).simplify());
        // Two negations cancel and the unary plus is dropped, leaving plain x.
        assertEquals(X, new UnaryExpression(UnaryOperator.NEGATE, new UnaryExpression(UnaryOperator.NEGATE,
                new UnaryExpression(UnaryOperator.POSITIVE, X))).simplify());
        Expression kept = bin(BinaryOperator.ADD, bin(BinaryOperator.MULTIPLY, X, c(0.0)),
                bin(BinaryOperator.DIVIDE, c(1.0), c(0.0)));
        // Neither x * 0 nor 1 / 0 is rewritten; under evaluate's rules 1 / 0 is NaN, not infinity.
        // assertSame checks that the untouched tree comes back as the very same object.
        assertSame(kept, kept.simplify());
        Expression history = new HistoryFunctionExpression(HistoryFunction.EMA,
                bin(BinaryOperator.POWER, X, c(1.0)), 0.5, 10);
        // simplify recurses into a history function's argument, turning x ^ 1 into x while keeping
        // 0.5 and 10.
        assertEquals(new HistoryFunctionExpression(HistoryFunction.EMA, X, 0.5, 10), history.simplify());

        // The last divisor, 1e-13 - 0, lies inside evaluate's 1e-12 zero band, so that tree
        // evaluates to NaN and its simplified form must too.
        List<Expression> trees = List.of(
                bin(BinaryOperator.SUBTRACT, bin(BinaryOperator.POWER, bin(BinaryOperator.ADD, c(0.1), c(0.2)),
                        c(2.0)), bin(BinaryOperator.DIVIDE, Y, c(1.0))),
                bin(BinaryOperator.MODULO, bin(BinaryOperator.MULTIPLY, c(1.0), X), bin(BinaryOperator.POWER, c(2.0), c(0.5))),
                bin(BinaryOperator.ADD, c(0.0), new UnaryExpression(UnaryOperator.NEGATE, bin(BinaryOperator.POWER,
                        c(1.7), c(3.0)))),
                bin(BinaryOperator.DIVIDE, X, bin(BinaryOperator.SUBTRACT, c(1e-13), c(0.0))));
        // The rows cover zero, negatives, a negative zero and extreme magnitudes, so changes of
        // sign or overflow show up.
        double[][] rows = {{0.0, 1.0}, {-2.5, 3.25}, {7.0, -0.0}, {1e300, 1e-300}};
        for (Expression tree : trees) {
            for (double[] row : rows) {
                // The bit-pattern comparison lets NaN match NaN but tells 0.0 from -0.0, so a
                // rewrite that flips the sign of a zero result fails.
                assertEquals(evaluate(tree, row), evaluate(tree.simplify(), row), tree::canonicalForm);
            }
        }
    }

    @Test
    void canonicalizeOrdersCommutativeOperandsAndKeepsUnchangedTrees() {
        Expression left = bin(BinaryOperator.ADD, bin(BinaryOperator.MULTIPLY, Y, c(2.0)), X);
        Expression right = bin(BinaryOperator.ADD, X, bin(BinaryOperator.MULTIPLY, c(2.0), Y));
        // (y * 2) + x and x + (2 * y) must meet, so the operands of both ADD and MULTIPLY are
        // ordered.
        assertEquals(left.canonicalize(), right.canonicalize());
        Expression canonical = left.canonicalize();
        // Canonicalizing an already canonical tree returns the same instance.
        assertSame(canonical, canonical.canonicalize());
        Expression subtraction = bin(BinaryOperator.SUBTRACT, Y, X);
        // SUBTRACT is not commutative, so y - x is left alone and returned as the same instance.
        assertSame(subtraction, subtraction.canonicalize());
    }

    @Test
    void depthCountsLeavesAsOneAndComplexityCountsNodes() {
        assertEquals(1, X.maximumDepth());
        assertEquals(1, X.complexity());
        // Trace: delay, add, sin and y give four levels. delay, add, x, sin and y give five nodes,
        // so the lag 2 is not counted as a node.
        Expression tree = new HistoryFunctionExpression(HistoryFunction.DELAY,
                bin(BinaryOperator.ADD, X, new FunctionExpression("sin", Y)), 2);
        assertEquals(4, tree.maximumDepth());
        assertEquals(5, tree.complexity());
    }

    @Test
    void decimalRounderLandsOnTheGridAndStepsOneGridStep() {
        assertEquals(0.12, DecimalRounder.round(0.123456, 2));
        // 2.675 gives 2.68 even though the nearest double to 2.675 lies just below it; -2.5 at
        // zero places gives -3.0, away from zero.
        assertEquals(2.68, DecimalRounder.round(2.675, 2));
        assertEquals(-3.0, DecimalRounder.round(-2.5, 0));
        // step moves by one unit of the grid: at 2 places, 0.25 goes up to 0.26 or down to 0.24.
        assertEquals(0.26, DecimalRounder.step(0.25, 2, 1));
        assertEquals(0.24, DecimalRounder.step(0.25, 2, -1));
        // The off-grid 0.253 steps down to 0.25, the grid point below it, not to 0.24 as rounding
        // first and then stepping would give.
        assertEquals(0.25, DecimalRounder.step(0.253, 2, -1));
        Expression tree = bin(BinaryOperator.ADD, bin(BinaryOperator.MULTIPLY, c(1.23456), X), new FunctionExpression(
                "sin", Y));
        // Only 1.23456 becomes 1.235. The untouched sin(y) subtree is the same object afterwards,
        // and rounding an already rounded tree returns it unchanged.
        Expression rounded = DecimalRounder.round(tree, 3);
        assertEquals(bin(BinaryOperator.ADD, bin(BinaryOperator.MULTIPLY, c(1.235), X), new FunctionExpression(
                "sin", Y)), rounded);
        assertSame(((BinaryExpression) tree).right(), ((BinaryExpression) rounded).right());
        assertSame(rounded, DecimalRounder.round(rounded, 3));
    }

    /** Evaluates constants, two variables and operators with the evaluators' NaN rules. */
    private static double evaluate(Expression expression, double[] row) {
        // Any node type other than constant, variable, unary or binary throws with its canonical
        // form as the message.
        double value = switch (expression) {
            case ConstantExpression constant -> constant.value();
            case VariableExpression variable -> row[variable.name().equals("x") ? 0 : 1];
            case UnaryExpression unary -> unary.operator() == UnaryOperator.NEGATE
                    ? -evaluate(unary.operand(), row) : evaluate(unary.operand(), row);
            case BinaryExpression binary -> {
                double l = evaluate(binary.left(), row);
                double r = evaluate(binary.right(), row);
                // A divisor within 1e-12 of zero makes DIVIDE and MODULO yield NaN, for example 1
                // / 1e-13.
                boolean zero = Math.abs(r) <= 1e-12;
                yield switch (binary.operator()) {
                    case ADD -> l + r;
                    case SUBTRACT -> l - r;
                    case MULTIPLY -> l * r;
                    case DIVIDE -> zero ? Double.NaN : l / r;
                    case MODULO -> zero ? Double.NaN : l % r;
                    // Exponents 2 and 3 use repeated multiplication rather than Math.pow, so a
                    // simplified tree must reproduce those exact results.
                    case POWER -> r == 2.0 ? l * l : r == 3.0 ? l * l * l : Math.pow(l, r);
                };
            }
            default -> throw new IllegalArgumentException(expression.canonicalForm());
        };
        // This runs at every recursion level, so an overflow inside a subtree becomes NaN and
        // spreads to the result.
        return Double.isFinite(value) ? value : Double.NaN;
    }
}
