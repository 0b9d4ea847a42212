/*
 * Fits a per-column affine scaling (mean and population standard deviation) on a training dataset.
 * It uses that scaling to build a scaled dataset copy and to rewrite formula trees between raw and
 * scaled variable space. fit makes one Scale per input name and an optional target Scale.
 * normalize, denormalizeExpression and normalizeExpression all look scales up by name, so each
 * variable they meet must have existed when the model was fit. Expression rewrites walk the tree
 * once through rewriteVariables, substitute each variable node, wrap the result with the target
 * transform and then simplify. Long scans poll the cancellation token once every 1024 rows.
 */
package com.cytenor.engine.cytenor.data;

import com.cytenor.engine.api.search.CancellationToken;
import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.BinaryOperator;
import com.cytenor.expression.ConstantExpression;
import com.cytenor.expression.Expression;
import com.cytenor.expression.FunctionExpression;
import com.cytenor.expression.HistoryExpression;
import com.cytenor.expression.HistoryFunction;
import com.cytenor.expression.HistoryFunctionExpression;
import com.cytenor.expression.NamedConstantExpression;
import com.cytenor.expression.TemplatePlaceholderExpression;
import com.cytenor.expression.UnaryExpression;
import com.cytenor.expression.VariableExpression;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Invertible zero-mean/unit-variance affine scaling of inputs and target.
 */
public final class NormalizationModel {
    /**
     * Keyed by the dataset's variable names and unmodifiable after construction, so getScales can
     * return it directly.
     */
    private final Map<String, Scale> scales;
    /**
     * Scale.IDENTITY when the target was not normalized, which turns the target steps in both
     * expression rewrites into no-ops.
     */
    private final Scale target;

    private NormalizationModel(final Map<String, Scale> inputScales, final Scale targetScale) {
        scales = Map.copyOf(inputScales);
        target = Objects.requireNonNull(targetScale, "target");
    }

    /** Fits every scale from this dataset only. */
    public static NormalizationModel fit(final RegressionDataset training, final boolean normalizeTarget) {
        return fit(training, normalizeTarget, CancellationToken.NONE);
    }

    /** Fits scales, checking for cancellation while scanning each column and the target. */
    public static NormalizationModel fit(
            final RegressionDataset training, final boolean normalizeTarget, final CancellationToken cancellationToken) {
        Objects.requireNonNull(training, "dataset");
        Objects.requireNonNull(cancellationToken, "cancellationToken");
        // Names cannot repeat here because RegressionDataset rejects duplicate variable names.
        final var scales = new LinkedHashMap<String, Scale>();
        for (var index = 0; index < training.variableCount(); index++) {
            // Polled once per column, in addition to the per-1024-row checks inside
            // computeInputScale.
            cancellationToken.throwIfCancelled();
            scales.put(training.variableName(index), computeInputScale(training, index, cancellationToken));
        }
        final var targetScale = normalizeTarget ? computeTargetScale(training, cancellationToken) : Scale.IDENTITY;
        return new NormalizationModel(scales, targetScale);
    }

    /** Creates a scaled copy without mutating the source matrix. */
    public RegressionDataset normalize(final RegressionDataset source) {
        return normalize(source, CancellationToken.NONE);
    }

    /** Creates the scaled copy with cancellable row scanning. */
    public RegressionDataset normalize(
            final RegressionDataset source, final CancellationToken cancellationToken) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(cancellationToken, "cancellationToken");
        // Column-major like the dataset's own storage, columns[variable][row]; scaleOf throws
        // IllegalArgumentException if the source has a variable this model was not fit on.
        final var columns = new double[source.variableCount()][source.rowCount()];
        for (var variable = 0; variable < source.variableCount(); variable++) {
            final var scale = scaleOf(source.variableName(variable));
            for (var row = 0; row < source.rowCount(); row++) {
                // (row & 1023) == 0 polls at rows 0, 1024, 2048, ..., which keeps the check cheap
                // on long columns.
                if ((row & 1023) == 0) cancellationToken.throwIfCancelled();
                columns[variable][row] = scale.normalize(source.inputValue(variable, row));
            }
        }
        final var normalizedTarget = new double[source.rowCount()];
        for (var row = 0; row < normalizedTarget.length; row++) {
            if ((row & 1023) == 0) cancellationToken.throwIfCancelled();
            normalizedTarget[row] = target.normalize(source.targetValue(row));
        }
        // History cells are rescaled with the same per-variable scales, so delayed values stay in
        // the same space as current ones; withData adopts the new arrays without copying them.
        return source.withData(columns, normalizedTarget, source.normalizeHistory(scales));
    }

    /** Converts x_norm to x_raw by replacing x_norm with (x_raw - meanX) / scaleX. */
    public Expression denormalizeExpression(final Expression normalizedExpression) {
        Objects.requireNonNull(normalizedExpression, "normalizedExpression");
        // The model was fit as y_norm = f(x_norm), so substituting x_norm = (x_raw - mean) / scale
        // expresses f in raw inputs. Example: mean 4 and scale 2 turn x into 0.5 * (x - 4). A step
        // is skipped when its mean is 0 or its scale is 1, so no identity nodes are emitted.
        var raw = rewriteVariables(normalizedExpression, (name, variable) -> {
            final var scale = scaleOf(name);
            Expression expression = variable;
            if (scale.mean() != 0.0) {
                expression = new BinaryExpression(
                        BinaryOperator.SUBTRACT, expression,
                        new ConstantExpression(scale.mean()));
            }
            if (scale.scale() != 1.0) {
                expression = new BinaryExpression(
                        BinaryOperator.MULTIPLY,
                        new ConstantExpression(1.0 / scale.scale()), expression);
            }
            return expression;
        });
        // Undoes the target scaling as y_raw = mean + scale * y_norm; multiplying before adding is
        // the exact inverse of Scale.normalize.
        if (target.scale() != 1.0) {
            raw = new BinaryExpression(
                    BinaryOperator.MULTIPLY,
                    new ConstantExpression(target.scale()), raw);
        }
        if (target.mean() != 0.0) {
            raw = new BinaryExpression(
                    BinaryOperator.ADD, new ConstantExpression(target.mean()),
                    raw);
        }
        return raw.simplify();
    }

    /** Converts y_raw to y_norm without changing unrelated decimal constants. */
    public Expression normalizeExpression(final Expression originalExpression) {
        Objects.requireNonNull(originalExpression, "originalExpression");
        // Inverse substitution x_raw = mean + scale * x_norm, so mean 4 and scale 2 turn x into 4
        // + 2 * x. Constants outside variables pass through unchanged because rewriteVariables
        // returns constant nodes as they are.
        var normalized = rewriteVariables(originalExpression,
                (name, variable) -> {
                    final var scale = scaleOf(name);
                    Expression expression = variable;
                    if (scale.scale() != 1.0) {
                        expression = new BinaryExpression(BinaryOperator.MULTIPLY, new ConstantExpression(scale.scale()), expression);
                    }
                    if (scale.mean() != 0.0) {
                        expression = new BinaryExpression(BinaryOperator.ADD, new ConstantExpression(scale.mean()), expression);
                    }
                    return expression;
                });
        // y_norm = (y_raw - mean) / scale: the mean is subtracted before scaling, which mirrors
        // Scale.normalize.
        if (target.mean() != 0.0) {
            normalized = new BinaryExpression(BinaryOperator.SUBTRACT, normalized, new ConstantExpression(target.mean()));
        }
        if (target.scale() != 1.0) {
            normalized = new BinaryExpression(
                    BinaryOperator.MULTIPLY,
                    new ConstantExpression(1.0 / target.scale()), normalized);
        }
        return normalized.simplify();
    }

    public Map<String, Scale> getScales() {
        return scales;
    }

    public Scale scaleFor(final String variableName) {
        return scaleOf(variableName);
    }

    public Scale getTarget() {
        return target;
    }

    /**
     * Rejects null and any name that fit never saw, so rewriting a formula with an unknown
     * variable fails instead of leaving that variable unscaled.
     */
    private Scale scaleOf(final String variableName) {
        final var scale = scales.get(Objects.requireNonNull(variableName, "name"));
        if (scale == null) {
            throw new IllegalArgumentException("Unknown normalized variable: " + variableName);
        }
        return scale;
    }

    /**
     * Rebuilds the tree bottom-up and reuses constant nodes as they are. Each variable occurrence
     * goes to rewriter together with its node, so the rewriter can wrap it. A HistoryExpression
     * becomes a DELAY HistoryFunctionExpression over the rewritten variable with the same lag, so
     * lagged references get the same affine substitution as current ones. Template placeholders
     * have no variable to scale and are rejected.
     */
    private static Expression rewriteVariables(final Expression expression, final ExpressionRewriter rewriter) {
        return switch (expression) {
            case ConstantExpression constant -> constant;
            case NamedConstantExpression namedConstant -> namedConstant;
            case VariableExpression variable -> rewriter.rewrite(variable.name(), variable);
            case UnaryExpression unary -> new UnaryExpression(
                    unary.operator(), rewriteVariables(unary.operand(), rewriter));
            case BinaryExpression binary -> new BinaryExpression(
                    binary.operator(), rewriteVariables(binary.left(), rewriter),
                    rewriteVariables(binary.right(), rewriter));
            case FunctionExpression function -> {
                final var arguments = new ArrayList<Expression>(function.arguments().size());
                for (final Expression argument : function.arguments()) {
                    arguments.add(rewriteVariables(argument, rewriter));
                }
                yield new FunctionExpression(function.functionName(), arguments);
            }
            case HistoryFunctionExpression history -> new HistoryFunctionExpression(
                    history.function(), rewriteVariables(history.source(), rewriter),
                    history.parameter(), history.maximumHistory());
            case HistoryExpression history -> new HistoryFunctionExpression(
                    HistoryFunction.DELAY,
                    rewriter.rewrite(history.variableName(),
                            new VariableExpression(history.variableName())),
                    history.lag());
            case TemplatePlaceholderExpression placeholder ->
                    throw new IllegalArgumentException("Template placeholders cannot be normalized");
        };
    }

    private static Scale computeInputScale(
            final RegressionDataset training, final int variable, final CancellationToken cancellationToken) {
        // The first pass finds the largest magnitude. Dividing by it in the second pass keeps
        // every scaled value within [-1, 1], so squared deviations cannot overflow even near
        // Double.MAX_VALUE. A column of zeros, or no rows at all, gives IDENTITY, which also
        // guarantees count > 0 in makeScale.
        var maximumAbsolute = 0.0;
        for (var row = 0; row < training.rowCount(); row++) {
            if ((row & 1023) == 0) cancellationToken.throwIfCancelled();
            maximumAbsolute = Math.max(maximumAbsolute, Math.abs(training.inputValue(variable, row)));
        }
        if (maximumAbsolute == 0.0) return Scale.IDENTITY;
        var mean = 0.0;
        var sumSquares = 0.0;
        var count = 0;
        for (var row = 0; row < training.rowCount(); row++) {
            if ((row & 1023) == 0) cancellationToken.throwIfCancelled();
            // Welford's running update: the mean moves by delta / count, and the sum of squared
            // deviations grows by delta * (scaled - newMean), rounded once by fma. Example: 2, 4,
            // 6 with maximum 6 scale to 1/3, 2/3, 1 and end at mean 2/3 and sum 2/9.
            count++;
            final var scaled = training.inputValue(variable, row) / maximumAbsolute;
            final var delta = scaled - mean;
            mean += delta / count;
            sumSquares = Math.fma(delta, scaled - mean, sumSquares);
        }
        return makeScale(mean, sumSquares, maximumAbsolute, count);
    }

    /**
     * Same two-pass fit as computeInputScale, over the target values.
     */
    private static Scale computeTargetScale(
            final RegressionDataset training, final CancellationToken cancellationToken) {
        var maximumAbsolute = 0.0;
        for (var row = 0; row < training.rowCount(); row++) {
            if ((row & 1023) == 0) cancellationToken.throwIfCancelled();
            maximumAbsolute = Math.max(maximumAbsolute, Math.abs(training.targetValue(row)));
        }
        // A target of all zeros keeps IDENTITY, so its normalized values equal the raw ones.
        if (maximumAbsolute == 0.0) return Scale.IDENTITY;
        var mean = 0.0;
        var sumSquares = 0.0;
        var count = 0;
        for (var row = 0; row < training.rowCount(); row++) {
            if ((row & 1023) == 0) cancellationToken.throwIfCancelled();
            count++;
            final var scaled = training.targetValue(row) / maximumAbsolute;
            final var delta = scaled - mean;
            mean += delta / count;
            sumSquares = Math.fma(delta, scaled - mean, sumSquares);
        }
        return makeScale(mean, sumSquares, maximumAbsolute, count);
    }

    private static Scale makeScale(
            final double scaledMean, final double sumOfSquaredDeviations, final double maximumAbsolute, final int count) {
        // Mean and deviation were measured on values divided by maximumAbsolute and are multiplied
        // back here; the clamp stops rounding from pushing the scaled mean past ±1. For 2, 4, 6
        // the mean is 2/3 * 6 = 4.
        final var mean = Math.clamp(scaledMean, -1.0, 1.0) * maximumAbsolute;
        // Divides by count rather than count - 1, which gives the population variance; for 2, 4, 6
        // it is (2/9) / 3 = 2/27.
        final var variance = sumOfSquaredDeviations / count;
        // A constant column keeps its mean but gets scale 1.0, so its normalized values become 0
        // without a division by zero.
        if (variance == 0.0) return new Scale(mean, 1.0);
        if (!Double.isFinite(variance) || variance < 0.0) return new Scale(mean, 1.0);
        // Scaled values lie in [-1, 1], so the variance can exceed 1 only through rounding, which
        // min caps. For 2, 4, 6 this gives sqrt(2/27) * 6 ≈ 1.633. A product that underflows to 0
        // becomes Double.MIN_VALUE, because the Scale constructor demands a strictly positive
        // scale.
        double standardDeviation = Math.sqrt(Math.min(1.0, variance)) * maximumAbsolute;
        if (!Double.isFinite(standardDeviation)) {
            standardDeviation = 1.0;
        } else if (standardDeviation == 0.0) {
            standardDeviation = Double.MIN_VALUE;
        }
        return new Scale(mean, standardDeviation);
    }

    /** Reversible affine mapping normalized = (raw - mean) / scale. */
    public record Scale(double mean, double scale) {
        private static final Scale IDENTITY = new Scale(0.0, 1.0);

        /**
         * Requiring a finite, strictly positive scale keeps normalize from dividing by zero or
         * infinity.
         */
        public Scale {
            if (!Double.isFinite(mean)
                    || !Double.isFinite(scale)
                    || scale <= 0.0) {
                throw new IllegalArgumentException(
                        "Normalization scale must be finite and positive");
            }
        }

        public double normalize(final double value) {
            final var centered = value - mean;
            // When value - mean overflows to infinity, each term is divided first instead, which
            // can stay finite when the scale is large.
            return Double.isFinite(centered) ? centered / scale : value / scale - mean / scale;
        }

        public double denormalize(final double value) {
            // Computes value * scale + mean with a single rounding.
            return Math.fma(value, scale, mean);
        }
    }

    /**
     * Callback for rewriteVariables: takes a variable's name and its node and returns the subtree
     * that replaces it.
     */
    @FunctionalInterface
    private interface ExpressionRewriter {
        Expression rewrite(String name, VariableExpression variable);
    }
}
