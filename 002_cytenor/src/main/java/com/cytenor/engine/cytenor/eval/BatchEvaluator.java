/*
 * Evaluates, row by row, expressions that contain history nodes, by walking the tree recursively
 * and carrying a lag offset down it. evaluateBatch calls valueAt with lag 0 for each row. Each
 * history node adds its own offset to the lag, so a whole subtree is read that many rows earlier,
 * and leaf variables then read through RegressionDataset.historyValue. Operator and function nodes
 * go to combine, which wraps the SharedSubexpressionBatchEvaluator kernels; DomainPrefilter calls
 * combine too, to fold constant subtrees. Window functions collect their earlier values in
 * historyValue, and summarize turns those values into a mean, spread, extreme or slope. There is
 * no state: every method is static and works only on its arguments.
 */
package com.cytenor.engine.cytenor.eval;

import com.cytenor.engine.api.search.CancellationToken;
import com.cytenor.engine.cytenor.data.RegressionDataset;
import com.cytenor.engine.cytenor.eval.SharedSubexpressionBatchEvaluator.Kind;
import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.BuiltInFunction;
import com.cytenor.expression.ConstantExpression;
import com.cytenor.expression.Expression;
import com.cytenor.expression.FunctionExpression;
import com.cytenor.expression.HistoryExpression;
import com.cytenor.expression.HistoryFunction;
import com.cytenor.expression.HistoryFunctionExpression;
import com.cytenor.expression.NamedConstantExpression;
import com.cytenor.expression.TemplatePlaceholderExpression;
import com.cytenor.expression.UnaryExpression;
import com.cytenor.expression.UnaryOperator;
import com.cytenor.expression.VariableExpression;
import java.util.List;

/**
 * Evaluates the expressions that CompiledProgram refuses, those that read earlier rows, over every
 * row of a dataset. Earlier rows come from RegressionDataset.historyValue, so lags count from the
 * snapshot row. Every other node gives what CompiledProgram gives: an overflow, a pole or a domain
 * error yields NaN, and NaN propagates to the row's prediction.
 */
final class BatchEvaluator {
    private BatchEvaluator() {
    }

    /** True when the expression holds a history node. */
    static boolean canBatch(Expression expression) {
        // This switch has no default branch, so the compiler requires a case for each Expression
        // subtype; a new node kind must be placed here before the class compiles.
        return switch (expression) {
            case HistoryExpression ignored -> true;
            case HistoryFunctionExpression ignored -> true;
            case UnaryExpression unary -> canBatch(unary.operand());
            // The short-circuit || stops at the first side that holds a history node.
            case BinaryExpression binary -> canBatch(binary.left()) || canBatch(binary.right());
            // A function with no arguments gives false, since anyMatch on an empty stream is
            // false.
            case FunctionExpression function -> function.arguments().stream().anyMatch(BatchEvaluator::canBatch);
            case ConstantExpression ignored -> false;
            case NamedConstantExpression ignored -> false;
            case VariableExpression ignored -> false;
            case TemplatePlaceholderExpression ignored -> false;
        };
    }

    /**
     * Overwrites predictions[0, rowCount) with the expression's value per row, NaN where a row
     * fails. The token is polled every 256 rows.
     */
    static void evaluateBatch(
            Expression expression, RegressionDataset dataset, double[] predictions, CancellationToken token) {
        int rows = dataset.rowCount();
        for (int row = 0; row < rows; row++) {
            // The mask is zero at rows 0, 256, 512 and so on, so the token is polled before the
            // first row as well. Rows written before a cancellation keep their values.
            if ((row & 0xFF) == 0) {
                token.throwIfCancelled();
            }
            predictions[row] = valueAt(expression, dataset, row, 0);
        }
    }

    /** The node's value at a row, with every variable read lag rows earlier. */
    private static double valueAt(Expression node, RegressionDataset dataset, int row, int lag) {
        return switch (node) {
            case ConstantExpression constant -> constant.value();
            case NamedConstantExpression constant -> dataset.constantValue(constant.name());
            // At lag 0, a variable the dataset knows is read from the current inputs by column
            // index. A variable met under a lag, or one that is not an input, is read through
            // historyValue instead. Example: delay(x, 2) reaches this case with lag 2 and reads
            // historyValue("x", row, 2).
            case VariableExpression variable -> lag == 0 && dataset.hasVariable(variable.name())
                    ? dataset.inputValue(dataset.indexOf(variable.name()), row)
                    : dataset.historyValue(variable.name(), row, lag);
            // The node's own lag is added to the inherited one. Example: a lag-1 node inside a
            // delay of 3 reads 4 rows back.
            case HistoryExpression history -> dataset.historyValue(history.variableName(), row, lag + history.lag());
            case HistoryFunctionExpression history -> historyValue(history, dataset, row, lag);
            // Operands are evaluated at the same lag as their parent, so a delay shifts every
            // variable in its subtree.
            case UnaryExpression unary -> combine(unary, valueAt(unary.operand(), dataset, row, lag));
            case BinaryExpression binary -> combine(
                    binary, valueAt(binary.left(), dataset, row, lag), valueAt(binary.right(), dataset, row, lag));
            case FunctionExpression function -> {
                List<Expression> arguments = function.arguments();
                double[] values = new double[arguments.size()];
                for (int index = 0; index < values.length; index++) {
                    values[index] = valueAt(arguments.get(index), dataset, row, lag);
                }
                yield combine(function, values);
            }
            // A placeholder has no value on data, so the row yields NaN.
            case TemplatePlaceholderExpression ignored -> Double.NaN;
        };
    }

    /**
     * Applies an operator or built-in function node to its operand values, with the kernels of
     * SharedSubexpressionBatchEvaluator, which agree with CompiledProgram. Any non-finite operand
     * gives NaN.
     */
    static double combine(Expression node, double... operands) {
        return switch (node) {
            case UnaryExpression unary -> SharedSubexpressionBatchEvaluator.applyUnary(
                    unary.operator() == UnaryOperator.POSITIVE ? Kind.POSITIVE : Kind.NEGATE, operands[0]);
            case BinaryExpression binary -> SharedSubexpressionBatchEvaluator.applyBinary(
                    SharedSubexpressionBatchEvaluator.toBinaryKind(binary.operator()), operands[0], operands[1]);
            case FunctionExpression function -> {
                // The built-in is matched by name and by the number of operands. A wrong operand
                // count leaves builtIn null, and the node yields NaN.
                BuiltInFunction builtIn = BuiltInFunction.find(function.functionName())
                        .filter(found -> found.arity() == operands.length)
                        .orElse(null);
                if (builtIn == null) {
                    yield Double.NaN;
                }
                yield switch (builtIn) {
                    // All three operands must be finite, even the branch that is not chosen.
                    // Example: if_else(0, 5, inf) gives NaN rather than inf.
                    case IF_ELSE -> allFinite(operands) ? (operands[0] != 0.0 ? operands[1] : operands[2]) : Double.NaN;
                    // The operands are value, lower and upper. Example: clamp(7, 0, 5) = max(0,
                    // min(5, 7)) = 5. A lower bound above the upper one gives NaN.
                    case CLAMP -> allFinite(operands) && operands[1] <= operands[2]
                            ? Math.max(operands[1], Math.min(operands[2], operands[0]))
                            : Double.NaN;
                    // Every other built-in goes to a kernel: a one-operand call uses the unary
                    // kernel, and any other call uses the binary kernel on the first two operands.
                    default -> operands.length == 1
                            ? SharedSubexpressionBatchEvaluator.applyUnary(
                                    SharedSubexpressionBatchEvaluator.toFunctionKind(builtIn), operands[0])
                            : SharedSubexpressionBatchEvaluator.applyBinary(
                                    SharedSubexpressionBatchEvaluator.toFunctionKind(builtIn), operands[0], operands[1]);
                };
            }
            // DomainPrefilter passes only unary, binary and function nodes, so this branch is not
            // reached from there.
            default -> throw new IllegalArgumentException("Not an operator or function node");
        };
    }

    /**
     * Window functions read the N rows before the current one (difference and delay the row N
     * earlier); decay and ema weight the current and earlier values by (1 - rate)^k up to the
     * expression's maximum history, ema dividing by the sum of the weights.
     */
    private static double historyValue(
            HistoryFunctionExpression history, RegressionDataset dataset, int row, int lag) {
        Expression source = history.source();
        int window = history.integerParameter();
        return switch (history.function()) {
            // A delay adds its window to the lag, so it can nest under other lags.
            case DELAY -> valueAt(source, dataset, row, lag + window);
            // Example: a window of 1 at row 10 gives source[10] - source[9]. finiteOrNaN turns an
            // infinite difference into NaN.
            case DIFFERENCE -> finiteOrNaN(
                    valueAt(source, dataset, row, lag) - valueAt(source, dataset, row, lag + window));
            case DECAY, EMA -> {
                double retention = 1.0 - history.parameter();
                double weight = 1.0;
                double sum = 0.0;
                double weights = 0.0;
                // The loop runs maximumHistory + 1 terms, from k = 0 (the current row) up.
                // Example: with rate 0.5 and maximumHistory 2, the weights are 1, 0.5 and 0.25,
                // summing to 1.75, so ema = (v0 + 0.5 v1 + 0.25 v2) / 1.75. Decay returns the
                // unnormalized sum. A single NaN term makes the result NaN.
                for (int k = 0; k <= history.maximumHistory(); k++) {
                    sum += weight * valueAt(source, dataset, row, lag + k);
                    weights += weight;
                    weight *= retention;
                }
                yield finiteOrNaN(history.function() == HistoryFunction.EMA ? sum / weights : sum);
            }
            case MOVING_AVERAGE, ROLLING_STD, ROLLING_MIN, ROLLING_MAX, ROLLING_SLOPE -> {
                double[] values = new double[window];
                // k starts at 1, so the current row is excluded from the window.
                for (int k = 1; k <= window; k++) {
                    values[k - 1] = valueAt(source, dataset, row, lag + k);
                }
                yield allFinite(values) ? finiteOrNaN(summarize(history, values)) : Double.NaN;
            }
        };
    }

    /** values[k - 1] holds the source k rows before the current one. */
    private static double summarize(HistoryFunctionExpression history, double[] values) {
        int count = values.length;
        double mean = 0.0;
        for (double value : values) {
            // Each value is divided by count before it is added, which builds the mean in a single
            // pass.
            mean += value / count;
        }
        double spread = 0.0;
        double minimum = Double.POSITIVE_INFINITY;
        double maximum = Double.NEGATIVE_INFINITY;
        double covariance = 0.0;
        double timeSpread = 0.0;
        // Times run from -1 (one row back) to -count, and their mean is -(count + 1) / 2. Example:
        // for count 3 the times are -1, -2 and -3, with mean -2.
        double meanTime = -(count + 1) / 2.0;
        for (int index = 0; index < count; index++) {
            double deviation = values[index] - mean;
            double time = -(index + 1) - meanTime;
            spread += deviation * deviation;
            minimum = Math.min(minimum, values[index]);
            maximum = Math.max(maximum, values[index]);
            covariance += time * deviation;
            timeSpread += time * time;
        }
        return switch (history.function()) {
            case MOVING_AVERAGE -> mean;
            // This is the population deviation: it divides by count, not count - 1.
            case ROLLING_STD -> Math.sqrt(spread / count);
            case ROLLING_MIN -> minimum;
            case ROLLING_MAX -> maximum;
            // This is the least-squares slope per row, with time increasing toward the current
            // row. Example: values {3, 2, 1} give centered times 1, 0 and -1 and deviations 1, 0
            // and -1, so the covariance is 2 and the time spread is 2, for a slope of 1.
            case ROLLING_SLOPE -> covariance / timeSpread;
            default -> throw new IllegalArgumentException("Not a window function: " + history.function());
        };
    }

    /**
     * An empty array counts as all finite.
     */
    private static boolean allFinite(double[] values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both infinities are mapped to NaN, so callers only ever see finite values or NaN.
     */
    private static double finiteOrNaN(double value) {
        return Double.isFinite(value) ? value : Double.NaN;
    }
}
