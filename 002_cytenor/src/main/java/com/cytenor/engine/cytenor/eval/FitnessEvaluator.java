/*
 * Scores candidate expressions against the target column of one regression dataset. Each scoring
 * call first checks the expression's shape: compile limits, the function allowlist, and limits on
 * complexity, depth, constants and variables. It then gets predictions in one of three ways: a
 * batch pass, a compiled program run row by row, or an array the caller supplies. It rejects the
 * candidate at the first non-finite prediction or residual. An optional objective threshold
 * becomes a bound on the running loss sum, so hopeless candidates stop early. Surviving
 * predictions go through one normalized pass that yields every metric plus a rounded output hash,
 * and the selected metric becomes a lower-is-better objective.
 */
package com.cytenor.engine.cytenor.eval;

import com.cytenor.engine.api.search.CancellationToken;
import com.cytenor.engine.cytenor.data.RegressionDataset;
import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.BinaryOperator;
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

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Deterministic full-dataset regression evaluator for candidate expressions.
 */
public final class FitnessEvaluator {
    /**
     * Relative rounding step for the output hash. Scaled outputs below 1 are rounded to multiples
     * of 1e-9, and larger ones to 1e-9 times their own size, so nearly equal predictions hash
     * alike.
     */
    private static final double EPSILON = 1.0e-9d;

    private final RegressionDataset dataset;
    private final MetricKind metricKind;
    /**
     * Maps an identifier to its weight and is immutable after copyWeights. Any identifier absent
     * here uses the default weight that its node kind passes to weightOf.
     */
    private final Map<String, Integer> complexityWeights;
    /**
     * Binary, function and history nodes whose identifier is absent from this set mark the
     * candidate invalid. Binary operators map to identifiers such as "add" or "square" through
     * binaryFunctionId.
     */
    private final Set<String> allowedFunctions;
    private final StructuralConstraints constraints;
    private final CancellationToken cancellationToken;
    /**
     * Computed once at construction from all targets, so no scoring call rescans the target column
     * for its scale, mean or spread.
     */
    private final TargetStatistics targetStatistics;

    /** Reused per-thread prediction storage; predictions are fully overwritten before they are read. */
    private final ThreadLocal<Buffers> buffers = ThreadLocal.withInitial(Buffers::new);

    /** Creates an evaluator with the default complexity weights and function allowlist. */
    public FitnessEvaluator(
            RegressionDataset dataset,
            MetricKind metricKind) {
        // An empty weight map means every node keeps the default weight handed to weightOf.
        // Constraints are unbounded and the token is CancellationToken.NONE.
        this(
                dataset,
                metricKind,
                Map.of(),
                defaultAllowedFunctions(),
                StructuralConstraints.unbounded(),
                CancellationToken.NONE);
    }

    /** Creates a default evaluator that checks cooperative cancellation regularly. */
    public FitnessEvaluator(
            RegressionDataset dataset,
            MetricKind metricKind,
            CancellationToken cancellationToken) {
        // Same defaults as the two-argument form, but the given token is polled during
        // construction and in every row loop.
        this(
                dataset,
                metricKind,
                Map.of(),
                defaultAllowedFunctions(),
                StructuralConstraints.unbounded(),
                cancellationToken);
    }

    /** Creates an evaluator with explicit complexity weights and the default function allowlist. */
    public FitnessEvaluator(
            RegressionDataset dataset,
            MetricKind metricKind,
            Map<String, Integer> complexityWeights,
            StructuralConstraints constraints,
            CancellationToken cancellationToken) {
        this(
                dataset,
                metricKind,
                complexityWeights,
                defaultAllowedFunctions(),
                constraints,
                cancellationToken);
    }

    /** Creates an evaluator with explicit complexity weights and function allowlist. */
    public FitnessEvaluator(
            RegressionDataset dataset,
            MetricKind metricKind,
            Map<String, Integer> complexityWeights,
            Set<String> allowedFunctions,
            StructuralConstraints constraints,
            CancellationToken cancellationToken) {
        this.dataset = Objects.requireNonNull(dataset, "dataset");
        this.metricKind = Objects.requireNonNull(metricKind, "metric");
        // Both copies reject blank names, and the weights copy also rejects null or negative
        // weights. The immutable results keep later changes to the caller's collections from
        // affecting scoring.
        this.complexityWeights = copyWeights(complexityWeights);
        this.allowedFunctions = copyAllowed(allowedFunctions);
        this.constraints = Objects.requireNonNull(constraints, "constraints");
        this.cancellationToken = Objects.requireNonNull(cancellationToken, "cancellationToken");
        // Runs last, after every field is set. It scans every target row and may throw
        // CancellationException, so construction itself honours the token.
        this.targetStatistics = computeTargetStatistics(
                dataset,
                cancellationToken);
    }

    /** Evaluates one candidate on every dataset row. */
    public Optional<FitnessEvaluation> evaluate(Expression expression) {
        // An infinite threshold makes toSseBound return +∞, so no running-loss check runs. The
        // result is empty only when a structural check, a non-finite value or a metric overflow
        // rejects the candidate.
        return evaluateCompiled(expression, Double.POSITIVE_INFINITY).evaluation();
    }

    /** Evaluates every row and returns rejection metadata when the candidate is not finite. */
    public FitnessEvaluationAttempt evaluateAttempt(Expression expression) {
        // Same pass as evaluate, but it also reports rows evaluated. With no bound, the
        // threshold-stop flag can never be set here.
        return evaluateCompiled(expression, Double.POSITIVE_INFINITY);
    }

    /**
     * Evaluates a candidate and stops as soon as the running loss exceeds
     * the selected MAE, MSE, RMSE or SSE threshold. Other metrics ignore
     * the threshold.
     */
    public FitnessEvaluationAttempt evaluateWithThreshold(
            Expression expression,
            double objectiveThreshold) {
        // An infinite threshold is the internal signal for "no threshold", so callers may not pass
        // one. NaN or a negative value would make the bound comparison meaningless.
        if (!Double.isFinite(objectiveThreshold) || objectiveThreshold < 0.0d) {
            throw new IllegalArgumentException(
                    "objectiveThreshold must be finite and non-negative");
        }
        return evaluateCompiled(expression, objectiveThreshold);
    }

    /**
     * Evaluates precomputed predictions on every dataset row without
     * recompiling the expression. Compilation limits and structural
     * constraints are checked; the domain prefilter is not applied.
     * Callers must pass predictions generated from this evaluator's dataset.
     */
    public FitnessEvaluationAttempt evaluatePredictions(
            Expression expression,
            double[] predictions) {
        // validateCandidate is true because the predictions say nothing about the expression's
        // shape. canCompile and the structural constraints are re-run on it.
        return evaluateWithPredictions(
                expression, predictions, Double.POSITIVE_INFINITY, true);
    }

    /**
     * Evaluates precomputed predictions with objective-threshold early
     * rejection; otherwise identical to {@link #evaluatePredictions}.
     */
    public FitnessEvaluationAttempt evaluatePredictionsWithThreshold(
            Expression expression,
            double[] predictions,
            double objectiveThreshold) {
        if (!Double.isFinite(objectiveThreshold) || objectiveThreshold < 0.0d) {
            throw new IllegalArgumentException(
                    "objectiveThreshold must be finite and non-negative");
        }
        return evaluateWithPredictions(
                expression, predictions, objectiveThreshold, true);
    }

    /**
     * Internal hot-path variant for callers that validated canonicalization
     * and structural constraints before reusing precomputed predictions.
     */
    FitnessEvaluationAttempt evaluatePredictionsTrusted(
            Expression expression, double[] predictions) {
        // validateCandidate false skips canCompile and the constraint checks. The length check,
        // the finiteness checks and the metric pass still run.
        return evaluateWithPredictions(
                expression, predictions, Double.POSITIVE_INFINITY, false);
    }

    public boolean matchesDataset(RegressionDataset candidateDataset) {
        // Compares by reference, so an equal but separately built dataset does not match.
        return dataset == Objects.requireNonNull(
                candidateDataset, "candidateDataset");
    }

    private void checkCancelled() {
        checkCancellation(cancellationToken);
    }

    private static void checkCancellation(CancellationToken token) {
        // isInterrupted reads the flag without clearing it, so an interrupted worker keeps failing
        // every later check as well.
        token.throwIfCancelled();
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException(
                    "Fitness evaluation worker interrupted");
        }
    }

    /**
     * Validates the expression, then evaluates it on every row either in
     * batch form or through a compiled program.
     */
    private FitnessEvaluationAttempt evaluateCompiled(
            Expression expression, double objectiveThreshold) {
        Objects.requireNonNull(expression, "expression");
        if (!canCompile(expression)) {
            // Rejections before any row is read report zero rows evaluated and no threshold stop.
            return rejected(0, false);
        }
        // Stats are needed even for batchable expressions, because only they enforce the allowlist
        // and the constant, variable and complexity limits.
        ComplexityStats stats = collectStats(expression);
        if (!isWithinConstraints(stats)) {
            return rejected(0, false);
        }
        // Candidates the domain prefilter rejects are discarded before any
        // of the dataset rows are touched.
        if (DomainPrefilter.rejects(expression)) {
            return rejected(0, false);
        }

        // Batchable expressions are evaluated in one pass; the rest are
        // compiled once and evaluated row by row.
        CompiledProgram program;
        // The batch result lands in this thread's reused buffer and is then scored like
        // caller-supplied predictions. Passing false avoids repeating the structural checks just
        // done.
        if (BatchEvaluator.canBatch(expression)) {
            double[] predictions = buffers.get().ensurePredictions(
                    dataset.rowCount());
            BatchEvaluator.evaluateBatch(
                    expression, dataset, predictions, cancellationToken);
            return evaluateWithPredictions(
                    expression, predictions, objectiveThreshold, false);
        }
        // A build failure signalled by IllegalArgumentException counts as an ordinary rejection
        // rather than an error.
        try {
            program = CompiledProgram.build(expression, dataset);
        } catch (IllegalArgumentException rejection) {
            return rejected(0, false);
        }
        Buffers scratch = buffers.get();
        double[] predictions = scratch.ensurePredictions(dataset.rowCount());
        // The scratch slots are sized once for this program and shared by every row of the loop.
        double[] slots = scratch.ensureProgram(program.getScratchSize());
        program.checkEvaluation(dataset, slots);
        double maxPredictionMagnitude = 0.0d;
        double maxErrorMagnitude = 0.0d;
        // MAE, MSE, RMSE and SSE are monotone in the running loss sum, so
        // once the partial sum exceeds the bound the threshold can never
        // be met — stop there. Other metrics have no bound.
        double sseBound = toSseBound(objectiveThreshold);
        // The accumulator exists only when the bound is finite. When it is null, all per-row loss
        // work below is skipped.
        KahanSum rejectionSse =
                Double.isFinite(sseBound) ? new KahanSum() : null;
        for (int row = 0; row < dataset.rowCount(); row++) {
            // The mask is zero at rows 0, 256, 512 and so on, so cancellation is polled every 256
            // rows and at least once for any non-empty dataset.
            if ((row & 255) == 0) {
                checkCancellation(cancellationToken);
            }
            double prediction = program.evaluateRow(dataset, row, slots);
            if (!Double.isFinite(prediction)) {
                // rowsEvaluated includes the failing row, so a NaN at row 0 reports 1. This is not
                // a threshold stop.
                return rejected(row + 1, false);
            }
            double residual = prediction - dataset.targetValue(row);
            // Finite operands can still overflow, for example a prediction of 1.5e308 against a
            // target of -1.5e308.
            if (!Double.isFinite(residual)) {
                return rejected(row + 1, false);
            }
            // Stored only after both checks pass. Rows beyond an early return keep older values,
            // and a rejected attempt never reads them.
            predictions[row] = prediction;
            // These maxima become the divisors computeMetrics uses to keep its sums in range.
            maxPredictionMagnitude = Math.max(
                    maxPredictionMagnitude, Math.abs(prediction));
            maxErrorMagnitude =
                    Math.max(maxErrorMagnitude, Math.abs(residual));
            if (rejectionSse != null) {
                // MAE's bound is on the sum of absolute errors, so it adds |residual|. RMSE, MSE
                // and SSE add residual squared.
                double rowLoss =
                        metricKind == MetricKind.MAE
                                ? Math.abs(residual)
                                : residual * residual;
                // A finite residual above about 1.34e154 in size squares to infinity. Only the
                // bounded path computes this, so it is reported as a threshold stop.
                if (!Double.isFinite(rowLoss)) {
                    return rejected(row + 1, true);
                }
                rejectionSse.add(rowLoss);
                double partial = rejectionSse.value();
                // nextUp allows one unit in the last place of slack, so a sum that equals the
                // bound up to rounding still passes. With RMSE 0.5 on 100 rows the bound is 25,
                // and the pass stops at the first partial sum above it.
                if (!Double.isFinite(partial)
                        || partial > Math.nextUp(sseBound)) {
                    return rejected(row + 1, true);
                }
            }
        }
        // Reaching here means every row produced a finite prediction and residual, and the buffer
        // holds all of them.
        return attemptFromMetrics(
                predictions, maxPredictionMagnitude, maxErrorMagnitude);
    }

    /**
     * Evaluates precomputed predictions. Checks mirror the
     * compiled-program pass — first non-finite prediction, then first
     * non-finite error, both reported with rowsEvaluated = row + 1 —
     * followed by the same threshold test on the running loss sum.
     */
    private FitnessEvaluationAttempt evaluateWithPredictions(
            Expression expression,
            double[] predictions,
            double objectiveThreshold,
            boolean validateCandidate) {
        Objects.requireNonNull(expression, "expression");
        Objects.requireNonNull(predictions, "prediction");
        // Longer arrays are accepted; only the first rowCount entries are read.
        if (predictions.length < dataset.rowCount()) {
            throw new IllegalArgumentException(
                    "Prediction array must fit every dataset row");
        }
        if (validateCandidate) {
            if (!canCompile(expression)) {
                return rejected(0, false);
            }
            ComplexityStats stats = collectStats(expression);
            if (!isWithinConstraints(stats)) {
                return rejected(0, false);
            }
        }

        double maxPredictionMagnitude = 0.0d;
        double maxErrorMagnitude = 0.0d;
        double sseBound = toSseBound(objectiveThreshold);
        KahanSum rejectionSse =
                Double.isFinite(sseBound) ? new KahanSum() : null;
        // Same checks and bound as the compiled loop, but predictions are only read, so the
        // caller's array is left as it was.
        for (int row = 0; row < dataset.rowCount(); row++) {
            if ((row & 255) == 0) {
                checkCancellation(cancellationToken);
            }
            double prediction = predictions[row];
            if (!Double.isFinite(prediction)) {
                return rejected(row + 1, false);
            }
            double residual = prediction - dataset.targetValue(row);
            if (!Double.isFinite(residual)) {
                return rejected(row + 1, false);
            }
            maxPredictionMagnitude = Math.max(
                    maxPredictionMagnitude, Math.abs(prediction));
            maxErrorMagnitude =
                    Math.max(maxErrorMagnitude, Math.abs(residual));
            if (rejectionSse != null) {
                double rowLoss =
                        metricKind == MetricKind.MAE
                                ? Math.abs(residual)
                                : residual * residual;
                if (!Double.isFinite(rowLoss)) {
                    return rejected(row + 1, true);
                }
                rejectionSse.add(rowLoss);
                double partial = rejectionSse.value();
                if (!Double.isFinite(partial)
                        || partial > Math.nextUp(sseBound)) {
                    return rejected(row + 1, true);
                }
            }
        }
        return attemptFromMetrics(
                predictions, maxPredictionMagnitude, maxErrorMagnitude);
    }

    /** Metric block shared by the precomputed-prediction and compiled paths. */
    private FitnessEvaluationAttempt attemptFromMetrics(
            double[] predictions,
            double maxPredictionMagnitude,
            double maxErrorMagnitude) {
        // null means an overflow while computing metrics. It is rejected as a full pass, with
        // rowCount rows evaluated and no threshold stop.
        MetricValues metrics = computeMetrics(
                predictions, maxPredictionMagnitude, maxErrorMagnitude);
        if (metrics == null) {
            return rejected(dataset.rowCount(), false);
        }
        double metricValue = switch (metricKind) {
            case RMSE -> metrics.rmse;
            case MSE -> metrics.mse;
            case MAE -> metrics.mae;
            case NMSE -> metrics.nmse;
            case SSE -> metrics.sse;
            case R_SQUARED -> metrics.rSquared;
            case SQUARED_CORRELATION -> metrics.squaredCorrelation;
            case PEARSON -> metrics.pearson;
            case HYBRID -> metrics.hybrid;
            default -> throw new IllegalStateException("Unhandled metric " + metricKind);
        };
        // Score-like metrics are flipped so that lower fitness is always better, while the
        // metric value keeps the raw value. An R² of 0.9 becomes fitness 0.1, and a negative R² gives
        // fitness above 1.
        double objectiveValue = switch (metricKind) {
            case R_SQUARED, SQUARED_CORRELATION ->
                    1.0d - metricValue;
            // A Pearson of -0.5 gives fitness 1.5. A perfect positive correlation gives 0.
            case PEARSON -> 1.0d - metricValue;
            default -> metricValue;
        };
        // computeMetrics does not check the hybrid value itself, so a non-finite hybrid or flipped
        // objective is caught here.
        if (!Double.isFinite(metricValue) || !Double.isFinite(objectiveValue)) {
            return rejected(dataset.rowCount(), false);
        }

        // Diagnostics always carry RMSE, MAE, R² and Pearson, whichever metric is selected, plus
        // the largest absolute residual.
        FitnessDiagnostics diagnostics = new FitnessDiagnostics(
                metrics.rmse,
                metrics.mae,
                metrics.rSquared,
                metrics.pearson,
                maxErrorMagnitude);
        // The evaluation gets a freshly allocated sample of errors, not the reused buffer. It
        // therefore stays valid after this thread's next evaluation overwrites that buffer.
        return new FitnessEvaluationAttempt(
                Optional.of(new FitnessEvaluation(
                        objectiveValue,
                        metricValue,
                        diagnostics,
                        absoluteErrors(predictions),
                        metrics.semanticHash,
                        dataset.rowCount())),
                dataset.rowCount(),
                false);
    }

    /**
     * The largest running-loss bound equivalent to a finite input threshold
     * for a metric monotone in that sum (MAE, MSE, RMSE, SSE), or +∞
     * otherwise. For MAE the running sum is the sum of absolute errors.
     */
    private double toSseBound(double objectiveThreshold) {
        if (!Double.isFinite(objectiveThreshold)) {
            return Double.POSITIVE_INFINITY;
        }
        // Example with 100 rows: RMSE 0.5 gives 0.25 × 100 = 25; MSE 0.5 and MAE 0.5 each give 50;
        // SSE is used as is. NMSE, R², correlation, Pearson and HYBRID get +∞ and never stop
        // early.
        return switch (metricKind) {
            case RMSE -> scaleByCount(
                    objectiveThreshold * objectiveThreshold,
                    dataset.rowCount());
            case MSE -> scaleByCount(objectiveThreshold, dataset.rowCount());
            case MAE -> scaleByCount(objectiveThreshold, dataset.rowCount());
            case SSE -> objectiveThreshold;
            default -> Double.POSITIVE_INFINITY;
        };
    }

    private static double scaleByCount(double value, int rowCount) {
        // An overflowing product becomes +∞, which the callers treat as no bound. The threshold
        // check is then dropped rather than applied with a wrong value.
        double scaled = value * rowCount;
        return Double.isFinite(scaled) ? scaled : Double.POSITIVE_INFINITY;
    }

    private static FitnessEvaluationAttempt rejected(
            int rowsEvaluated, boolean stoppedByThreshold) {
        return new FitnessEvaluationAttempt(
                Optional.empty(), rowsEvaluated, stoppedByThreshold);
    }

    /** Returns the configured structural complexity. */
    public int complexityOf(Expression expression) {
        Objects.requireNonNull(expression, "expression");
        // Integer.MAX_VALUE signals a compile-limit failure. Otherwise the complexity is returned
        // even for an expression that is invalid for other reasons, such as a disallowed function.
        if (!canCompile(expression)) {
            return Integer.MAX_VALUE;
        }
        return collectStats(expression).complexity;
    }

    /** Returns complexity only for an expression admitted by every configured structural limit. */
    public int complexityIfValid(Expression expression) {
        Objects.requireNonNull(expression, "expression");
        if (!canCompile(expression)) {
            return Integer.MAX_VALUE;
        }
        ComplexityStats stats = collectStats(expression);
        // Also Integer.MAX_VALUE when any constraint fails. Complexity itself saturates at that
        // value, so a huge sum reads the same way.
        return isWithinConstraints(stats) ? stats.complexity : Integer.MAX_VALUE;
    }

    /** Returns whether an expression satisfies all structural evaluation constraints. */
    public boolean isAdmissible(Expression expression) {
        Objects.requireNonNull(expression, "expression");
        if (!canCompile(expression)) {
            return false;
        }
        return isWithinConstraints(collectStats(expression));
    }

    /**
     * Fits the least-squares slope and intercept of the expression's
     * response against the target and returns the expression scaled and
     * shifted by them, simplified. Returns the expression unchanged when
     * it cannot be evaluated or the fit is not finite.
     */
    public Expression fitAffine(Expression expression) {
        Objects.requireNonNull(expression, "expression");
        if (constraints.integerConstantsOnly() || !canCompile(expression)) {
            // A rescale would turn an integer-only model into a
            // continuous one.
            return expression;
        }
        Buffers scratch = buffers.get();
        // The prediction buffer is reused as raw-output storage, so this call overwrites whatever
        // an earlier evaluation on this thread left there.
        double[] raw = scratch.ensurePredictions(dataset.rowCount());
        CompiledProgram program = null;
        // The batch path fills raw up front, while the compiled path fills it inside the loop
        // below. A null program marks which path was taken.
        if (BatchEvaluator.canBatch(expression)) {
            BatchEvaluator.evaluateBatch(
                    expression, dataset, raw, cancellationToken);
        } else {
            try {
                program = CompiledProgram.build(expression, dataset);
            } catch (IllegalArgumentException rejection) {
                return expression;
            }
        }
        // slots stays null on the batch path and is used only when program is non-null.
        double[] slots = program == null ? null : scratch.ensureProgram(
                program.getScratchSize());
        if (program != null) {
            program.checkEvaluation(dataset, slots);
        }
        double rawMagnitude = 0.0d;
        for (int row = 0; row < dataset.rowCount(); row++) {
            if ((row & 255) == 0) {
                checkCancelled();
            }
            double value = program == null
                    ? raw[row]
                    : program.evaluateRow(dataset, row, slots);
            // Any non-finite output abandons the fit and returns the input expression untouched.
            if (!Double.isFinite(value)) {
                return expression;
            }
            raw[row] = value;
            rawMagnitude = Math.max(rawMagnitude, Math.abs(value));
        }
        if (rawMagnitude == 0.0d) {
            // The expression response is exactly zero on the dataset;
            // the optimal affine fit is the target mean.
            return new ConstantExpression(targetStatistics.mean);
        }
        // All-zero targets use scale 1 so the division below is defined.
        double targetScale = targetStatistics.magnitude == 0.0d
                ? 1.0d
                : targetStatistics.magnitude;
        // Both series are divided by their largest magnitude, so every value is in [-1, 1] and the
        // running sums stay well inside double range.
        BivariateStats regression = new BivariateStats();
        for (int row = 0; row < dataset.rowCount(); row++) {
            if ((row & 4095) == 0) {
                checkCancelled();
            }
            regression.add(
                    raw[row] / rawMagnitude,
                    dataset.targetValue(row) / targetScale);
        }
        double variance = regression.varianceX();
        // Written as !(variance > 0) so that a NaN variance also takes this branch.
        if (!(variance > 0.0d) || !Double.isFinite(variance)) {
            // The expression does not vary on this dataset; the best
            // predictor is the constant mean.
            return new ConstantExpression(targetStatistics.mean);
        }
        // Converts the normalized slope back to raw units by multiplying by targetScale over
        // rawMagnitude. If the raw output is x and the target is 2x + 1, this yields 2.
        double slope = (targetScale / rawMagnitude)
                * (regression.covariance() / variance);
        // Intercept is target mean minus slope times raw mean, in original units, with a single
        // rounding through fma. In the 2x + 1 example it is 1, giving ADD(1, MULTIPLY(2,
        // expression)) before simplify.
        double intercept = Math.fma(
                -slope,
                regression.meanXValue() * rawMagnitude,
                regression.meanYValue() * targetScale);
        if (!Double.isFinite(slope) || !Double.isFinite(intercept)) {
            // Finite row outputs can still produce a pathological
            // regression sum; keep the expression as it is.
            return expression;
        }
        // A zero slope means the expression adds nothing linear, so only the constant intercept is
        // returned.
        if (slope == 0.0d) {
            return new ConstantExpression(intercept);
        }
        // A slope of exactly 1 and an intercept of exactly 0 skip their wrappers. An already
        // fitted expression then comes back only simplified.
        Expression scaled = slope == 1.0d
                ? expression
                : new BinaryExpression(
                        BinaryOperator.MULTIPLY,
                        new ConstantExpression(slope),
                        expression);
        Expression result = intercept == 0.0d
                ? scaled
                : new BinaryExpression(
                        BinaryOperator.ADD,
                        new ConstantExpression(intercept),
                        scaled);
        return result.simplify();
    }

    private MetricValues computeMetrics(
            double[] predictions,
            double maxPredictionMagnitude,
            double maxErrorMagnitude) {
        // Each absolute error is divided by maxErrorMagnitude, so every term added is in [0, 1].
        // The sums are rescaled after the loop.
        KahanSum errorSumForMae = new KahanSum();
        KahanSum errorSumForMse = new KahanSum();
        BivariateStats predictionStats = new BivariateStats();
        // Predictions (already checked finite) and targets are divided
        // by their magnitude scales before accumulation, so no
        // intermediate sum can overflow. The targets' scale is known
        // before the pass; the prediction pass tracked the largest
        // finite magnitude, and every scaled value is within [-1, 1].
        double targetScale = targetStatistics.magnitude == 0.0d
                ? 1.0d
                : targetStatistics.magnitude;
        double predictionScale = maxPredictionMagnitude == 0.0d
                ? 1.0d
                : maxPredictionMagnitude;
        // Outputs are hashed relative to the target's size. The 1e-12 floor avoids dividing by
        // zero when every target is zero.
        double outputScale = Math.max(
                targetStatistics.magnitude, 1e-12);
        // Starting value for the per-row xor-and-multiply hash below.
        long outputHash = 0xcbf29ce484222325L;
        for (int row = 0; row < dataset.rowCount(); row++) {
            if ((row & 4095) == 0) {
                checkCancelled();
            }
            double error = predictions[row] - dataset.targetValue(row);
            // When every residual is exactly zero, both sums stay zero and rmse and mae are set to
            // 0 directly, which avoids 0/0.
            if (maxErrorMagnitude != 0.0d) {
                double normalizedError = Math.abs(error)
                        / maxErrorMagnitude;
                errorSumForMae.add(normalizedError);
                errorSumForMse.add(normalizedError * normalizedError);
            }
            predictionStats.add(
                    dataset.targetValue(row) / targetScale,
                    predictions[row] / predictionScale);
            double scaledOutput = predictions[row] / outputScale;
            // Dividing by a tiny outputScale can overflow; the unscaled prediction is hashed
            // instead.
            if (!Double.isFinite(scaledOutput)) {
                scaledOutput = predictions[row];
            }
            double quantum =
                    EPSILON * Math.max(1.0d, Math.abs(scaledOutput));
            double rounded = Math.rint(scaledOutput / quantum) * quantum;
            // -0.0 == 0.0 is true, but their bit patterns differ, so forcing +0.0 makes both zeros
            // hash alike.
            if (rounded == 0.0d) {
                rounded = 0.0d;
            }
            // Each row's rounded bits are offset by the row index times an odd constant before
            // mixing, so equal values in different rows differ. The chained xor and multiply make
            // row order matter.
            outputHash =
                    (outputHash
                                    ^ splitMix64(
                                            Double.doubleToLongBits(rounded)
                                                    + row
                                                            * 0x9e3779b97f4a7c15L))
                            * 0x100000001b3L;
        }
        double sse = errorSumForMse.value();
        // Example: residuals 2 and -4 give a largest error of 4 and normalized squares 0.25 and 1,
        // summing to 1.25. rmse = 4 × sqrt(1.25 / 2) ≈ 3.162 = sqrt(10), and mae = 4 × 1.5 / 2 =
        // 3.
        double rmse = maxErrorMagnitude == 0.0d
                ? 0.0d
                : maxErrorMagnitude
                        * Math.sqrt(sse / dataset.rowCount());
        double mae = maxErrorMagnitude == 0.0d
                ? 0.0d
                : maxErrorMagnitude
                        * (errorSumForMae.value() / dataset.rowCount());
        if (!Double.isFinite(rmse) || !Double.isFinite(mae)) {
            // Finite inputs can still overflow extreme metric products.
            // Reject this candidate instead of ordering NaN objectives.
            return null;
        }
        boolean exactZeroError = maxErrorMagnitude == 0.0d;
        // Both inputs are sums, not divided by count. The count cancels in covariance over spread,
        // so the ratio is the correlation.
        double predictionSpread = Math.sqrt(
                predictionStats.varianceX()
                        * predictionStats.varianceY());
        // Zero spread means constant predictions or constant targets. Pearson is 1 for an exact
        // fit and 0 otherwise, and the clamp absorbs rounding past ±1.
        double pearson = predictionSpread == 0.0d
                ? exactZeroError ? 1.0d : 0.0d
                : Math.clamp(
                        predictionStats.covariance() / predictionSpread,
                        -1.0d,
                        1.0d);
        double nmse;
        double r2;
        // A constant target leaves no variance to normalize by. R² is 1 only for an exact fit, and
        // nmse falls back to rmse over max(1, |mean|).
        if (targetStatistics.centeredSquares == 0.0d) {
            r2 = exactZeroError ? 1.0d : 0.0d;
            nmse = exactZeroError
                    ? 0.0d
                    : rmse / Math.max(1.0d, Math.abs(targetStatistics.mean));
        } else {
            // The squared error sum is in units of the largest error squared, and centeredSquares
            // is in units of target magnitude squared. Squaring this therefore gives SSE/SST: SSE
            // 10 and SST 40 give 0.5, so R² is 0.75.
            double scaledRmse = (maxErrorMagnitude / targetScale)
                    * Math.sqrt(sse / targetStatistics.centeredSquares);
            nmse = scaledRmse;
            r2 = Math.fma(-scaledRmse, scaledRmse, 1.0d);
        }
        // Hybrid uses the unsquared ratio. The NMSE field below receives its square.
        double hybrid = nmse + (1.0d - pearson);
        double mse = rmse * rmse;
        // Restores the raw sum of squared errors, which is mse times the row count.
        double totalSquaredErrors = mse * dataset.rowCount();
        double squaredNmse = nmse * nmse;
        double squaredCorrelation = pearson * pearson;
        if (!Double.isFinite(r2) || !Double.isFinite(pearson)
                || !Double.isFinite(mse)
                || !Double.isFinite(totalSquaredErrors)
                || !Double.isFinite(squaredNmse)
                || !Double.isFinite(squaredCorrelation)) {
            return null;
        }
        // The final mix folds in the row count, so equal outputs over datasets of different
        // lengths hash differently.
        return new MetricValues(
                rmse,
                mse,
                mae,
                squaredNmse,
                totalSquaredErrors,
                r2,
                squaredCorrelation,
                pearson,
                hybrid,
                splitMix64(outputHash ^ dataset.rowCount()));
    }

    private double[] absoluteErrors(double[] predictions) {
        // When rows exceed the cap, errors are sampled evenly. Reducing 10 rows to 4 samples rows
        // 0, 2, 5 and 7.
        int count = Math.min(FitnessEvaluation.MAXIMUM_CASE_ERRORS, dataset.rowCount());
        double[] errors = new double[count];
        for (int sample = 0; sample < count; sample++) {
            // long arithmetic keeps sample × rowCount from overflowing int. The first sample is
            // always row 0.
            int row = (int) (((long) sample * dataset.rowCount()) / count);
            errors[sample] = Math.abs(predictions[row] - dataset.targetValue(row));
        }
        return errors;
    }

    private ComplexityStats collectStats(Expression expression) {
        ComplexityStats stats = new ComplexityStats();
        // accumulate returns the subtree depth; every other counter is updated in stats as it
        // recurses.
        stats.depth = accumulate(expression, stats);
        return stats;
    }

    private int accumulate(Expression expression, ComplexityStats stats) {
        // Leaves have depth 1 and inner nodes one more than their deepest child, saturating at
        // Integer.MAX_VALUE.
        return switch (expression) {
            case ConstantExpression constant -> {
                stats.constants = saturatedAdd(stats.constants, 1);
                // A value counts as an integer when rint leaves it unchanged. NaN never equals
                // itself, so it also clears integerOnly.
                if (constant.value() != Math.rint(constant.value())) {
                    stats.integerOnly = false;
                }
                stats.addComplexity(weightOf("constant", 1));
                yield 1;
            }
            case NamedConstantExpression constant -> {
                stats.constants = saturatedAdd(stats.constants, 1);
                // Named constants are resolved through the dataset. A non-finite value makes the
                // candidate invalid, but counting continues.
                double value = dataset.constantValue(constant.name());
                if (!Double.isFinite(value)) {
                    stats.valid = false;
                }
                if (value != Math.rint(value)) {
                    stats.integerOnly = false;
                }
                // Weight lookup order: the constant's own name, then "constant", then 1.
                stats.addComplexity(
                        weightOf(constant.name(), weightOf("constant", 1)));
                yield 1;
            }
            case VariableExpression variable -> {
                if (!dataset.hasVariable(variable.name())) {
                    stats.valid = false;
                }
                // Occurrence counts per name feed the distinct-variable and per-variable
                // occurrence limits.
                stats.variableCounts.merge(
                        variable.name(), 1, FitnessEvaluator::saturatedAdd);
                stats.addComplexity(weightOf("variable", 1));
                yield 1;
            }
            case UnaryExpression unary -> {
                int operand = accumulate(unary.operand(), stats);
                String identifier = unary.operator() == UnaryOperator.POSITIVE
                        ? "positive" : "negate";
                // Unary nodes add the weight of "positive" or "negate" and one level of depth.
                stats.addComplexity(weightOf(identifier, 1));
                yield saturatedAdd(operand, 1);
            }
            case BinaryExpression binary -> {
                int left = accumulate(binary.left(), stats);
                int right = accumulate(binary.right(), stats);
                // POWER by a literal 2 or 3 is charged as "square" or "cube" when that identifier
                // is allowed. Its default weight comes from complexityOfId.
                String identifier = binaryFunctionId(binary);
                if (!allowedFunctions.contains(identifier)
                        || !isValidPower(binary)) {
                    stats.valid = false;
                }
                stats.addComplexity(
                        weightOf(identifier, complexityOfId(identifier)));
                yield saturatedAdd(Math.max(left, right), 1);
            }
            case FunctionExpression function -> {
                // An unknown name marks the node invalid and uses weight 1, but its arguments are
                // still traversed and counted.
                BuiltInFunction builtIn = BuiltInFunction.find(function.functionName())
                        .orElse(null);
                if (builtIn == null
                        || !allowedFunctions.contains(function.functionName())
                        || !isValidPowCall(function)) {
                    stats.valid = false;
                }
                int childDepth = 0;
                for (Expression argument : function.arguments()) {
                    childDepth = Math.max(childDepth, accumulate(argument, stats));
                }
                int weight = builtIn == null ? 1 : builtIn.complexity();
                stats.addComplexity(weightOf(function.functionName(), weight));
                yield saturatedAdd(childDepth, 1);
            }
            case HistoryExpression historyExpression -> {
                // A delay is invalid when DELAY is disallowed, its lag exceeds the history length
                // or its variable has no history. It counts as a constant and a variable
                // occurrence at depth 1.
                if (!allowedFunctions.contains(HistoryFunction.DELAY.id())
                        || historyExpression.lag() > dataset.historyLength()
                        || !dataset.hasHistoryOf(
                                historyExpression.variableName())) {
                    stats.valid = false;
                }
                stats.constants = saturatedAdd(stats.constants, 1);
                stats.variableCounts.merge(
                        historyExpression.variableName(),
                        1,
                        FitnessEvaluator::saturatedAdd);
                stats.addComplexity(
                        weightOf(HistoryFunction.DELAY.id(),
                                HistoryFunction.DELAY.complexity()));
                yield 1;
            }
            case HistoryFunctionExpression historyExpression -> {
                int sourceDepth = accumulate(historyExpression.source(), stats);
                // Functions with a rate parameter skip the history-length bound on the parameter,
                // but they always clear integerOnly.
                if (!allowedFunctions.contains(historyExpression.function().id())
                        || dataset.historyLength() < 1
                        || (!historyExpression.function().hasRateParameter()
                                && historyExpression.integerParameter()
                                        > dataset.historyLength())) {
                    stats.valid = false;
                }
                stats.constants = saturatedAdd(stats.constants, 1);
                if (historyExpression.function().hasRateParameter()) {
                    stats.integerOnly = false;
                }
                stats.addComplexity(
                        weightOf(historyExpression.function().id(),
                                historyExpression.function().complexity()));
                yield saturatedAdd(sourceDepth, 1);
            }
            case TemplatePlaceholderExpression placeholder -> {
                // Placeholders are always invalid. Complexity and depth saturate at
                // Integer.MAX_VALUE.
                stats.valid = false;
                stats.addComplexity(Integer.MAX_VALUE);
                yield Integer.MAX_VALUE;
            }
        };
    }

    private boolean isWithinConstraints(ComplexityStats stats) {
        // Every limit must hold. Variables reached through delays count toward the distinct,
        // required and per-variable occurrence limits too.
        return stats.valid
                && stats.complexity <= constraints.maximumComplexity()
                && stats.depth <= constraints.maximumDepth()
                && stats.constants >= constraints.minimumConstants()
                && stats.constants <= constraints.maximumConstants()
                && (!constraints.integerConstantsOnly() || stats.integerOnly)
                && stats.variableCounts.size()
                        >= constraints.minimumDistinctVariables()
                && stats.variableCounts.size()
                        <= constraints.maximumDistinctVariables()
                && (!constraints.requireAllVariables()
                        || stats.variableCounts.keySet().containsAll(
                                dataset.getVariableNames()))
                && stats.variableCounts.values().stream().allMatch(
                        count -> count <= constraints.maximumOccurrencesPerVariable());
    }

    /** Whether the expression fits the compiled program's depth and size bounds. */
    private boolean canCompile(Expression expression) {
        // The depth limit is the tighter of the configured maximum and the compiler's own.
        return CompiledProgram.fitsLimits(
                expression,
                Math.min(constraints.maximumDepth(), CompiledProgram.MAX_DEPTH),
                CompiledProgram.MAX_NODES);
    }

    private int weightOf(String identifier, int defaultValue) {
        return complexityWeights.getOrDefault(identifier, defaultValue);
    }

    private String binaryFunctionId(BinaryExpression expression) {
        // x^2 maps to "square" only when "square" is allowed; otherwise it falls through to "pow"
        // and is checked against that identifier.
        if (expression.operator() == BinaryOperator.POWER
                && expression.right() instanceof ConstantExpression exponent) {
            if (exponent.value() == 2.0d && allowedFunctions.contains("square")) {
                return "square";
            }
            if (exponent.value() == 3.0d && allowedFunctions.contains("cube")) {
                return "cube";
            }
        }
        return switch (expression.operator()) {
            case ADD -> "add";
            case SUBTRACT -> "subtract";
            case MULTIPLY -> "multiply";
            case DIVIDE -> "divide";
            case MODULO -> "modulo";
            case POWER -> "pow";
        };
    }

    private static int complexityOfId(String functionId) {
        // All plain arithmetic identifiers default to weight 1.
        return switch (functionId) {
            case "square" -> BuiltInFunction.SQUARE.complexity();
            case "cube" -> BuiltInFunction.CUBE.complexity();
            case "pow" -> BuiltInFunction.POW.complexity();
            default -> 1;
        };
    }

    private static boolean isValidPower(BinaryExpression expression) {
        // The exponent must be a literal constant in [-3, 3]. x^y and x^4 fail, and so does a NaN
        // exponent, because both comparisons are false.
        return expression.operator() != BinaryOperator.POWER
                || isSmallConstant(expression.right());
    }

    private static boolean isValidPowCall(FunctionExpression function) {
        // A pow call needs exactly two arguments, with the second a literal in range.
        return !function.functionName().equals(BuiltInFunction.POW.id())
                || (function.arguments().size() == 2
                        && isSmallConstant(function.arguments().get(1)));
    }

    private static boolean isSmallConstant(Expression expression) {
        return expression instanceof ConstantExpression constant
                && constant.value() >= -3.0d
                && constant.value() <= 3.0d;
    }

    private static TargetStatistics computeTargetStatistics(
            RegressionDataset dataset,
            CancellationToken cancellationToken) {
        // Two passes: the first finds the largest absolute target, and the second accumulates
        // targets divided by it. Targets 2 and 4 give scale 4, scaled values 0.5 and 1, mean 3 and
        // centeredSquares 0.125.
        double magnitude = 0.0d;
        for (int row = 0; row < dataset.rowCount(); row++) {
            if ((row & 4095) == 0) {
                checkCancellation(cancellationToken);
            }
            magnitude = Math.max(magnitude, Math.abs(dataset.targetValue(row)));
        }
        double scale = magnitude == 0.0d ? 1.0d : magnitude;
        RunningStats stats = new RunningStats();
        for (int row = 0; row < dataset.rowCount(); row++) {
            if ((row & 4095) == 0) {
                checkCancellation(cancellationToken);
            }
            stats.add(dataset.targetValue(row) / scale);
        }
        // Only the mean is rescaled. centeredSquares stays in scaled units, which the scaledRmse
        // formula in computeMetrics depends on.
        return new TargetStatistics(
                magnitude, stats.mean() * scale, stats.centeredSquares());
    }

    private static Map<String, Integer> copyWeights(Map<String, Integer> weights) {
        Objects.requireNonNull(weights, "complexityWeights");
        LinkedHashMap<String, Integer> copy = new LinkedHashMap<>();
        weights.forEach((name, weight) -> {
            Objects.requireNonNull(name, "complexity weight name");
            // Blank names, null weights and negative weights are rejected; zero is allowed.
            if (name.isBlank() || weight == null || weight < 0) {
                throw new IllegalArgumentException(
                        "Complexity weights require a name and a non-negative value");
            }
            copy.put(name, weight);
        });
        // Map.copyOf returns an unmodifiable map.
        return Map.copyOf(copy);
    }

    private static Set<String> copyAllowed(Set<String> functions) {
        Objects.requireNonNull(functions, "allowedFunctions");
        LinkedHashSet<String> copy = new LinkedHashSet<>();
        for (String function : functions) {
            if (function == null || function.isBlank()) {
                throw new IllegalArgumentException(
                        "Allowed function IDs cannot be blank");
            }
            copy.add(function);
        }
        return Set.copyOf(copy);
    }

    private static Set<String> defaultAllowedFunctions() {
        // Duplicate identifiers across the operator names and the two enums collapse into a single
        // set entry.
        LinkedHashSet<String> functions = new LinkedHashSet<>(Set.of(
                "add",
                "subtract",
                "multiply",
                "divide",
                "modulo",
                "pow"));
        for (BuiltInFunction function : BuiltInFunction.values()) {
            functions.add(function.id());
        }
        for (HistoryFunction function : HistoryFunction.values()) {
            functions.add(function.id());
        }
        return Set.copyOf(functions);
    }

    private static int saturatedAdd(int left, int right) {
        // The sum is formed in long arithmetic. 2_147_483_000 + 1_000 returns Integer.MAX_VALUE
        // instead of wrapping negative.
        long result = (long) left + right;
        return result >= Integer.MAX_VALUE
                ? Integer.MAX_VALUE
                : (int) result;
    }

    /**
     * magnitude is the largest absolute target, mean is in original units, and centeredSquares is
     * in units of magnitude squared.
     */
    private record TargetStatistics(
            double magnitude, double mean, double centeredSquares) {
    }

    /**
     * The nmse field receives the squared ratio SSE/SST, and sse receives mse times the row count.
     */
    private record MetricValues(
            double rmse,
            double mse,
            double mae,
            double nmse,
            double sse,
            double rSquared,
            double squaredCorrelation,
            double pearson,
            double hybrid,
            long semanticHash) {
    }

    /**
     * Alternating xor-shifts and odd multiplications spread every input bit across the whole
     * 64-bit result.
     */
    private static long splitMix64(long value) {
        long mixed = value ^ (value >>> 30);
        mixed *= 0xbf58476d1ce4e5b9L;
        mixed ^= mixed >>> 27;
        mixed *= 0x94d049bb133111ebL;
        return mixed ^ (mixed >>> 31);
    }

    /**
     * A mutable accumulator used for a single collectStats call and then discarded.
     */
    private static final class ComplexityStats {
        private final Map<String, Integer> variableCounts = new HashMap<>();
        private int complexity;
        private int depth;
        private int constants;
        /**
         * Starts true and is cleared by a non-integer constant or a rate-parameter history
         * function.
         */
        private boolean integerOnly = true;
        /**
         * Any failed check clears this. Traversal still finishes, so complexity and depth are
         * totalled even for invalid candidates.
         */
        private boolean valid = true;

        private void addComplexity(int value) {
            complexity = saturatedAdd(complexity, value);
        }
    }

    /**
     * Grow-on-demand prediction and program storage reused by a thread's
     * evaluations. Array contents are valid only for indices written by
     * the current evaluation.
     */
    private static final class Buffers {
        /**
         * The arrays start empty, grow to the largest size requested and never shrink. One
         * instance is held per thread per evaluator.
         */
        private double[] predictions = new double[0];
        private double[] program = new double[0];

        private double[] ensurePredictions(int rowCount) {
            if (predictions.length < rowCount) {
                predictions = new double[rowCount];
            }
            return predictions;
        }

        private double[] ensureProgram(int slotCount) {
            if (program.length < slotCount) {
                program = new double[slotCount];
            }
            return program;
        }
    }

    /**
     * Compensated summation. Adding 1.0 twice to 1e16 leaves a plain double at 1e16, because its
     * spacing there is 2. Here the compensation collects 2 and value() returns 1e16 + 2.
     */
    private static final class KahanSum {
        private double sum;
        private double compensation;

        private void add(double value) {
            double next = sum + value;
            // The branch subtracts the larger operand first, so the lost low-order part is
            // recovered even when the new value exceeds the running sum.
            if (Math.abs(sum) >= Math.abs(value)) {
                compensation += (sum - next) + value;
            } else {
                compensation += (value - next) + sum;
            }
            sum = next;
        }

        private double value() {
            // The compensation is added back only on read.
            return sum + compensation;
        }
    }

    /**
     * Single-pass mean and squared deviations. Values 1 and 3 give mean 2 and centered squares 0 +
     * 2×1 = 2.
     */
    private static final class RunningStats {
        private int count;
        private double mean;
        private final KahanSum squaredDeviations = new KahanSum();

        /**
         * Running mean update. squaredDeviations holds the sum of squared deviations, which
         * centeredSquares() returns without dividing by the count.
         */
        private void add(double value) {
            count++;
            double delta = value - mean;
            mean += delta / count;
            // Multiplies the old deviation by the deviation from the updated mean, which is why
            // the mean must be updated first.
            squaredDeviations.add(delta * (value - mean));
        }

        private double mean() {
            return mean;
        }

        private double centeredSquares() {
            return Math.max(0.0d, squaredDeviations.value());
        }
    }

    /**
     * Sums of squares and cross products are not divided by count, so ratios such as covariance
     * over varianceX give the regression slope directly.
     */
    private static final class BivariateStats {
        private int count;
        private double meanX;
        private double meanY;
        private final KahanSum sumSqX = new KahanSum();
        private final KahanSum sumSqY = new KahanSum();
        private final KahanSum sumCross = new KahanSum();

        private void add(double x, double y) {
            count++;
            double deltaX = x - meanX;
            meanX += deltaX / count;
            double deltaY = y - meanY;
            meanY += deltaY / count;
            sumSqX.add(deltaX * (x - meanX));
            sumSqY.add(deltaY * (y - meanY));
            // Uses the old x deviation and the updated y mean, which adds the exact co-moment
            // increment for this pair.
            sumCross.add(deltaX * (y - meanY));
        }

        private double meanXValue() {
            return meanX;
        }

        private double meanYValue() {
            return meanY;
        }

        private double varianceX() {
            // Clamped at zero because rounding can leave the compensated sum slightly negative.
            return Math.max(0.0d, sumSqX.value());
        }

        private double varianceY() {
            return Math.max(0.0d, sumSqY.value());
        }

        private double covariance() {
            return sumCross.value();
        }
    }
}
