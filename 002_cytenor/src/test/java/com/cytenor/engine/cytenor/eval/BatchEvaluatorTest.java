/*
 * Checks BatchEvaluator, which fills predictions for a whole dataset at once for trees that
 * contain history nodes. Expected arrays are built by hand with expect: NaN in rows too early to
 * have enough history, a formula over XS or TS elsewhere. They are compared row by row within
 * 1e-12. The last test instead compares against CompiledProgram on edge inputs with exact
 * equality.
 */
package com.cytenor.engine.cytenor.eval;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenor.engine.api.search.CancellationToken;
import com.cytenor.engine.cytenor.data.RegressionDataset;
import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.BinaryOperator;
import com.cytenor.expression.ConstantExpression;
import com.cytenor.expression.Expression;
import com.cytenor.expression.FunctionExpression;
import com.cytenor.expression.HistoryExpression;
import com.cytenor.expression.HistoryFunction;
import com.cytenor.expression.HistoryFunctionExpression;
import com.cytenor.expression.UnaryExpression;
import com.cytenor.expression.UnaryOperator;
import com.cytenor.expression.VariableExpression;
import java.util.List;
import java.util.Map;
import java.util.function.IntToDoubleFunction;
import java.util.stream.DoubleStream;
import org.junit.jupiter.api.Test;

class BatchEvaluatorTest {

    private static final double[] XS = {3, 1, 4, 1, 5, 9, 2, 6};
    private static final double[] TS = {2, 5, 8, 11, 14, 17, 20, 23};
    private static final int ROWS = XS.length;
    /**
     * The target column is all zeros, since only predictions are compared.
     */
    private static final RegressionDataset DATA = RegressionDataset.ofWithHistory(
            new String[] {"x", "t"}, new double[][] {XS, TS}, new double[ROWS], Map.of(), 4);
    private static final Expression X = new VariableExpression("x");
    private static final Expression T = new VariableExpression("t");

    private static HistoryFunctionExpression h(HistoryFunction function, Expression source, double parameter) {
        return new HistoryFunctionExpression(function, source, parameter, 2);
    }

    private static Expression bin(BinaryOperator operator, Expression left, Expression right) {
        return new BinaryExpression(operator, left, right);
    }

    /**
     * Fills a fresh array with one prediction per dataset row through the batch path, with no
     * cancellation.
     */
    private static double[] batch(Expression expression, RegressionDataset dataset) {
        double[] predictions = new double[dataset.rowCount()];
        BatchEvaluator.evaluateBatch(expression, dataset, predictions, CancellationToken.NONE);
        return predictions;
    }

    /** NaN before firstRow, then the given value per row. */
    private static double[] expect(int firstRow, IntToDoubleFunction value) {
        double[] values = new double[ROWS];
        for (int row = 0; row < ROWS; row++) {
            values[row] = row < firstRow ? Double.NaN : value.applyAsDouble(row);
        }
        return values;
    }

    /** XS at the three rows before the given one. */
    private static DoubleStream preceding(int row) {
        return DoubleStream.of(XS[row - 1], XS[row - 2], XS[row - 3]);
    }

    private static void check(double[] expected, Expression expression) {
        // The expression's text is the failure message, so a failing case names itself.
        assertArrayEquals(expected, batch(expression, DATA), 1e-12, expression.toString());
    }

    @Test
    void delayAndDifferenceReadTheRowNEarlier() {
        // At row 2 a delay of 2 reads XS[0] = 3; rows 0 and 1 have no such earlier row and must be
        // NaN.
        check(expect(2, r -> XS[r - 2]), h(HistoryFunction.DELAY, X, 2));
        check(expect(1, r -> XS[r - 1]), new HistoryExpression("x", 1));
        check(expect(2, r -> XS[r] - XS[r - 2]), h(HistoryFunction.DIFFERENCE, X, 2));
        // expect(ROWS, ...) makes every row NaN, so a lag of 5 yields no value on any row of this
        // eight-row dataset.
        check(expect(ROWS, r -> 0), h(HistoryFunction.DELAY, X, 5));
    }

    @Test
    void windowFunctionsSummarizeTheNPrecedingRowsWithoutTheCurrentOne() {
        // The window excludes the current row: at row 3 it holds XS[2], XS[1], XS[0] = 4, 1, 3, so
        // the average is 8/3.
        check(expect(3, r -> preceding(r).average().orElseThrow()), h(HistoryFunction.MOVING_AVERAGE, X, 3));
        check(expect(3, r -> preceding(r).min().orElseThrow()), h(HistoryFunction.ROLLING_MIN, X, 3));
        check(expect(3, r -> preceding(r).max().orElseThrow()), h(HistoryFunction.ROLLING_MAX, X, 3));
        check(expect(3, r -> {
            double mean = preceding(r).average().orElseThrow();
            // Divides by 3, the window size, rather than 2, so this is the population standard
            // deviation.
            return Math.sqrt(preceding(r).map(v -> (v - mean) * (v - mean)).sum() / 3);
        }), h(HistoryFunction.ROLLING_STD, X, 3));
        // TS rises by 3 per row, so the slope over any window of it is 3.
        check(expect(3, r -> 3.0), h(HistoryFunction.ROLLING_SLOPE, T, 3));
    }

    @Test
    void decayAndEmaWeightCurrentAndEarlierValuesByPowersOfOneMinusRate() {
        // With rate 0.25 the weights are 1, 0.75 and 0.75^2 = 0.5625 for the current and two
        // earlier rows; at row 2 this gives 4 + 0.75 + 1.6875 = 6.4375.
        IntToDoubleFunction decay = r -> XS[r] + 0.75 * XS[r - 1] + 0.5625 * XS[r - 2];
        check(expect(2, decay), h(HistoryFunction.DECAY, X, 0.25));
        // EMA is the same sum divided by the weight total 1 + 0.75 + 0.5625 = 2.3125.
        check(expect(2, r -> decay.applyAsDouble(r) / 2.3125), h(HistoryFunction.EMA, X, 0.25));
    }

    @Test
    void lagsAddUpThroughNestedSourcesAndCountFromTheSourceRow() {
        Expression twice = bin(BinaryOperator.MULTIPLY, X, new ConstantExpression(2));
        check(expect(1, r -> 2 * XS[r - 1]), h(HistoryFunction.DELAY, twice, 1));
        // The inner delay already uses one row, so the difference needs two and starts at row 2.
        check(expect(2, r -> XS[r - 1] - XS[r - 2]), h(HistoryFunction.DIFFERENCE, h(HistoryFunction.DELAY, X, 1), 1));
        check(expect(2, r -> XS[r - 2]), h(HistoryFunction.DELAY, new HistoryExpression("x", 1), 1));
        // Rows 3 and 5 are selected; the delay reads the row before each one in the full data,
        // XS[2] and XS[4], not the previous selected row.
        RegressionDataset subset = DATA.selectRows(new int[] {3, 5});
        assertArrayEquals(new double[] {XS[2], XS[4]}, batch(h(HistoryFunction.DELAY, X, 1), subset));
    }

    @Test
    void historyFreeSubtreesEvaluateAsPlainArithmetic() {
        Expression twice = bin(BinaryOperator.MULTIPLY, X, new ConstantExpression(2));
        // Only the delayed term needs history, yet the whole sum is NaN in row 0.
        check(expect(1, r -> XS[r] * 2 + XS[r - 1]), bin(BinaryOperator.ADD, twice, h(HistoryFunction.DELAY, X, 1)));
    }

    @Test
    void onlyTreesWithAHistoryNodeAreBatched() {
        // A history node anywhere below the root, even under a unary or function node, makes the
        // tree batchable.
        assertTrue(BatchEvaluator.canBatch(new UnaryExpression(UnaryOperator.NEGATE, new HistoryExpression("x", 1))));
        Expression withEma = bin(BinaryOperator.ADD, X, h(HistoryFunction.EMA, X, 0.5));
        assertTrue(BatchEvaluator.canBatch(new FunctionExpression("sin", withEma)));
        Expression plain = bin(BinaryOperator.ADD, X, new ConstantExpression(1));
        assertFalse(BatchEvaluator.canBatch(new FunctionExpression("sin", plain)));
        assertFalse(BatchEvaluator.canBatch(X));
    }

    @Test
    void agreesWithCompiledProgramAtDomainEdges() {
        // Covers negatives, both zeros, a subnormal, a fraction, and a value near the double
        // maximum where squaring overflows.
        RegressionDataset edges = RegressionDataset.of(
                new String[] {"x"}, new double[][] {{-1, -0.0, 0, 1e-320, 0.5, 2, 1e308}}, new double[7]);
        Expression one = new ConstantExpression(1);
        List<Expression> expressions = List.of(
                bin(BinaryOperator.DIVIDE, one, X), bin(BinaryOperator.MODULO, one, X), bin(BinaryOperator.POWER, X, X),
                bin(BinaryOperator.MULTIPLY, X, X), new FunctionExpression("safe_div", one, X),
                new FunctionExpression("log", X), new FunctionExpression("safe_log", X), new FunctionExpression("sqrt", X),
                new FunctionExpression("asin", X), new FunctionExpression("exp", X), new FunctionExpression("pow", X, X),
                new FunctionExpression("inv", X), new FunctionExpression("aq", one, X), new FunctionExpression("lgamma", X));
        for (Expression expression : expressions) {
            CompiledProgram program = CompiledProgram.compile(expression, edges);
            double[] compiled = new double[edges.rowCount()];
            program.evaluateAll(edges, compiled, program.createScratch(), CancellationToken.NONE);
            // No tolerance: JUnit compares these doubles by their bits, so NaN must appear in the
            // same rows and the sign of zero must match.
            assertArrayEquals(compiled, batch(expression, edges), expression.toString());
        }
    }
}
