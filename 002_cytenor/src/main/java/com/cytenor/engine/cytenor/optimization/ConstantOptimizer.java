package com.cytenor.engine.cytenor.optimization;

import com.cytenor.engine.api.search.CancellationToken;
import com.cytenor.engine.cytenor.data.RegressionDataset;
import com.cytenor.engine.cytenor.eval.CompiledProgram;
import com.cytenor.engine.cytenor.eval.FitnessEvaluationAttempt;
import com.cytenor.engine.cytenor.eval.FitnessEvaluator;
import com.cytenor.engine.cytenor.eval.MetricKind;
import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.BinaryOperator;
import com.cytenor.expression.ConstantExpression;
import com.cytenor.expression.DecimalRounder;
import com.cytenor.expression.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.SplittableRandom;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Optimizes the numeric constants of expressions using reusable workspaces, linear subproblems,
 * Levenberg-Marquardt search, semantic restarts, constant simplification, a shared cache and
 * optional parallel refinement.
 */
public final class ConstantOptimizer {

    /**
     * Lower bound for the damping diagonal and for lambda in refineParameters, and the smallest
     * distance from an integer that selectFractionalParameters requires before it picks a
     * constant.
     */
    private static final double NUMERIC_EPSILON = 1.0e-12;
    /**
     * Upper bound on the Levenberg-Marquardt damping factor; reaching it after a rejected step
     * ends the refinement loop.
     */
    private static final double LAMBDA_CEILING = 1.0e16;
    /**
     * Work budget for shouldRunParallel, measured in rows times iterations. With 10 iterations the
     * threshold is ceil(131072 / 10) = 13108, so 5000 rows with 4 usable starts give 20000 and run
     * on the executor.
     */
    private static final long PARALLEL_WORK_THRESHOLD = 131_072L;
    /**
     * Cap on the number of cache shards; ShardedCache rounds the count down to a power of two so
     * that a bit mask can pick the shard.
     */
    private static final int MAX_CACHE_SHARDS = 16;
    private static final int SMALL_SEARCH_DEPTH = 4;
    /**
     * Candidates that snapToSimpleConstant tries before integers and small fractions; a fitted
     * constant is replaced by one of them only when it lies within a relative 1e-8 of it.
     */
    private static final double[] SPECIAL_VALUES = {
            0.0,
            1.0,
            -1.0,
            Math.PI,
            -Math.PI,
            Math.E,
            -Math.E,
            Math.sqrt(2.0),
            -Math.sqrt(2.0)
    };

    /**
     * Full training data: final scores, remembered predictions and the cache salt all refer to its
     * rows.
     */
    private final RegressionDataset dataset;
    private final MetricKind metric;
    /**
     * Only MAE needs the running sum of absolute residuals, so every other metric skips that
     * accumulation.
     */
    private final boolean absoluteErrorMetric;
    /**
     * Metrics built from the correlation between predictions and targets; only these feed
     * prediction/target co-moments during each evaluation.
     */
    private final boolean correlationMetric;
    private final ConstantOptimizationSettings settings;
    /**
     * When set, optimize ends by snapping constants to integers, keeps that only if it beats the
     * literal seed, and skips final simplification.
     */
    private final boolean integerMode;
    /**
     * Polled every 256 rows in the row loops and once per Levenberg-Marquardt iteration.
     */
    private final CancellationToken cancellationToken;
    /**
     * Cache, key salt and statistics, possibly shared with other optimizer instances.
     */
    private final SharedOptimizerState sharedState;
    /**
     * May be null; multi-start refinement then always runs on the calling thread.
     */
    private final ExecutorService executor;
    private final int maximumParallelStarts;
    /**
     * Mean and centred sum of squares of the full dataset's targets, used by the normalised
     * metrics and as the intercept when predictions are constant.
     */
    private final TargetStatistics targetStatistics;
    /**
     * Stratified subsample used only to score multi-start proposals and integer candidates. It is
     * the very same instance as dataset when no sampling applies, and other code tests that by
     * identity.
     */
    private final RegressionDataset fitDataset;
    /**
     * Target statistics matching fitDataset; the same object as targetStatistics when no sample
     * was taken.
     */
    private final TargetStatistics fitStatistics;
    /**
     * 2π divided by the widest input range, used as the frequency for periodic proposals whose
     * current frequency is close to zero.
     */
    private final double initialScale;
    /**
     * Per-thread buffers for optimize and for every helper it calls on the calling thread.
     */
    private final ThreadLocal<OptimizerWorkspace> workspaces =
            ThreadLocal.withInitial(OptimizerWorkspace::new);
    /**
     * Separate per-thread buffers for starts refined on executor threads, so a start that runs on
     * a thread already inside optimize does not overwrite that call's workspace.
     */
    private final ThreadLocal<OptimizerWorkspace> startWorkspaces =
            ThreadLocal.withInitial(OptimizerWorkspace::new);
    /**
     * Per-thread record of the latest remembered result, read by evaluateAttempt.
     */
    private final ThreadLocal<LastResultSlot> lastResults =
            ThreadLocal.withInitial(LastResultSlot::new);

    /**
     * Builds an optimizer with its own shared state keyed to this dataset and metric, no executor,
     * and real-valued constants.
     */
    public ConstantOptimizer(RegressionDataset dataset,
                             MetricKind metric,
                             ConstantOptimizationSettings settings,
                             CancellationToken cancellationToken) {
        this(dataset, metric, settings, cancellationToken,
                new SharedOptimizerState(settings, dataset, metric), null, 1, false);
    }

    /** Creates an optimizer that can constrain constants to integers. */
    public ConstantOptimizer(RegressionDataset dataset,
                             MetricKind metric,
                             ConstantOptimizationSettings settings,
                             CancellationToken cancellationToken,
                             boolean integerMode) {
        this(dataset, metric, settings, cancellationToken,
                new SharedOptimizerState(settings, dataset, metric), null, 1, integerMode);
    }

    /**
     * Uses a caller-supplied shared state so several optimizers pool cache and statistics; it has
     * no executor and no integer mode.
     */
    public ConstantOptimizer(RegressionDataset dataset,
                             MetricKind metric,
                             ConstantOptimizationSettings settings,
                             CancellationToken cancellationToken,
                             SharedOptimizerState sharedState) {
        this(dataset, metric, settings, cancellationToken, sharedState, null, 1, false);
    }

    public ConstantOptimizer(RegressionDataset dataset,
                             MetricKind metric,
                             ConstantOptimizationSettings settings,
                             CancellationToken cancellationToken,
                             SharedOptimizerState sharedState,
                             boolean integerMode) {
        this(dataset, metric, settings, cancellationToken, sharedState, null, 1, integerMode);
    }

    /**
     * Adds an executor, which may be null, and a cap on how many starts are counted when sizing
     * parallel work.
     */
    public ConstantOptimizer(RegressionDataset dataset,
                             MetricKind metric,
                             ConstantOptimizationSettings settings,
                             CancellationToken cancellationToken,
                             SharedOptimizerState sharedState,
                             ExecutorService executor,
                             int maximumParallelStarts) {
        this(dataset, metric, settings, cancellationToken, sharedState,
                executor, maximumParallelStarts, false);
    }

    /**
     * All other constructors delegate here. It rejects a start cap below one and, when
     * optimisation is enabled, makes the dataset passes for target statistics, the fidelity sample
     * and the periodic scale once, up front.
     */
    public ConstantOptimizer(RegressionDataset dataset,
                             MetricKind metric,
                             ConstantOptimizationSettings settings,
                             CancellationToken cancellationToken,
                             SharedOptimizerState sharedState,
                             ExecutorService executor,
                             int maximumParallelStarts,
                             boolean integerMode) {
        this.dataset = Objects.requireNonNull(dataset, "dataset");
        this.metric = Objects.requireNonNull(metric, "metric");
        this.absoluteErrorMetric = metric == MetricKind.MAE;
        // Correlation-based metrics need prediction/target co-moments in every evaluation.
        this.correlationMetric = switch (metric) {
            case SQUARED_CORRELATION, PEARSON, HYBRID -> true;
            default -> false;
        };
        this.settings = Objects.requireNonNull(settings, "settings");
        this.integerMode = integerMode;
        this.cancellationToken = Objects.requireNonNull(cancellationToken, "cancellationToken");
        this.sharedState = Objects.requireNonNull(sharedState, "shared");
        if (maximumParallelStarts < 1) {
            throw new IllegalArgumentException("maximumParallelStarts must be positive");
        }
        this.executor = executor;
        this.maximumParallelStarts = maximumParallelStarts;
        // A disabled optimizer returns from optimize before any of these values is read, so the
        // dataset passes are skipped.
        if (settings.enabled()) {
            this.targetStatistics = TargetStatistics.of(dataset, cancellationToken);
            this.fitDataset = sampleForFidelity(dataset, settings, cancellationToken);
            // sampleForFidelity returns the same instance when it does not sample, so the
            // full-data statistics are reused instead of being recomputed.
            this.fitStatistics = this.fitDataset == dataset
                    ? targetStatistics
                    : TargetStatistics.of(this.fitDataset, cancellationToken);
            this.initialScale = periodicScale(dataset, cancellationToken);
        } else {
            // Zero mean and zero spread; with settings disabled optimize returns before any metric
            // is computed.
            this.targetStatistics = new TargetStatistics(0.0, 0.0);
            this.fitDataset = dataset;
            this.fitStatistics = targetStatistics;
            this.initialScale = 1.0;
        }
    }

    /**
     * Returns the shared statistics, so optimizers built on one SharedOptimizerState report
     * combined counts.
     */
    public ConstantOptimizationStatistics getStatistics() {
        return sharedState.statistics;
    }

    /** Optimizes constants and scale terms, returning an immutable expression and diagnostics. */
    public Result optimize(Expression expression, ConstantOptimizationSettings.Tier tier) {
        Objects.requireNonNull(expression, "expression");
        Objects.requireNonNull(tier, "tier");
        // The remembered predictions are the live workspace buffer, which this call is about to
        // overwrite, so the old pairing is dropped before any evaluation runs.
        LastResultSlot lastResultSlot = lastResults.get();
        lastResultSlot.forget();
        // Rounding first makes compilation, cache keys and evaluation work on the constrained constants.
        if (settings.decimalPrecisionEnabled()) {
            expression = DecimalRounder.round(expression, settings.decimalPlaces());
        }
        if (!settings.enabled()) {
            return unoptimized(expression);
        }
        // Counted for every enabled call, including those that return early below.
        sharedState.statistics.recordCandidate(tier);
        OptimizerWorkspace workspace = workspaces.get();
        // Identity lookup: passing the same Expression object again skips both fingerprinting and
        // compilation.
        CompiledProgram compiled = workspace.findProgram(expression);
        long fingerprint;
        if (compiled != null) {
            fingerprint = compiled.getFingerprint();
        } else {
            try {
                // The structural fingerprint lets an equal expression held as a different object
                // reuse an already compiled program.
                fingerprint = CompiledProgram.computeFingerprint(expression, dataset);
                compiled = workspace.findProgramByKey(fingerprint);
                if (compiled == null) {
                    compiled = CompiledProgram.compile(expression, dataset);
                    // The fingerprint decides reuse, so a compiled program whose own fingerprint
                    // disagrees would let different structures share code.
                    if (compiled.getFingerprint() != fingerprint) {
                        throw new IllegalStateException("Compiled structure identity mismatch");
                    }
                }
                // Stored under the fingerprint's slot, replacing whatever occupied it.
                workspace.storeProgram(fingerprint, expression, compiled);
            } catch (IllegalArgumentException numericFailure) {
                sharedState.statistics.recordNumericalFailure();
                return unoptimized(expression);
            }
        }
        int parameterCount = compiled.getParameterCount();
        // With no constants and no linear scaling requested there is nothing to fit.
        if (parameterCount == 0 && !settings.linearScaling()) {
            return unoptimized(expression);
        }
        int linearCount = compiled.getAffineParameterCount();
        int nonlinearCount = compiled.getNonlinearParameterCount();
        // Too many nonlinear constants returns the input unchanged with NaN errors, but with the
        // real parameter counts.
        if (nonlinearCount > settings.maximumNonlinearParameters()) {
            return invalidResult(expression, linearCount, nonlinearCount);
        }

        // Affine constants are solved exactly inside every evaluation when variable projection is
        // on or nothing is nonlinear; the iterative search then moves only the nonlinear ones.
        // With 2 affine and 1 nonlinear constant, solveCount is 1 under projection and 3 without
        // it.
        boolean solveLinear = settings.variableProjection() || nonlinearCount == 0;
        int solveCount = solveLinear ? nonlinearCount : parameterCount;
        // Sizes every buffer for this program; the finite-difference Jacobian buffer is needed
        // only when automatic differentiation is off and something is searched.
        workspace.ensureCapacity(dataset.rowCount(), parameterCount, linearCount,
                Math.max(solveCount, linearCount), compiled,
                !settings.automaticDifferentiation() && solveCount > 0);
        int[] affineIndexes = workspace.affineIndexes;
        int[] nonlinearIndexes = workspace.nonlinearIndexes;
        compiled.copyAffineParameterIndexes(affineIndexes);
        compiled.copyNonlinearParameterIndexes(nonlinearIndexes);
        // workspace.parameters now holds the expression's literal constants in the program's index
        // order.
        compiled.extractParameters(expression, workspace.parameters);
        // Preserve the literal seed and optimize a copy.
        System.arraycopy(workspace.parameters, 0, workspace.seedParameters, 0, parameterCount);
        int[] activeIndexes = workspace.activeIndexes;
        // activeIndexes lists the parameters the iterative search moves: the nonlinear ones under
        // projection, otherwise every parameter.
        if (solveLinear) {
            System.arraycopy(nonlinearIndexes, 0, activeIndexes, 0, nonlinearCount);
        } else {
            for (int i = 0; i < parameterCount; ++i) activeIndexes[i] = i;
        }

        CacheEntry cached = null;
        boolean cacheHit = false;
        // Cached constants are used only when there are nonlinear constants, and LIGHTNING neither
        // reads nor writes the cache.
        boolean useCache = settings.cacheEnabled() && nonlinearCount > 0
                && tier != ConstantOptimizationSettings.Tier.LIGHTNING;
        // When the shared state was built from the dataset and metric, the salt is derived from
        // them, which gives fits on different data different keys.
        long structureKey = mix64(fingerprint ^ sharedState.cacheSalt);
        if (useCache) {
            cached = sharedState.cache.lookup(structureKey);
            // The length check rejects an entry whose key matches a program with a different
            // number of parameters.
            if (cached != null && cached.parameters.length == parameterCount) {
                System.arraycopy(cached.parameters, 0, workspace.referenceParameters, 0, parameterCount);
                cacheHit = true;
                sharedState.statistics.recordCacheHit();
            } else {
                sharedState.statistics.recordCacheMiss();
            }
        }
        EvaluationState seed = null;
        int seedRank = 0;
        double seedCondition = 1.0;
        // With affine constants outside the search, seed scores the literal values as written. The
        // feasibility pass solves the affine block once, writes those least-squares values into
        // workspace.parameters for the initial evaluation, and records the system's rank and
        // condition. Failure of either pass makes the result invalid.
        if (!solveLinear && linearCount > 0) {
            seed = evaluateOnTraining(compiled, workspace.parameters, affineIndexes,
                    activeIndexes, solveCount, false, false, workspace);
            if (!seed.valid) {
                return invalidResult(expression, linearCount, nonlinearCount);
            }
            EvaluationState feasibility = evaluateOnTraining(compiled, workspace.parameters,
                    affineIndexes, activeIndexes, 0, true, false, workspace);
            if (!feasibility.valid) {
                return invalidResult(expression, linearCount, nonlinearCount);
            }
            seedRank = feasibility.rank;
            seedCondition = feasibility.condition;
        }
        // Scores the starting point; under projection this solves the affine constants and writes
        // them into workspace.parameters.
        EvaluationState initial = evaluateOnTraining(compiled, workspace.parameters, affineIndexes,
                activeIndexes, solveCount, solveLinear, false, workspace);
        if (!initial.valid) {
            sharedState.statistics.recordNumericalFailure();
            return invalidResult(expression, linearCount, nonlinearCount);
        }
        // baseline is the literal seed's own score. Under projection it is rebuilt from the design
        // matrix just filled by the initial solve, plugging the seed's affine values back in
        // without another pass over the program; with no affine constants the initial state
        // already is the seed.
        EvaluationState baseline = seed != null ? seed
                : (solveLinear && linearCount > 0
                ? evaluateCachedPredictions(workspace.seedParameters, affineIndexes, linearCount, workspace)
                : initial);
        double initialSse = baseline.valid ? baseline.sse : Double.POSITIVE_INFINITY;
        double initialObjective = baseline.valid ? baseline.objective : Double.POSITIVE_INFINITY;
        // The better of the literal seed and the refined starting point becomes the incumbent; an
        // invalid seed always yields to the refined one.
        boolean usesRefinedSeed = !baseline.valid
                || isBetterObjective(initial.objective, initial.sse, baseline.objective, baseline.sse);
        if (usesRefinedSeed) {
            System.arraycopy(workspace.parameters, 0, workspace.bestParameters, 0, parameterCount);
        } else {
            System.arraycopy(workspace.seedParameters, 0, workspace.bestParameters, 0, parameterCount);
        }
        double bestSse = usesRefinedSeed ? initial.sse : baseline.sse;
        double bestObjective = usesRefinedSeed ? initial.objective : baseline.objective;
        // Without projection the initial evaluation solves nothing, so the rank and condition come
        // from the feasibility pass.
        int bestNumericalRank = solveLinear ? initial.rank : Math.max(seedRank, initial.rank);
        double bestConditionEstimate = solveLinear ? initial.condition
                : (seedRank > 0 ? seedCondition : initial.condition);
        boolean cacheImproved = false;
        // Cached constants are re-scored in the same mode and adopted only when strictly better
        // than the incumbent.
        if (cacheHit) {
            EvaluationState cachedEvaluation = evaluateOnTraining(compiled, workspace.referenceParameters,
                    affineIndexes, activeIndexes, solveCount, solveLinear, false, workspace);
            if (cachedEvaluation.valid
                    && isBetterObjective(cachedEvaluation.objective, cachedEvaluation.sse,
                    bestObjective, bestSse)) {
                System.arraycopy(workspace.referenceParameters, 0, workspace.bestParameters, 0, parameterCount);
                bestSse = cachedEvaluation.sse;
                bestObjective = cachedEvaluation.objective;
                bestNumericalRank = cachedEvaluation.rank;
                bestConditionEstimate = cachedEvaluation.condition;
                cacheImproved = true;
            }
        }

        // A winning cache entry stored at a tier whose ordinal is at least this one's already
        // reflects a full search, so the iterations below are skipped.
        boolean cacheAlreadySatisfies = cacheImproved
                && cached.tier >= tier.ordinal();
        // Multi-start runs only for trigonometric programs at DEEP or POLISH with more than one
        // start to retain, and not when the cache already satisfies the tier.
        boolean runMultiStart = !cacheAlreadySatisfies
                && compiled.usesTrigonometry()
                && (tier == ConstantOptimizationSettings.Tier.DEEP
                || tier == ConstantOptimizationSettings.Tier.POLISH)
                && Math.min(settings.semanticProposals(), settings.retainedStarts(tier)) > 1;
        int primaryIterations = cacheAlreadySatisfies ? 0 : settings.iterations(tier);
        // At POLISH with multi-fidelity, the first local search stops at the DEEP budget, and the
        // multi-start rounds use the rest.
        if (runMultiStart && settings.multiFidelity()
                && tier == ConstantOptimizationSettings.Tier.POLISH) {
            primaryIterations = Math.min(primaryIterations, settings.deepIterations());
        }
        int iterations = 0;
        boolean fallbackUsed = false;
        // Local refinement starts from the incumbent; refineParameters leaves its last accepted
        // point in workspace.parameters.
        if (solveCount > 0 && primaryIterations > 0) {
            System.arraycopy(workspace.bestParameters, 0, workspace.parameters, 0, parameterCount);
            OptimizationOutcome local = refineParameters(compiled, affineIndexes,
                    activeIndexes, solveCount, solveLinear, primaryIterations, bestObjective, bestSse, workspace);
            iterations += local.iterations;
            if (local.valid && isBetterObjective(local.objective, local.sse, bestObjective, bestSse)) {
                bestSse = local.sse;
                bestObjective = local.objective;
                bestNumericalRank = local.rank;
                bestConditionEstimate = local.condition;
                System.arraycopy(workspace.parameters, 0, workspace.bestParameters, 0, parameterCount);
            } else if ((!compiled.isSmooth() || !local.valid)
                    && settings.derivativeFreeFallback()) {
                sharedState.statistics.recordFallbackCall();
                fallbackUsed = true;
                System.arraycopy(workspace.bestParameters, 0, workspace.parameters, 0, parameterCount);
                OptimizationOutcome fallback = coordinateSearch(compiled, affineIndexes,
                        activeIndexes, solveCount, solveLinear, bestObjective, bestSse, workspace);
                if (fallback.valid && isBetterObjective(fallback.objective, fallback.sse,
                        bestObjective, bestSse)) {
                    bestSse = fallback.sse;
                    bestObjective = fallback.objective;
                    bestNumericalRank = fallback.rank;
                    bestConditionEstimate = fallback.condition;
                    System.arraycopy(workspace.parameters, 0, workspace.bestParameters, 0, parameterCount);
                }
            }
            // Multi-start begins from the incumbent and returns with the constants of its best
            // start, or the incumbent's, in workspace.parameters.
            if (runMultiStart) {
                System.arraycopy(workspace.bestParameters, 0, workspace.parameters, 0, parameterCount);
                OptimizationOutcome multi = multiStartSearch(compiled, affineIndexes, activeIndexes,
                        solveCount, solveLinear, tier, bestSse, bestObjective, bestNumericalRank, bestConditionEstimate, workspace);
                iterations += multi.iterations;
                if (multi.valid && isBetterObjective(multi.objective, multi.sse, bestObjective, bestSse)) {
                    bestSse = multi.sse;
                    bestObjective = multi.objective;
                    bestNumericalRank = multi.rank;
                    bestConditionEstimate = multi.condition;
                    System.arraycopy(workspace.parameters, 0, workspace.bestParameters, 0, parameterCount);
                }
            }
        }
        // Whatever the searches did, workspace.parameters ends up holding the incumbent.
        System.arraycopy(workspace.bestParameters, 0, workspace.parameters, 0, parameterCount);

        EvaluationState finalEvaluation;
        // At LIGHTNING under projection no final pass runs, and the chosen seed's earlier state is
        // reused. When the literal seed won with affine constants, its saved predictions and
        // residuals are copied back so that the buffers describe that seed.
        if (tier == ConstantOptimizationSettings.Tier.LIGHTNING && solveLinear) {
            finalEvaluation = usesRefinedSeed ? initial : baseline;
            if (!usesRefinedSeed && linearCount > 0) {
                System.arraycopy(workspace.savedPredictions, 0, workspace.predictions, 0, dataset.rowCount());
                System.arraycopy(workspace.savedResiduals, 0, workspace.residuals, 0, dataset.rowCount());
            }
        } else {
            // Scores the parameters exactly as they will be written into the expression, without
            // re-solving, and refreshes predictions and residuals for scaling and remembering.
            finalEvaluation = evaluateOnTraining(compiled, workspace.parameters, affineIndexes,
                    activeIndexes, solveCount, false, false, workspace);
        }
        if (!finalEvaluation.valid) {
            return invalidResult(expression, linearCount, nonlinearCount);
        }
        double sse = finalEvaluation.sse;
        double objective = finalEvaluation.objective;
        Expression optimized = expression;
        if (parameterCount > 0) {
            // Writes the fitted constants into the expression; POLISH also simplifies the result.
            optimized = compiled.withParameters(expression, workspace.parameters);
            if (tier == ConstantOptimizationSettings.Tier.POLISH) {
                optimized = optimized.simplify();
            }
        }
        // Linear scaling fits target ≈ intercept + slope × prediction over the final predictions;
        // it is skipped when the affine set mixes the program's two parameter kinds.
        if (settings.linearScaling() && !hasMixedParameterKinds(compiled, affineIndexes,
                linearCount, nonlinearCount)) {
            Calibration calibration = fitLinearScaling(workspace.predictions, objective, sse, workspace);
            if (calibration.improved) {
                Expression scaled = applyLinearScaling(optimized, calibration.slope, calibration.intercept);
                optimized = tier == ConstantOptimizationSettings.Tier.POLISH ? scaled.simplify() : scaled;
                objective = calibration.objective;
                sse = calibration.sse;
            }
        }
        // Entries hold SSE per row and the tier ordinal, which the shard uses to decide whether to
        // replace an existing entry.
        if (useCache && parameterCount > 0 && Double.isFinite(sse)) {
            sharedState.cache.store(structureKey, new CacheEntry(Arrays.copyOf(workspace.parameters,
                    parameterCount), sse / dataset.rowCount(), tier.ordinal(), bestNumericalRank,
                    bestConditionEstimate));
        }

        // Final simplification runs only at POLISH and never under integer or decimal constraints.
        if (tier == ConstantOptimizationSettings.Tier.POLISH
                && settings.finalSimplification() && !integerMode && !settings.decimalPrecisionEnabled()) {
            Simplification simplification = simplifyConstants(optimized, objective, sse, workspace);
            if (!simplification.expression.equals(optimized)) {
                // The snapped expression is refitted at DEEP by a fresh optimizer that shares this
                // cache and these statistics. Its own thread-locals leave this call's buffers and
                // result slot alone, DEEP keeps it from simplifying again, and with no executor it
                // runs on this thread.
                Result retried = new ConstantOptimizer(dataset, metric, settings, cancellationToken,
                        sharedState, integerMode).optimize(simplification.expression, ConstantOptimizationSettings.Tier.DEEP);
                // Re-scored from its literal constants, so the comparison uses exactly what would
                // be returned.
                EvaluationState retriedEvaluation = evaluateExpression(retried.expression, workspace);
                // The allowed SSE grows by a relative slack: an SSE of 4 with tolerance 1e-6
                // allows up to 4.000004.
                double sseTolerance = sse + settings.simplificationTolerance()
                        * Math.max(1.0, sse);
                // The refit wins only when it stays within that slack, is no worse on the
                // objective and is strictly simpler. Otherwise the snapped expression is kept with
                // the scores that simplifyConstants accepted step by step.
                if (retriedEvaluation.valid && retriedEvaluation.sse <= sseTolerance
                        && isNotWorse(retriedEvaluation.objective, objective)
                        && retried.expression().complexity() < optimized.complexity()) {
                    optimized = retried.expression();
                    objective = retriedEvaluation.objective;
                    sse = retriedEvaluation.sse;
                    bestNumericalRank = retried.numericalRank();
                    bestConditionEstimate = retried.conditionEstimate();
                    iterations += retried.lmIterations();
                } else {
                    optimized = simplification.expression;
                    objective = simplification.objective;
                    sse = simplification.sse;
                }
            }
        }

        // An integer result must beat the literal seed's score; otherwise the caller's expression
        // comes back unchanged and freshly scored.
        if (integerMode) {
            IntegerConstraint constrained = snapToIntegers(optimized, tier, workspace);
            if (constrained.valid && isBetterObjective(constrained.objective, constrained.sse,
                    initialObjective, initialSse)) {
                optimized = constrained.expression;
                objective = constrained.objective;
                sse = constrained.sse;
            } else {
                EvaluationState seedEvaluation = evaluateExpression(expression, workspace);
                if (!seedEvaluation.valid) {
                    return invalidResult(expression, linearCount, nonlinearCount);
                }
                optimized = expression;
                objective = seedEvaluation.objective;
                sse = seedEvaluation.sse;
                bestNumericalRank = seedEvaluation.rank;
                bestConditionEstimate = seedEvaluation.condition;
            }
        } else if (settings.decimalPrecisionEnabled()) {
            DecimalConstraint constrained = snapToDecimals(optimized, tier, workspace);
            if (constrained.valid && isBetterObjective(constrained.objective, constrained.sse,
                    initialObjective, initialSse)) {
                optimized = constrained.expression;
                objective = constrained.objective;
                sse = constrained.sse;
            } else {
                EvaluationState seedEvaluation = evaluateExpression(expression, workspace);
                if (!seedEvaluation.valid) {
                    return invalidResult(expression, linearCount, nonlinearCount);
                }
                optimized = expression;
                objective = seedEvaluation.objective;
                sse = seedEvaluation.sse;
                bestNumericalRank = seedEvaluation.rank;
                bestConditionEstimate = seedEvaluation.condition;
            }
        }

        // improved is measured against the literal seed, not against the refined starting point.
        boolean improved = isBetterObjective(objective, sse, initialObjective, initialSse);
        // An equal but distinct expression is swapped for the caller's own instance.
        if (!improved && optimized.equals(expression)) {
            optimized = expression;
        }
        sharedState.statistics.addSse(initialSse, sse);
        Result result = new Result(optimized, initialSse, sse, linearCount, nonlinearCount,
                bestNumericalRank, bestConditionEstimate, iterations, cacheHit, fallbackUsed,
                improved);
        // A LIGHTNING result that kept the seed's affine predictions is not remembered.
        boolean keptSeedPredictions = !integerMode && tier == ConstantOptimizationSettings.Tier.LIGHTNING
                && solveLinear && linearCount > 0 && !usesRefinedSeed;
        // POLISH results are never remembered. The slot keeps the live predictions buffer, not a
        // copy, so the pairing holds only until this thread's next optimize call on this instance
        // clears it.
        if (tier != ConstantOptimizationSettings.Tier.POLISH && !keptSeedPredictions) {
            lastResultSlot.remember(result, workspace.predictions);
        }
        return result;
    }

    /**
     * Evaluates a result, reusing the remembered predictions when the result is this thread's most
     * recently remembered one and the evaluator accepts the training dataset.
     */
    public FitnessEvaluationAttempt evaluateAttempt(Result result, FitnessEvaluator evaluator,
                                                    OptionalDouble objectiveThreshold) {
        Objects.requireNonNull(result, "result");
        Objects.requireNonNull(evaluator, "evaluator");
        Objects.requireNonNull(objectiveThreshold, "objectiveThreshold");
        LastResultSlot lastResultSlot = lastResults.get();
        // Identity matching means only the exact Result remembered here takes the shortcut; any
        // other result, or an evaluator bound to another dataset, is evaluated from scratch.
        if (lastResultSlot.lastResult != result || !evaluator.matchesDataset(dataset)) {
            return objectiveThreshold.isPresent()
                    ? evaluator.evaluateWithThreshold(result.expression(), objectiveThreshold.getAsDouble())
                    : evaluator.evaluateAttempt(result.expression());
        }
        // The remembered predictions are in the row order of this optimizer's dataset, which
        // matchesDataset confirmed above.
        return objectiveThreshold.isPresent()
                ? evaluator.evaluatePredictionsWithThreshold(result.expression(),
                lastResultSlot.lastPredictions, objectiveThreshold.getAsDouble())
                : evaluator.evaluatePredictions(result.expression(), lastResultSlot.lastPredictions);
    }

    /**
     * Levenberg-Marquardt over the searched constants, starting from workspace.parameters and
     * judged against the objective and SSE passed in, which callers set to the start's scores.
     * Each iteration solves (N + λ·max(ε, Nᵢᵢ) + regularization) s = −g, using the normal matrix N
     * and gradient g from the last Jacobian build, caps the step and tries it. On return
     * workspace.parameters holds the last accepted point. The outcome is invalid when the start
     * has no usable Jacobian or when failed factorizations or evaluations reach their limits.
     */
    private OptimizationOutcome refineParameters(CompiledProgram program,
                                                 int[] linearIndexes,
                                                 int[] nonlinearIndexes,
                                                 int nonlinearCount,
                                                 boolean solveLinear,
                                                 int iterationBudget,
                                                 double initialObjective,
                                                 double initialSse,
                                                 OptimizerWorkspace workspace) {
        // Builds the gradient and normal matrix at the start; rejected trials below do not rebuild
        // them, so a retry with more damping reuses the same local model.
        EvaluationState current = evaluateOnTraining(program, workspace.parameters, linearIndexes,
                nonlinearIndexes, nonlinearCount, solveLinear, true, workspace);
        if (!current.valid || !current.jacobianValid) {
            return OptimizationOutcome.invalid();
        }

        double bestObjective = initialObjective;
        double bestSse = initialSse;
        int rank = current.rank;
        double condition = current.condition;
        // Damping starts small, close to a Gauss-Newton step.
        double lambda = 1.0e-3;
        int rejected = 0;
        int numericalFailures = 0;
        int iteration;

        for (iteration = 0; iteration < iterationBudget; ++iteration) {
            cancellationToken.throwIfCancelled();
            sharedState.statistics.recordLmIteration();
            double gradientNorm = infinityNorm(workspace.gradient, nonlinearCount);
            // Written as a negated comparison so that a NaN gradient norm also ends the loop.
            if (!(gradientNorm > settings.gradientTolerance())) {
                break;
            }

            for (int i = 0; i < nonlinearCount; ++i) {
                for (int j = 0; j < nonlinearCount; ++j) {
                    workspace.dampedMatrix[i * nonlinearCount + j] = workspace.normalMatrix[i * nonlinearCount + j];
                }
                // The floor gives columns with zero curvature some damping, so raising λ still
                // changes their step.
                double diagonal = Math.max(NUMERIC_EPSILON, workspace.normalMatrix[i * nonlinearCount + i]);
                workspace.dampedMatrix[i * nonlinearCount + i] += lambda * diagonal + settings.regularization();
                workspace.negativeGradient[i] = -workspace.gradient[i];
            }
            // Factorization fails when a pivot is not clearly positive; adding more damping to the
            // diagonal raises the pivots for the next attempt.
            if (!choleskySolve(workspace.dampedMatrix, workspace.negativeGradient, nonlinearCount,
                    effectiveRankTolerance(), workspace.step, workspace.stepFactor)) {
                // A failed factorization counts as both a rejected step and a numerical failure.
                lambda = Math.min(LAMBDA_CEILING, lambda * 10.0);
                ++rejected;
                ++numericalFailures;
                sharedState.statistics.recordRejectedStep();
                if (rejected >= settings.maximumRejectedSteps()
                        || numericalFailures >= settings.maximumNumericalFailures()) {
                    return new OptimizationOutcome(false, bestObjective, bestSse, rank, condition, iteration + 1);
                }
                continue;
            }
            // Caps the overall step length and each component relative to its parameter's size.
            limitStep(workspace.step, nonlinearIndexes, nonlinearCount, workspace.parameters);
            double stepNorm = euclideanNorm(workspace.step, nonlinearCount);
            // A step shorter than the tolerance counts as convergence; the negated comparison also
            // stops on NaN.
            if (!(stepNorm > stepConvergenceTolerance())) {
                break;
            }
            // SSE reduction predicted by the local quadratic model, measured like actualReduction.
            double predictedReduction = predictedSseReduction(workspace.step, workspace.gradient,
                    workspace.normalMatrix, nonlinearCount);

            // The trial copies every parameter, so affine values solved for this trial land in
            // trialParameters and are adopted together with it.
            System.arraycopy(workspace.parameters, 0, workspace.trialParameters, 0, program.getParameterCount());
            boolean withinBounds = true;
            for (int i = 0; i < nonlinearCount; ++i) {
                int parameterIndex = nonlinearIndexes[i];
                double candidate = workspace.trialParameters[parameterIndex] + workspace.step[i];
                // A step that leaves the coefficient bound is treated as an invalid evaluation
                // without running the program.
                if (!Double.isFinite(candidate)
                        || Math.abs(candidate) > settings.maximumCoefficient()) {
                    withinBounds = false;
                    break;
                }
                workspace.trialParameters[parameterIndex] = candidate;
            }
            EvaluationState candidateState = withinBounds
                    ? evaluateOnTraining(program, workspace.trialParameters, linearIndexes, nonlinearIndexes,
                    nonlinearCount, solveLinear, false, workspace)
                    : EvaluationState.invalid();
            // Only evaluation failures count here; a valid but poor trial is handled as a
            // rejection below.
            if (!candidateState.valid) {
                ++numericalFailures;
                if (numericalFailures >= settings.maximumNumericalFailures()) {
                    return new OptimizationOutcome(false, bestObjective, bestSse, rank, condition, iteration + 1);
                }
            }
            double actualReduction = candidateState.valid
                    ? bestSse - candidateState.sse : Double.NEGATIVE_INFINITY;
            // gain is the ratio of actual to predicted SSE reduction and sets how fast λ shrinks
            // after an accepted step.
            double gain = predictedReduction > 0.0 && Double.isFinite(actualReduction)
                    ? actualReduction / predictedReduction
                    : Double.NEGATIVE_INFINITY;
            // Acceptance needs an SSE drop above both stepTolerance and one ulp of the current
            // SSE, and an objective no worse than the best. SSE drives the steps, while the metric
            // only guards them.
            boolean accepted = candidateState.valid
                    && actualReduction > Math.max(settings.stepTolerance(), Math.ulp(Math.max(1.0, bestSse)))
                    && isNotWorse(candidateState.objective, bestObjective);
            if (accepted) {
                System.arraycopy(workspace.trialParameters, 0, workspace.parameters, 0, program.getParameterCount());
                bestObjective = candidateState.objective;
                bestSse = candidateState.sse;
                rank = candidateState.rank;
                condition = candidateState.condition;
                // After acceptance λ shrinks: gain 0.9 multiplies it by 0.25, gain 0.5 by 0.5, and
                // anything lower by 0.8, never going below ε.
                lambda = Math.max(NUMERIC_EPSILON, lambda * (gain > 0.75 ? 0.25 : (gain > 0.25 ? 0.5 : 0.8)));
                rejected = 0;
                sharedState.statistics.recordAcceptedStep();
                // Rebuilds the derivatives at the accepted point; if that fails the loop stops,
                // but the accepted step is kept.
                EvaluationState nextState = evaluateOnTraining(program, workspace.parameters,
                        linearIndexes, nonlinearIndexes, nonlinearCount, solveLinear, true, workspace);
                if (!nextState.valid || !nextState.jacobianValid) {
                    break;
                }
                continue;
            }
            // After a rejection λ grows tenfold when the trial raised SSE or could not be
            // compared, and fourfold otherwise.
            lambda = Math.min(LAMBDA_CEILING, lambda * (gain < 0.0 ? 10.0 : 4.0));
            ++rejected;
            sharedState.statistics.recordRejectedStep();
            // rejected resets on every accepted step, so this limit counts consecutive rejections.
            if (rejected >= settings.maximumRejectedSteps() || lambda >= LAMBDA_CEILING) {
                break;
            }
        }
        // iteration is the index at which the loop stopped, or the budget when it ran out.
        return new OptimizationOutcome(true, bestObjective, bestSse, rank, condition, iteration);
    }

    /**
     * Builds semanticProposals starting points around the incumbent and scores them on the
     * fidelity sample. It keeps the best one plus those whose predictions differ most, then
     * refines the kept ones in up to two rounds. Returns the best score found, or the incumbent's,
     * with the matching constants in workspace.parameters.
     */
    private OptimizationOutcome multiStartSearch(CompiledProgram program,
                                                 int[] linearIndexes,
                                                 int[] nonlinearIndexes,
                                                 int nonlinearCount,
                                                 boolean solveLinear,
                                                 ConstantOptimizationSettings.Tier tier,
                                                 double currentSse,
                                                 double currentObjective,
                                                 int currentRank,
                                                 double currentCondition,
                                                 OptimizerWorkspace workspace) {
        int parameterCount = program.getParameterCount();
        int proposalCount = settings.semanticProposals();
        int retained = Math.min(proposalCount, settings.retainedStarts(tier));
        // Prediction signatures use at most 32 stratified rows of the sample.
        int validationRows = Math.min(32, fitDataset.rowCount());
        workspace.ensureProposalCapacity(proposalCount, parameterCount, validationRows, retained);
        Arrays.fill(workspace.proposalValid, 0, proposalCount, false);
        Arrays.fill(workspace.proposalSelected, 0, proposalCount, false);
        // Seeding from the fingerprint, the tier and the incumbent's SSE bits makes the proposals
        // repeat exactly for identical inputs.
        long seed = mix64(program.getFingerprint()
                ^ ((long) tier.ordinal() << 56)
                ^ Double.doubleToLongBits(currentSse));
        SplittableRandom random = new SplittableRandom(seed);

        for (int proposal = 0; proposal < proposalCount; ++proposal) {
            System.arraycopy(workspace.bestParameters, 0, workspace.trialParameters, 0, parameterCount);
            // Proposal 0 is the incumbent itself, unperturbed.
            if (proposal > 0) {
                for (int i = 0; i < nonlinearCount; ++i) {
                    int parameterIndex = nonlinearIndexes[i];
                    double value = workspace.trialParameters[parameterIndex];
                    double unit = 2.0 * random.nextDouble() - 1.0;
                    // A frequency is scaled by exp(u·ln 4), a factor between 1/4 and 4, so 2 with
                    // u = 0.5 becomes 4. A frequency near zero is replaced by ±initialScale times
                    // 1 to 4, chosen by proposal index. A phase shifts by up to ±2π, and a generic
                    // constant moves by up to ±2·max(1,|v|), so 3 with u = 0.5 becomes 6.
                    double candidate = switch (program.getParameterRole(parameterIndex)) {
                        case PERIODIC_FREQUENCY -> Math.abs(value) > settings.stepTolerance()
                                ? value * Math.exp(unit * Math.log(4.0))
                                : Math.copySign(initialScale * (1 + (proposal % 4)),
                                unit == 0.0 ? 1.0 : unit);
                        case PERIODIC_PHASE -> value + unit * 2.0 * Math.PI;
                        case GENERIC -> value + unit * 2.0 * Math.max(1.0, Math.abs(value));
                    };
                    // A non-finite or out-of-bound value leaves that constant at the incumbent's
                    // value.
                    if (Double.isFinite(candidate)
                            && Math.abs(candidate) <= settings.maximumCoefficient()) {
                        workspace.trialParameters[parameterIndex] = candidate;
                    }
                }
            }
            sharedState.statistics.addSemanticProposalRows(fitDataset.rowCount());
            // Scores on the sample; workspace.predictions then holds sample-row predictions, from
            // which the signature below is read.
            EvaluationState state = evaluateOnDataset(fitDataset, fitStatistics, program,
                    workspace.trialParameters, linearIndexes, nonlinearIndexes, nonlinearCount, solveLinear,
                    false, workspace);
            if (!state.valid) {
                continue;
            }
            workspace.proposalValid[proposal] = true;
            workspace.proposalObjectives[proposal] = state.objective;
            workspace.proposalSse[proposal] = state.sse;
            workspace.proposalRanks[proposal] = state.rank;
            workspace.proposalConditions[proposal] = state.condition;
            System.arraycopy(workspace.trialParameters, 0, workspace.proposalParameters, proposal * parameterCount,
                    parameterCount);
            // Each valid proposal's signature is its predictions at evenly spread sample rows,
            // stored in one row-major block.
            int offset = proposal * validationRows;
            for (int sample = 0; sample < validationRows; ++sample) {
                int row = stratifiedRowIndex(sample, validationRows, fitDataset.rowCount());
                workspace.proposalSignatures[offset + sample] = workspace.predictions[row];
            }
        }

        int selectedCount = 0;
        // The best-scoring valid proposal is always kept first.
        int bestProposal = bestProposal(proposalCount, workspace);
        if (bestProposal >= 0) {
            workspace.selectedProposals[selectedCount++] = bestProposal;
            workspace.proposalSelected[bestProposal] = true;
        }
        // The remaining places go to the proposals whose signatures lie farthest from everything
        // already kept.
        while (selectedCount < retained) {
            int farthest = farthestProposal(proposalCount, selectedCount, validationRows, workspace);
            if (farthest < 0) {
                break;
            }
            workspace.selectedProposals[selectedCount++] = farthest;
            workspace.proposalSelected[farthest] = true;
        }
        // When proposals were scored on a sample, the kept ones are re-scored on the full data and
        // invalid ones dropped, so refinement compares full-data scores.
        if (fitDataset != dataset) {
            selectedCount = refineProposals(program, linearIndexes, nonlinearIndexes,
                    nonlinearCount, solveLinear, parameterCount, selectedCount, workspace);
        }

        // bestStartParameters starts as the incumbent, so workspace.parameters is restored to it
        // when no start beats it.
        System.arraycopy(workspace.bestParameters, 0, workspace.bestStartParameters, 0, parameterCount);
        double bestObjective = currentObjective;
        double bestSse = currentSse;
        int bestRank = currentRank;
        double bestCondition = currentCondition;
        int iterations = 0;
        // The first-round budget is the smaller of the DEEP and POLISH budgets at POLISH under
        // multi-fidelity, and otherwise the tier's full budget; additional is whatever remains of
        // iterations(tier).
        int immediate = settings.multiFidelity()
                && tier == ConstantOptimizationSettings.Tier.POLISH
                ? Math.min(settings.deepIterations(), settings.polishIterations())
                : settings.iterations(tier);
        OptimizationOutcome first = refineSequentially(program, linearIndexes, nonlinearIndexes,
                nonlinearCount, solveLinear, parameterCount, selectedCount, immediate, bestObjective,
                bestSse, bestRank, bestCondition, workspace);
        iterations += first.iterations;
        bestObjective = first.objective;
        bestSse = first.sse;
        bestRank = first.rank;
        bestCondition = first.condition;

        int additional = settings.iterations(tier) - immediate;
        if (additional > 0 && selectedCount > 0) {
            // Sorting by the first round's refined scores lets the second round continue the best
            // starts from their stored constants.
            sortProposals(selectedCount, workspace);
            // The second round takes min(kept, max(2, (searchStarts + 1) / 2)) starts; with
            // searchStarts 5 that is 3.
            OptimizationOutcome second = refineSequentially(program, linearIndexes, nonlinearIndexes,
                    nonlinearCount, solveLinear, parameterCount,
                    Math.min(selectedCount, Math.max(2, (settings.searchStarts() + 1) / 2)),
                    additional, bestObjective, bestSse, bestRank, bestCondition, workspace);
            iterations += second.iterations;
            bestObjective = second.objective;
            bestSse = second.sse;
            bestRank = second.rank;
            bestCondition = second.condition;
        }
        System.arraycopy(workspace.bestStartParameters, 0, workspace.parameters, 0, parameterCount);
        return new OptimizationOutcome(true, bestObjective, bestSse, bestRank, bestCondition, iterations);
    }

    /**
     * Refines the first starts selected proposals one after another, each from its stored
     * constants and judged against its own scores. Each valid result is written back to its
     * proposal slot so a later round resumes from it, and the best is tracked in
     * bestStartParameters. Hands the work to the executor when shouldRunParallel finds it large
     * enough.
     */
    private OptimizationOutcome refineSequentially(CompiledProgram program,
                                                   int[] linearIndexes,
                                                   int[] nonlinearIndexes,
                                                   int nonlinearCount,
                                                   boolean solveLinear,
                                                   int parameterCount,
                                                   int starts,
                                                   int iterations,
                                                   double initialObjective,
                                                   double initialSse,
                                                   int initialRank,
                                                   double initialCondition,
                                                   OptimizerWorkspace workspace) {
        if (shouldRunParallel(starts, iterations)) {
            return refineStartsInParallel(program, linearIndexes, nonlinearIndexes, nonlinearCount,
                    solveLinear, parameterCount, starts, iterations, initialObjective, initialSse,
                    initialRank, initialCondition, workspace);
        }
        double bestObjective = initialObjective;
        double bestSse = initialSse;
        int bestRank = initialRank;
        double bestCondition = initialCondition;
        int totalIterations = 0;
        for (int order = 0; order < starts; ++order) {
            int proposal = workspace.selectedProposals[order];
            System.arraycopy(workspace.proposalParameters, proposal * parameterCount, workspace.parameters,
                    0, parameterCount);
            OptimizationOutcome outcome = refineParameters(program, linearIndexes, nonlinearIndexes,
                    nonlinearCount, solveLinear, iterations, workspace.proposalObjectives[proposal],
                    workspace.proposalSse[proposal], workspace);
            totalIterations += outcome.iterations;
            if (!outcome.valid) {
                continue;
            }
            workspace.proposalObjectives[proposal] = outcome.objective;
            workspace.proposalSse[proposal] = outcome.sse;
            workspace.proposalRanks[proposal] = outcome.rank;
            workspace.proposalConditions[proposal] = outcome.condition;
            System.arraycopy(workspace.parameters, 0, workspace.proposalParameters, proposal * parameterCount,
                    parameterCount);
            if (isBetterObjective(outcome.objective, outcome.sse, bestObjective, bestSse)) {
                bestObjective = outcome.objective;
                bestSse = outcome.sse;
                bestRank = outcome.rank;
                bestCondition = outcome.condition;
                System.arraycopy(workspace.parameters, 0, workspace.bestStartParameters, 0, parameterCount);
            }
        }
        return new OptimizationOutcome(true, bestObjective, bestSse, bestRank, bestCondition, totalIterations);
    }

    /**
     * Parallel refinement needs a live executor, a start cap above one, at least two starts and a
     * positive budget. The work estimate multiplies rows by the usable starts and must reach the
     * threshold divided by the iterations, rounded up.
     */
    private boolean shouldRunParallel(int startCount, int iterations) {
        if (executor == null || executor.isShutdown() || maximumParallelStarts <= 1
                || startCount <= 1 || iterations <= 0) {
            return false;
        }
        long workPerStart = (long) dataset.rowCount() * Math.min(startCount, maximumParallelStarts);
        long thresholdPerStart = (PARALLEL_WORK_THRESHOLD + iterations - 1L) / iterations;
        return workPerStart >= thresholdPerStart;
    }

    /**
     * Submits one task per selected start, each reading only its own slice of proposalParameters
     * and refining in its thread's start workspace. The results are then merged into the proposal
     * slots exactly as in the sequential path. Iterations are summed over all starts, including
     * failed ones.
     */
    private OptimizationOutcome refineStartsInParallel(CompiledProgram program,
                                                       int[] linearIndexes,
                                                       int[] nonlinearIndexes,
                                                       int nonlinearCount,
                                                       boolean solveLinear,
                                                       int parameterCount,
                                                       int startCount,
                                                       int iterations,
                                                       double initialObjective,
                                                       double initialSse,
                                                       int initialRank,
                                                       double initialCondition,
                                                       OptimizerWorkspace workspace) {
        ArrayList<Future<StartOutcome>> futures = new ArrayList<>(startCount);
        try {
            for (int order = 0; order < startCount; ++order) {
                int proposal = workspace.selectedProposals[order];
                double proposalObjective = workspace.proposalObjectives[proposal];
                double proposalSse = workspace.proposalSse[proposal];
                int offset = proposal * parameterCount;
                futures.add(executor.submit(() -> refineStart(program, linearIndexes, nonlinearIndexes,
                        nonlinearCount, solveLinear, parameterCount, iterations, proposal,
                        proposalObjective, proposalSse, workspace.proposalParameters, offset,
                        workspace.affineCount)));
            }
            double bestSse = initialSse;
            double bestObjective = initialObjective;
            int bestRank = initialRank;
            double bestCondition = initialCondition;
            int totalIterations = 0;
            // Collect in submission order so equal-objective ties do not depend on worker timing.
            for (Future<StartOutcome> future : futures) {
                // Blocks on each task in submission order.
                StartOutcome result = future.get();
                OptimizationOutcome outcome = result.outcome;
                totalIterations += outcome.iterations;
                if (!outcome.valid) {
                    continue;
                }
                int proposal = result.proposal;
                workspace.proposalObjectives[proposal] = outcome.objective;
                workspace.proposalSse[proposal] = outcome.sse;
                workspace.proposalRanks[proposal] = outcome.rank;
                workspace.proposalConditions[proposal] = outcome.condition;
                System.arraycopy(result.parameters, 0, workspace.proposalParameters, proposal * parameterCount,
                        parameterCount);
                if (isBetterObjective(outcome.objective, outcome.sse, bestObjective, bestSse)) {
                    bestObjective = outcome.objective;
                    bestSse = outcome.sse;
                    bestRank = outcome.rank;
                    bestCondition = outcome.condition;
                    System.arraycopy(result.parameters, 0, workspace.bestStartParameters, 0, parameterCount);
                }
            }
            return new OptimizationOutcome(true, bestObjective, bestSse, bestRank,
                    bestCondition, totalIterations);
        } catch (InterruptedException interrupted) {
            // Interruption cancels the remaining tasks, restores the thread's interrupt flag and
            // surfaces as a cancellation.
            futures.forEach(future -> future.cancel(true));
            Thread.currentThread().interrupt();
            throw new CancellationException("Coefficient multi-start interrupted");
        } catch (ExecutionException failure) {
            // A failed task cancels the others; the cause is unwrapped so that runtime exceptions
            // and errors propagate as themselves.
            futures.forEach(future -> future.cancel(true));
            throw wrapFailure(failure.getCause());
        } catch (RuntimeException failure) {
            // A runtime exception on this thread, such as a rejected submission, also cancels the
            // tasks already started.
            futures.forEach(future -> future.cancel(true));
            throw failure;
        }
    }

    /**
     * Runs on an executor thread. It sizes its own workspace with the caller's affine count, which
     * evaluateOnDataset reads from the workspace, copies the proposal's constants in, and returns
     * a private copy of the refined values, or null when refinement failed.
     */
    private StartOutcome refineStart(CompiledProgram program,
                                     int[] linearIndexes,
                                     int[] nonlinearIndexes,
                                     int nonlinearCount,
                                     boolean solveLinear,
                                     int parameterCount,
                                     int iterations,
                                     int proposal,
                                     double proposalObjective,
                                     double proposalSse,
                                     double[] proposalStore,
                                     int proposalOffset,
                                     int affineCount) {
        OptimizerWorkspace workspace = startWorkspaces.get();
        workspace.ensureCapacity(dataset.rowCount(), parameterCount, affineCount,
                Math.max(nonlinearCount, affineCount), program,
                !settings.automaticDifferentiation() && nonlinearCount > 0);
        System.arraycopy(proposalStore, proposalOffset, workspace.parameters, 0, parameterCount);
        OptimizationOutcome outcome = refineParameters(program, linearIndexes, nonlinearIndexes,
                nonlinearCount, solveLinear, iterations, proposalObjective, proposalSse, workspace);
        double[] parameters = outcome.valid
                ? Arrays.copyOf(workspace.parameters, parameterCount) : null;
        return new StartOutcome(proposal, outcome, parameters);
    }

    /**
     * Returns runtime exceptions for the caller to throw, throws errors directly, and wraps
     * checked throwables in IllegalStateException.
     */
    private static RuntimeException wrapFailure(Throwable failure) {
        if (failure instanceof RuntimeException runtime) {
            return runtime;
        }
        if (failure instanceof Error error) {
            throw error;
        }
        return new IllegalStateException("Coefficient multi-start failed", failure);
    }

    /**
     * Insertion sort of the kept proposal indexes by compareProposals; the final tie-break on
     * index makes the order fully deterministic.
     */
    private static void sortProposals(int selectedCount, OptimizerWorkspace workspace) {
        for (int i = 1; i < selectedCount; ++i) {
            int value = workspace.selectedProposals[i];
            int j = i;
            while (j > 0 && compareProposals(value, workspace.selectedProposals[j - 1], workspace) < 0) {
                workspace.selectedProposals[j] = workspace.selectedProposals[j - 1];
                --j;
            }
            workspace.selectedProposals[j] = value;
        }
    }

    /**
     * Orders by objective, then by SSE, then by proposal index.
     */
    private static int compareProposals(int left, int right, OptimizerWorkspace workspace) {
        int objective = Double.compare(workspace.proposalObjectives[left], workspace.proposalObjectives[right]);
        if (objective != 0) {
            return objective;
        }
        int sse = Double.compare(workspace.proposalSse[left], workspace.proposalSse[right]);
        if (sse != 0) {
            return sse;
        }
        return Integer.compare(left, right);
    }

    /**
     * Re-scores each kept proposal on the full dataset and stores the exact scores together with
     * any re-solved affine values. It then compacts selectedProposals to the valid ones in their
     * original order and returns how many remain.
     */
    private int refineProposals(CompiledProgram program,
                                int[] linearIndexes,
                                int[] nonlinearIndexes,
                                int nonlinearCount,
                                boolean solveLinear,
                                int parameterCount,
                                int selectedCount,
                                OptimizerWorkspace workspace) {
        int valid = 0;
        for (int order = 0; order < selectedCount; ++order) {
            int proposal = workspace.selectedProposals[order];
            System.arraycopy(workspace.proposalParameters, proposal * parameterCount, workspace.trialParameters,
                    0, parameterCount);
            EvaluationState exact = evaluateOnTraining(program, workspace.trialParameters, linearIndexes,
                    nonlinearIndexes, nonlinearCount, solveLinear, false, workspace);
            if (!exact.valid) {
                workspace.proposalValid[proposal] = false;
                continue;
            }
            workspace.proposalObjectives[proposal] = exact.objective;
            workspace.proposalSse[proposal] = exact.sse;
            workspace.proposalRanks[proposal] = exact.rank;
            workspace.proposalConditions[proposal] = exact.condition;
            System.arraycopy(workspace.trialParameters, 0, workspace.proposalParameters,
                    proposal * parameterCount, parameterCount);
            workspace.selectedProposals[valid++] = proposal;
        }
        return valid;
    }

    /**
     * Index of the best valid proposal, with the earlier index winning ties, or −1 when none is
     * valid.
     */
    private static int bestProposal(int proposalCount, OptimizerWorkspace workspace) {
        int best = -1;
        for (int proposal = 0; proposal < proposalCount; ++proposal) {
            if (workspace.proposalValid[proposal]
                    && (best < 0 || isBetterObjective(workspace.proposalObjectives[proposal],
                    workspace.proposalSse[proposal],
                    workspace.proposalObjectives[best], workspace.proposalSse[best]))) {
                best = proposal;
            }
        }
        return best;
    }

    /**
     * Greedy max-min choice: for each unselected valid proposal it finds the squared signature
     * distance to the nearest kept one, then returns the proposal whose nearest distance is
     * largest, or −1 when none is left. With (0,0) kept and candidates (1,0) and (3,4), the second
     * wins with distance 25.
     */
    private static int farthestProposal(int proposalCount,
                                        int selectedCount,
                                        int validationRows,
                                        OptimizerWorkspace workspace) {
        int farthest = -1;
        double bestDistance = Double.NEGATIVE_INFINITY;
        for (int candidate = 0; candidate < proposalCount; ++candidate) {
            if (!workspace.proposalValid[candidate] || workspace.proposalSelected[candidate]) {
                continue;
            }
            double nearest = Double.POSITIVE_INFINITY;
            int candidateOffset = candidate * validationRows;
            for (int selected = 0; selected < selectedCount; ++selected) {
                int selectedOffset = workspace.selectedProposals[selected] * validationRows;
                double distance = 0.0;
                for (int sample = 0; sample < validationRows; ++sample) {
                    double delta = workspace.proposalSignatures[candidateOffset + sample]
                            - workspace.proposalSignatures[selectedOffset + sample];
                    distance = Math.fma(delta, delta, distance);
                }
                nearest = Math.min(nearest, distance);
            }
            // The strict comparison keeps the lower index on ties; with nothing kept yet every
            // distance is infinite, so the first valid candidate wins.
            if (nearest > bestDistance) {
                bestDistance = nearest;
                farthest = candidate;
            }
        }
        return farthest;
    }

    /**
     * Derivative-free fallback. A single searched constant goes to brentLineSearch. Otherwise up
     * to three passes try each constant at ± a quarter of max(1,|v|), halving the step each pass,
     * so for v = 8 the steps are 2, 1 and 0.5. A pass that changes nothing ends the search, and
     * zero iterations are reported.
     */
    private OptimizationOutcome coordinateSearch(CompiledProgram program,
                                                 int[] linearIndexes,
                                                 int[] nonlinearIndexes,
                                                 int nonlinearCount,
                                                 boolean solveLinear,
                                                 double initialObjective,
                                                 double initialSse,
                                                 OptimizerWorkspace workspace) {
        if (nonlinearCount == 1) {
            return brentLineSearch(program, linearIndexes, nonlinearIndexes,
                    solveLinear, initialObjective, initialSse, workspace);
        }

        double bestObjective = initialObjective;
        double bestSse = initialSse;
        int rank = 0;
        // Rank 0 and an infinite condition are reported when no trial improves and nothing is
        // re-solved.
        double condition = Double.POSITIVE_INFINITY;
        for (int pass = 0; pass < 3; ++pass) {
            boolean changed = false;
            for (int i = 0; i < nonlinearCount; ++i) {
                int parameterIndex = nonlinearIndexes[i];
                double original = workspace.parameters[parameterIndex];
                double step = Math.max(1.0, Math.abs(original)) * 0.25;
                step = Math.scalb(step, -pass);
                double bestValue = original;
                for (double direction : new double[]{-1.0, 1.0}) {
                    double candidate = original + direction * step;
                    if (!Double.isFinite(candidate)
                            || Math.abs(candidate) > settings.maximumCoefficient()) {
                        continue;
                    }
                    workspace.parameters[parameterIndex] = candidate;
                    EvaluationState evaluation = evaluateOnTraining(program, workspace.parameters,
                            linearIndexes, nonlinearIndexes, nonlinearCount, solveLinear, false, workspace);
                    if (evaluation.valid && isBetterObjective(evaluation.objective,
                            evaluation.sse, bestObjective, bestSse)) {
                        bestObjective = evaluation.objective;
                        bestSse = evaluation.sse;
                        rank = evaluation.rank;
                        condition = evaluation.condition;
                        bestValue = workspace.parameters[parameterIndex];
                        changed = true;
                    }
                }
                workspace.parameters[parameterIndex] = bestValue;
                // Each trial re-solved the affine constants for its own value and wrote them into
                // workspace.parameters, so the kept value is evaluated again to bring the affine
                // values and the best scores back in line with it.
                if (solveLinear) {
                    EvaluationState accepted = evaluateOnTraining(program, workspace.parameters,
                            linearIndexes, nonlinearIndexes, nonlinearCount, true, false, workspace);
                    if (!accepted.valid) {
                        return OptimizationOutcome.invalid();
                    }
                    bestObjective = accepted.objective;
                    bestSse = accepted.sse;
                    rank = accepted.rank;
                    condition = accepted.condition;
                }
            }
            if (!changed) {
                break;
            }
        }
        return new OptimizationOutcome(true, bestObjective, bestSse, rank, condition, 0);
    }

    /**
     * Minimises the objective over the single searched constant in a bracket of radius
     * maximumStepNorm × max(1,|origin|), clipped to the coefficient bound; with maximumStepNorm 1
     * and origin 2 the bracket is [0, 4]. It mixes parabolic interpolation with golden-section
     * steps for at most 24 iterations. It returns the starting scores when the origin is not
     * strictly inside the bracket, and otherwise re-evaluates the final point.
     */
    private OptimizationOutcome brentLineSearch(CompiledProgram program,
                                                int[] linearIndexes,
                                                int[] nonlinearIndexes,
                                                boolean solveLinear,
                                                double initialObjective,
                                                double initialSse,
                                                OptimizerWorkspace workspace) {
        int parameterIndex = nonlinearIndexes[0];
        double origin = workspace.parameters[parameterIndex];
        double intervalRadius = settings.maximumStepNorm() * Math.max(1.0, Math.abs(origin));
        double lower = Math.max(-settings.maximumCoefficient(), origin - intervalRadius);
        double upper = Math.min(settings.maximumCoefficient(), origin + intervalRadius);
        if (!(lower < origin && origin < upper)) {
            return new OptimizationOutcome(true, initialObjective, initialSse, 0, Double.POSITIVE_INFINITY, 0);
        }

        // x is the best point so far, w the second best and v the previous w; fx, fw and fv hold
        // their objectives.
        double x = origin;
        double w = origin;
        double v = origin;
        double fx = initialObjective;
        double fw = initialObjective;
        double fv = initialObjective;
        double sseX = initialSse;
        // movement is the latest step and previousMovement the step before it; a parabolic step
        // must be shorter than half of the step before last.
        double movement = 0.0;
        double previousMovement = 0.0;
        int rank = 0;
        double condition = Double.POSITIVE_INFINITY;
        int iteration = 0;
        for (; iteration < 24; ++iteration) {
            double midpoint = 0.5 * (lower + upper);
            double tolerance = stepToleranceFor(x);
            double doubledTolerance = 2.0 * tolerance;
            // Stops once the bracket around x has shrunk to about four tolerances.
            if (Math.abs(x - midpoint) <= doubledTolerance - 0.5 * (upper - lower)) {
                break;
            }

            double candidate;
            boolean parabolic = false;
            if (Math.abs(previousMovement) > tolerance) {
                // Fits a parabola through (x, fx), (w, fw) and (v, fv); c / d becomes the offset
                // from x to its vertex.
                double a = (x - w) * (fx - fv);
                double b = (x - v) * (fx - fw);
                double c = (x - v) * b - (x - w) * a;
                double d = 2.0 * (b - a);
                if (d > 0.0) {
                    c = -c;
                } else {
                    d = -d;
                }
                double priorPrevious = previousMovement;
                previousMovement = movement;
                // The parabolic step is used only if it lands inside the bracket and is shorter
                // than half the step before last, which keeps the bracket shrinking.
                if (d > 0.0 && Math.abs(c) < Math.abs(0.5 * d * priorPrevious)
                        && c > d * (lower - x) && c < d * (upper - x)) {
                    movement = c / d;
                    parabolic = true;
                }
            }
            if (!parabolic) {
                // Golden-section step into the larger part of the bracket.
                previousMovement = x < midpoint ? upper - x : lower - x;
                // Moves a golden-section fraction of the distance to the far end of the bracket.
                movement = 0.3819660112501051 * previousMovement;
            }
            // A step shorter than the tolerance is lengthened to it, so each trial differs
            // measurably from x.
            double sign = movement == 0.0 ? midpoint - x : movement;
            candidate = x + (Math.abs(movement) >= tolerance ? movement
                    : Math.copySign(tolerance, sign));

            workspace.parameters[parameterIndex] = candidate;
            EvaluationState state = evaluateOnTraining(program, workspace.parameters, linearIndexes,
                    nonlinearIndexes, 1, solveLinear, false, workspace);
            double fc = state.valid ? state.objective : Double.POSITIVE_INFINITY;
            // On improvement the old x becomes the bracket end on the far side of the new point.
            if (state.valid && isBetterObjective(fc, state.sse, fx, sseX)) {
                if (candidate < x) {
                    upper = x;
                } else {
                    lower = x;
                }
                v = w;
                fv = fw;
                w = x;
                fw = fx;
                x = candidate;
                fx = fc;
                sseX = state.sse;
                rank = state.rank;
                condition = state.condition;
            } else {
                // Otherwise the trial becomes the bracket end on its own side, and it may replace
                // w or v when it is better than them.
                if (candidate < x) {
                    lower = candidate;
                } else {
                    upper = candidate;
                }
                if (fc <= fw || w == x) {
                    v = w;
                    fv = fw;
                    w = candidate;
                    fw = fc;
                } else if (fc <= fv || v == x || v == w) {
                    v = candidate;
                    fv = fc;
                }
            }
        }

        // Re-evaluates x so that the parameters, predictions and any re-solved affine values match
        // it; if that pass fails, the scores tracked for x are returned.
        workspace.parameters[parameterIndex] = x;
        EvaluationState accepted = evaluateOnTraining(program, workspace.parameters, linearIndexes,
                nonlinearIndexes, 1, solveLinear, false, workspace);
        return accepted.valid
                ? new OptimizationOutcome(true, accepted.objective, accepted.sse,
                accepted.rank, accepted.condition, iteration)
                : new OptimizationOutcome(true, fx, sseX, rank, condition, iteration);
    }

    /**
     * Evaluates on the full dataset with its target statistics.
     */
    private EvaluationState evaluateOnTraining(CompiledProgram program,
                                               double[] parameters,
                                               int[] linearIndexes,
                                               int[] physicalNonlinearIndexes,
                                               int evaluatedNonlinearCount,
                                               boolean solveLinear,
                                               boolean buildJacobian,
                                               OptimizerWorkspace workspace) {
        return evaluateOnDataset(dataset, targetStatistics, program, parameters,
                linearIndexes, physicalNonlinearIndexes, evaluatedNonlinearCount, solveLinear,
                buildJacobian, workspace);
    }

    /**
     * Scores parameters on data and fills workspace.predictions and residuals (prediction minus
     * target) for its rows. With solveLinear it first solves the affine constants by least squares
     * and writes them into the caller's parameters array. With buildJacobian it also leaves the
     * gradient Jᵀr and the normal matrix JᵀJ for the evaluated constants, projected over the
     * affine block when that block was solved. Any non-finite value, and any unsolved or
     * ill-conditioned affine system, returns the invalid state.
     */
    private EvaluationState evaluateOnDataset(RegressionDataset data,
                                              TargetStatistics statistics,
                                              CompiledProgram program,
                                              double[] parameters,
                                              int[] linearIndexes,
                                              int[] physicalNonlinearIndexes,
                                              int evaluatedNonlinearCount,
                                              boolean solveLinear,
                                              boolean buildJacobian,
                                              OptimizerWorkspace workspace) {
        // Timing is only taken when metrics are enabled.
        long started = settings.metricsEnabled() ? System.nanoTime() : 0L;
        // affineCount comes from the last ensureCapacity call on this workspace, so callers must
        // size the workspace for this program first.
        int linearCount = workspace.affineCount;
        int rank = 0;
        double condition = 1.0;
        if (solveLinear && linearCount > 0) {
            long solveStarted = settings.metricsEnabled() ? System.nanoTime() : 0L;
            // With the affine parameters at zero, each row yields the remaining prediction and the
            // affine derivatives; the solve then writes every affine parameter back.
            for (int i = 0; i < linearCount; ++i) {
                parameters[linearIndexes[i]] = 0.0;
            }
            program.checkDerivativeArgs(data, parameters, linearIndexes,
                    linearCount, workspace.scratch, workspace.derivatives);
            for (int row = 0; row < data.rowCount(); ++row) {
                // Polls cancellation every 256 rows.
                if ((row & 0xFF) == 0) {
                    cancellationToken.throwIfCancelled();
                }
                double prediction = program.evaluateDerivativeSelected(data, row, parameters,
                        linearIndexes, linearCount, workspace.scratch, workspace.derivatives);
                if (!Double.isFinite(prediction)) {
                    return EvaluationState.invalid();
                }
                int offset = row * linearCount;
                for (int i = 0; i < linearCount; ++i) {
                    double derivative = workspace.derivatives[i];
                    if (!Double.isFinite(derivative)) {
                        return EvaluationState.invalid();
                    }
                    workspace.affineDesign[offset + i] = derivative;
                }
                // linearTarget holds what the affine terms must still explain in each row.
                workspace.linearTarget[row] = data.targetValue(row) - prediction;
            }
            sharedState.statistics.addRows(linearCount, data.rowCount());
            sharedState.statistics.recordLinearSystem();
            // The model is linear in the affine constants, so this ridge-regularised least-squares
            // solve of design × a ≈ linearTarget gives their optimum for the current nonlinear
            // values, within the rank tolerance and coefficient bound.
            SmallLeastSquaresSolver.SolveResult solution = SmallLeastSquaresSolver.solve(workspace.affineDesign,
                    data.rowCount(), linearCount, workspace.linearTarget, settings.regularization(),
                    effectiveRankTolerance(), settings.maximumCoefficient(),
                    workspace.affineSolution, workspace.solverWorkspace);
            if (settings.metricsEnabled()) {
                sharedState.statistics.addSolverNanos(System.nanoTime() - solveStarted);
            }
            // A system that is unsolved, or whose condition number exceeds
            // maximumConditionEstimate, invalidates the whole evaluation.
            if (!solution.isSolved()
                    || solution.getConditionNumber()
                    > settings.maximumConditionEstimate()) {
                return EvaluationState.invalid();
            }
            rank = solution.getRank();
            condition = solution.getConditionNumber();
            for (int i = 0; i < linearCount; ++i) {
                parameters[linearIndexes[i]] = workspace.affineSolution[i];
            }
        }

        if (buildJacobian) {
            // Only the leading blocks used by this call are cleared, matching how the arrays are
            // indexed below.
            Arrays.fill(workspace.normalMatrix, 0, evaluatedNonlinearCount * evaluatedNonlinearCount, 0.0);
            Arrays.fill(workspace.gradient, 0, evaluatedNonlinearCount, 0.0);
            Arrays.fill(workspace.crossMatrix, 0, linearCount * evaluatedNonlinearCount, 0.0);
            Arrays.fill(workspace.affineNormalMatrix, 0, linearCount * linearCount, 0.0);
        }
        double sse = 0.0;
        double absoluteError = 0.0;
        RunningStatistics predictionStatistics = correlationMetric ? workspace.predictionStatistics.reset() : null;
        // Analytic derivatives are taken only when a Jacobian is requested; the finite-difference
        // path later re-evaluates instead.
        boolean autodiff = buildJacobian && settings.automaticDifferentiation();
        if (autodiff) {
            // Derivatives are taken with respect to the evaluated nonlinear parameters.
            program.checkDerivativeArgs(data, parameters, physicalNonlinearIndexes,
                    evaluatedNonlinearCount, workspace.scratch, workspace.derivatives);
        } else {
            program.checkBuffers(data, parameters, workspace.scratch);
        }
        for (int row = 0; row < data.rowCount(); ++row) {
            if ((row & 0xFF) == 0) {
                cancellationToken.throwIfCancelled();
            }
            double predicted = autodiff
                    ? program.evaluateDerivativeSelected(data, row, parameters,
                    physicalNonlinearIndexes, evaluatedNonlinearCount, workspace.scratch, workspace.derivatives)
                    : program.evaluateRowUnchecked(data, row, parameters, workspace.scratch);
            if (!Double.isFinite(predicted)) {
                return EvaluationState.invalid();
            }
            // Residuals are prediction minus target, so the accumulated Jᵀr is half the gradient
            // of the SSE.
            double residual = predicted - data.targetValue(row);
            double squared = residual * residual;
            if (!Double.isFinite(squared)) {
                return EvaluationState.invalid();
            }
            workspace.predictions[row] = predicted;
            workspace.residuals[row] = residual;
            sse += squared;
            if (absoluteErrorMetric) {
                absoluteError += Math.abs(residual);
            }
            if (correlationMetric) {
                predictionStatistics.add(data.targetValue(row), predicted);
            }
            if (autodiff) {
                // Only lower triangles are accumulated; they are mirrored after the loop.
                for (int parameter = 0; parameter < evaluatedNonlinearCount; ++parameter) {
                    double derivative = workspace.jacobianAt(parameter);
                    workspace.gradient[parameter] = Math.fma(derivative, residual, workspace.gradient[parameter]);
                    for (int column = 0; column <= parameter; ++column) {
                        int index = parameter * evaluatedNonlinearCount + column;
                        workspace.normalMatrix[index] = Math.fma(derivative,
                                workspace.jacobianAt(column), workspace.normalMatrix[index]);
                    }
                    // crossMatrix[linear][parameter] accumulates products of affine design and
                    // nonlinear derivative, the coupling the projection later removes.
                    if (solveLinear) {
                        int offset = row * linearCount;
                        for (int linear = 0; linear < linearCount; ++linear) {
                            int index = linear * evaluatedNonlinearCount + parameter;
                            workspace.crossMatrix[index] = Math.fma(workspace.affineDesign[offset + linear],
                                    derivative, workspace.crossMatrix[index]);
                        }
                    }
                }
                if (solveLinear) {
                    int offset = row * linearCount;
                    for (int linear = 0; linear < linearCount; ++linear) {
                        for (int column = 0; column <= linear; ++column) {
                            int index = linear * linearCount + column;
                            workspace.affineNormalMatrix[index] = Math.fma(workspace.affineDesign[offset + linear],
                                    workspace.affineDesign[offset + column], workspace.affineNormalMatrix[index]);
                        }
                    }
                }
            }
        }
        sharedState.statistics.addRows(autodiff
                ? evaluatedNonlinearCount : 0, data.rowCount());
        if (!Double.isFinite(sse) || !Double.isFinite(absoluteError)) {
            return EvaluationState.invalid();
        }
        double objective = computeObjective(sse, absoluteError, predictionStatistics,
                data.rowCount(), statistics);
        if (!Double.isFinite(objective)) {
            return EvaluationState.invalid();
        }
        boolean jacobianValid = true;
        if (buildJacobian) {
            if (!settings.automaticDifferentiation()) {
                // The finite-difference path evaluates through evaluateOnTraining, so it cannot
                // run on a sample.
                if (data != dataset) {
                    throw new IllegalStateException("Sampled finite-difference Jacobians are not supported");
                }
                // Finite differences re-solve the affine block at each perturbed point, so their
                // derivatives already include the projection.
                jacobianValid = fillFiniteDifferenceJacobian(program, parameters, linearIndexes,
                        physicalNonlinearIndexes, evaluatedNonlinearCount, solveLinear, workspace);
            } else {
                mirrorLowerTriangle(workspace.normalMatrix, evaluatedNonlinearCount);
                mirrorLowerTriangle(workspace.affineNormalMatrix, linearCount);
                if (solveLinear && linearCount > 0 && evaluatedNonlinearCount > 0) {
                    // Analytic derivatives hold the affine constants fixed, so the Schur
                    // complement removes what the affine block can absorb.
                    jacobianValid = projectCovariance(linearCount, evaluatedNonlinearCount, workspace);
                }
            }
        }
        if (settings.metricsEnabled()) {
            sharedState.statistics.addEvaluationNanos(System.nanoTime() - started);
        }
        return new EvaluationState(true, jacobianValid, sse, objective, rank, condition);
    }

    /**
     * Scores the seed's affine values from the design and linearTarget left by the last affine
     * solve, without running the program. Each row's prediction is target − linearTarget, the part
     * not covered by the affine terms, plus the design row dotted with the seed's affine values.
     * Results go to savedPredictions and savedResiduals, so the live buffers are left alone. It
     * describes the seed only when called right after a full-data solve at the seed's nonlinear
     * values.
     */
    private EvaluationState evaluateCachedPredictions(double[] affineBaseline,
                                                      int[] linearIndexes,
                                                      int linearCount,
                                                      OptimizerWorkspace workspace) {
        double sse = 0.0;
        double absoluteError = 0.0;
        RunningStatistics predictionStatistics = correlationMetric ? workspace.predictionStatistics.reset() : null;
        for (int row = 0; row < dataset.rowCount(); ++row) {
            if ((row & 0xFF) == 0) {
                cancellationToken.throwIfCancelled();
            }
            double predicted = dataset.targetValue(row) - workspace.linearTarget[row];
            int offset = row * linearCount;
            for (int i = 0; i < linearCount; ++i) {
                predicted = Math.fma(workspace.affineDesign[offset + i],
                        affineBaseline[linearIndexes[i]], predicted);
            }
            double residual = predicted - dataset.targetValue(row);
            double squared = residual * residual;
            if (!Double.isFinite(predicted) || !Double.isFinite(squared)) {
                return EvaluationState.invalid();
            }
            workspace.savedPredictions[row] = predicted;
            workspace.savedResiduals[row] = residual;
            sse += squared;
            if (absoluteErrorMetric) {
                absoluteError += Math.abs(residual);
            }
            if (correlationMetric) {
                predictionStatistics.add(dataset.targetValue(row), predicted);
            }
        }
        // Uses full-dataset target statistics, since the rows come from the full dataset.
        double objective = objectiveValue(sse, absoluteError, predictionStatistics);
        return Double.isFinite(sse) && Double.isFinite(absoluteError) && Double.isFinite(objective)
                ? new EvaluationState(true, true, sse, objective, 0, 1.0)
                : EvaluationState.invalid();
    }

    /**
     * Central differences with step cbrt(ulp(1)) × max(1,|p|), about 6.1e-6 for |p| ≤ 1. Plus-side
     * predictions are saved in savedPredictions while minus-side ones stay in predictions, and
     * each column is their difference over twice the step. The gradient uses the unperturbed
     * residuals saved first. Returns false if either side is invalid, with the constant restored
     * either way.
     */
    private boolean fillFiniteDifferenceJacobian(CompiledProgram program,
                                                 double[] parameters,
                                                 int[] linearIndexes,
                                                 int[] nonlinearIndexes,
                                                 int nonlinearCount,
                                                 boolean solveLinear,
                                                 OptimizerWorkspace workspace) {
        // Central differences; the residuals of the unperturbed point are kept for the gradient.
        System.arraycopy(workspace.residuals, 0, workspace.savedResiduals, 0, dataset.rowCount());
        for (int column = 0; column < nonlinearCount; ++column) {
            int parameterIndex = nonlinearIndexes[column];
            double original = parameters[parameterIndex];
            double step = Math.cbrt(Math.ulp(1.0)) * Math.max(1.0, Math.abs(original));
            parameters[parameterIndex] = original + step;
            EvaluationState plus = evaluateOnTraining(program, parameters, linearIndexes,
                    nonlinearIndexes, nonlinearCount, solveLinear, false, workspace);
            if (!plus.valid) {
                parameters[parameterIndex] = original;
                return false;
            }
            System.arraycopy(workspace.predictions, 0, workspace.savedPredictions, 0, dataset.rowCount());
            parameters[parameterIndex] = original - step;
            EvaluationState minus = evaluateOnTraining(program, parameters, linearIndexes,
                    nonlinearIndexes, nonlinearCount, solveLinear, false, workspace);
            // Restored before the minus result is checked, so the parameter is unchanged on every
            // path.
            parameters[parameterIndex] = original;
            if (!minus.valid) {
                return false;
            }
            double span = 2.0 * step;
            for (int row = 0; row < dataset.rowCount(); ++row) {
                workspace.finiteDifferenceJacobian[row * nonlinearCount + column]
                        = (workspace.savedPredictions[row] - workspace.predictions[row]) / span;
            }
        }

        // Builds Jᵀr and the lower triangle of JᵀJ from the stored columns, as the analytic path
        // does.
        Arrays.fill(workspace.normalMatrix, 0, nonlinearCount * nonlinearCount, 0.0);
        Arrays.fill(workspace.gradient, 0, nonlinearCount, 0.0);
        for (int row = 0; row < dataset.rowCount(); ++row) {
            int offset = row * nonlinearCount;
            for (int column = 0; column < nonlinearCount; ++column) {
                double derivative = workspace.finiteDifferenceJacobian[offset + column];
                workspace.gradient[column] = Math.fma(derivative, workspace.savedResiduals[row],
                        workspace.gradient[column]);
                for (int other = 0; other <= column; ++other) {
                    int matrixIndex = column * nonlinearCount + other;
                    workspace.normalMatrix[matrixIndex] = Math.fma(derivative,
                            workspace.finiteDifferenceJacobian[offset + other], workspace.normalMatrix[matrixIndex]);
                }
            }
        }
        mirrorLowerTriangle(workspace.normalMatrix, nonlinearCount);
        // The perturbed evaluations overwrote predictions, residuals and, under projection, the
        // affine values; this pass at the unperturbed point restores them for the caller.
        evaluateOnTraining(program, parameters, linearIndexes, nonlinearIndexes,
                nonlinearCount, solveLinear, false, workspace);
        return allFinite(workspace.normalMatrix, nonlinearCount * nonlinearCount)
                && allFinite(workspace.gradient, nonlinearCount);
    }

    /**
     * Replaces N with N − Cᵀ(A + ρI)⁻¹C, where A is the affine normal matrix and C the cross
     * matrix. ρ is max(regularization, 2 × rank tolerance × max(1, largest affine diagonal)). It
     * solves one column of C at a time, clamps negative diagonals to zero and symmetrises. Returns
     * false when the ridged affine block cannot be factored or the result is not finite.
     */
    private boolean projectCovariance(int linearCount,
                                      int nonlinearCount,
                                      OptimizerWorkspace workspace) {
        // Schur complement of the ridge-stabilized affine block.
        double scale = 0.0;
        for (int i = 0; i < linearCount; ++i) {
            scale = Math.max(scale, Math.abs(workspace.affineNormalMatrix[i * linearCount + i]));
        }
        double ridge = Math.max(settings.regularization(),
                2.0 * effectiveRankTolerance() * Math.max(1.0, scale));
        for (int i = 0; i < linearCount; ++i) {
            // With rank tolerance 1e-10 and a largest diagonal of 500, a ridge of 1e-7 is added
            // unless regularization is larger.
            workspace.affineNormalMatrix[i * linearCount + i] += ridge;
        }
        for (int column = 0; column < nonlinearCount; ++column) {
            for (int row = 0; row < linearCount; ++row) {
                workspace.projectionRhs[row] = workspace.crossMatrix[row * nonlinearCount + column];
            }
            if (!choleskySolve(workspace.affineNormalMatrix, workspace.projectionRhs, linearCount,
                    effectiveRankTolerance(), workspace.projectionSolution, workspace.projectionFactor)) {
                return false;
            }
            for (int row = 0; row < nonlinearCount; ++row) {
                double projected = 0.0;
                for (int linear = 0; linear < linearCount; ++linear) {
                    projected = Math.fma(workspace.crossMatrix[linear * nonlinearCount + row],
                            workspace.projectionSolution[linear], projected);
                }
                workspace.normalMatrix[row * nonlinearCount + column] -= projected;
            }
        }
        // Rounding in the subtraction can push a diagonal slightly below zero; clamping keeps the
        // damped matrix factorable.
        for (int i = 0; i < nonlinearCount; ++i) {
            int index = i * nonlinearCount + i;
            workspace.normalMatrix[index] = Math.max(0.0, workspace.normalMatrix[index]);
        }
        // Columns are projected independently, so rounding can leave the two triangles slightly
        // different.
        symmetrizeMatrix(workspace.normalMatrix, nonlinearCount);
        return allFinite(workspace.normalMatrix, nonlinearCount * nonlinearCount);
    }

    /**
     * Least-squares fit of target on prediction: slope = Σ(x−x̄)(y−ȳ) / Σ(x−x̄)² and intercept = ȳ
     * − slope·x̄. Predictions 1, 2, 3 against targets 3, 5, 7 give slope 2, intercept 1 and SSE 0.
     * Near-constant predictions fall back to slope 0 and the target mean. The fit is kept only
     * when it beats the baseline, and it then overwrites workspace.predictions with the scaled
     * values.
     */
    private Calibration fitLinearScaling(double[] predictions,
                                         double baselineObjective,
                                         double baselineSse,
                                         OptimizerWorkspace workspace) {
        RunningStatistics stats = workspace.scalingStatistics.reset();
        for (int row = 0; row < dataset.rowCount(); ++row) {
            if ((row & 0xFF) == 0) {
                cancellationToken.throwIfCancelled();
            }
            stats.add(predictions[row], dataset.targetValue(row));
        }
        double slope;
        double intercept;
        // Predictions count as constant when their spread is below the rank tolerance relative to
        // max(1, mean²).
        if (!(stats.sumSqX > effectiveRankTolerance() * Math.max(1.0, stats.meanX * stats.meanX))) {
            slope = 0.0;
            intercept = targetStatistics.mean;
        } else {
            slope = stats.sumCross / stats.sumSqX;
            intercept = Math.fma(-slope, stats.meanX, stats.meanY);
        }
        if (!Double.isFinite(slope) || !Double.isFinite(intercept)
                || Math.abs(slope) > settings.maximumCoefficient()
                || Math.abs(intercept) > settings.maximumCoefficient()) {
            return Calibration.unchanged(baselineObjective, baselineSse);
        }
        double sse = 0.0;
        double absoluteError = 0.0;
        RunningStatistics calibrated = correlationMetric ? workspace.calibratedStatistics.reset() : null;
        for (int row = 0; row < dataset.rowCount(); ++row) {
            if ((row & 0xFF) == 0) {
                cancellationToken.throwIfCancelled();
            }
            // A unit slope or zero intercept is skipped, so the values match what
            // applyLinearScaling builds.
            double scaled = slope == 1.0 ? predictions[row] : slope * predictions[row];
            double value = intercept == 0.0 ? scaled : intercept + scaled;
            double residual = value - dataset.targetValue(row);
            if (!Double.isFinite(scaled) || !Double.isFinite(value) || !Double.isFinite(residual)) {
                return Calibration.unchanged(baselineObjective, baselineSse);
            }
            workspace.scaledPredictions[row] = value;
            sse = Math.fma(residual, residual, sse);
            if (absoluteErrorMetric) {
                absoluteError += Math.abs(residual);
            }
            if (correlationMetric) {
                calibrated.add(dataset.targetValue(row), value);
            }
        }
        double objective = objectiveValue(sse, absoluteError, calibrated);
        // A fit that does not beat the baseline leaves predictions untouched and reports no
        // change.
        if (!isBetterObjective(objective, sse, baselineObjective, baselineSse)) {
            return Calibration.unchanged(baselineObjective, baselineSse);
        }
        System.arraycopy(workspace.scaledPredictions, 0, workspace.predictions, 0, dataset.rowCount());
        return new Calibration(true, slope, intercept, objective, sse);
    }

    /**
     * Tries to replace each constant of the optimised expression by a nearby simple value. A
     * replacement is kept when SSE rises by at most tolerance × max(1, current SSE) and the
     * objective is not worse. The slack is measured from the running values, so accepted snaps can
     * add up. The result is simplified and returned only if its complexity drops; otherwise the
     * input comes back with the baseline scores.
     */
    private Simplification simplifyConstants(Expression expression,
                                             double baselineObjective,
                                             double baselineSse,
                                             OptimizerWorkspace workspace) {
        double currentObjective = baselineObjective;
        double currentSse = baselineSse;
        CompiledProgram compiled;
        try {
            // Recompiled because the expression may have been scaled or simplified since the main
            // compile.
            compiled = CompiledProgram.compile(expression, dataset);
        } catch (IllegalArgumentException invalidExpression) {
            return new Simplification(expression, baselineObjective, baselineSse);
        }
        int parameterCount = compiled.getParameterCount();
        if (parameterCount == 0) {
            return new Simplification(expression, baselineObjective, baselineSse);
        }
        workspace.ensureCapacity(dataset.rowCount(), parameterCount,
                compiled.getAffineParameterCount(), parameterCount, compiled, false);
        compiled.copyAffineParameterIndexes(workspace.affineIndexes);
        compiled.copyParametersTo(workspace.parameters);
        boolean changed = false;
        for (int parameterIndex = 0; parameterIndex < parameterCount; ++parameterIndex) {
            double original = workspace.parameters[parameterIndex];
            double simplified = snapToSimpleConstant(original);
            if (simplified == original) {
                continue;
            }
            workspace.parameters[parameterIndex] = simplified;
            // Scores literal values only; nothing is solved, so a snapped affine constant stays
            // snapped.
            EvaluationState exact = evaluateOnTraining(compiled, workspace.parameters,
                    workspace.affineIndexes, workspace.activeIndexes, 0, false, false, workspace);
            double sseTolerance = settings.simplificationTolerance()
                    * Math.max(1.0, currentSse);
            if (exact.valid && exact.sse <= currentSse + sseTolerance
                    && isNotWorse(exact.objective, currentObjective)) {
                currentObjective = exact.objective;
                currentSse = exact.sse;
                changed = true;
            } else {
                workspace.parameters[parameterIndex] = original;
            }
        }
        if (!changed) {
            return new Simplification(expression, currentObjective, currentSse);
        }
        // Simplifying after snapping lets constants such as 0 or 1 fold away, which is what can
        // lower the complexity.
        Expression simplified = compiled.withParameters(expression, workspace.parameters).simplify();
        return simplified.complexity() < expression.complexity()
                ? new Simplification(simplified, currentObjective, currentSse)
                : new Simplification(expression, baselineObjective, baselineSse);
    }

    /**
     * Rounds every constant to the nearest integer, then searches nearby integers for the
     * constants farthest from one. Candidates are scored on the sample, except at LIGHTNING. The
     * search tries every floor/ceiling combination for the first few, then coordinate passes over
     * floor, ceiling and the incumbent ±1. The final choice between plain rounding and the
     * searched values is made on full data, and predictions are left matching the returned
     * constants.
     */
    private IntegerConstraint snapToIntegers(Expression expression,
                                             ConstantOptimizationSettings.Tier tier,
                                             OptimizerWorkspace workspace) {
        CompiledProgram compiled;
        try {
            compiled = CompiledProgram.compile(expression, dataset);
        } catch (IllegalArgumentException invalidExpression) {
            return IntegerConstraint.invalid(expression);
        }

        int parameterCount = compiled.getParameterCount();
        if (parameterCount == 0) {
            EvaluationState evaluation = evaluateExpression(expression, workspace);
            return evaluation.valid
                    ? new IntegerConstraint(true, expression, evaluation.objective, evaluation.sse)
                    : IntegerConstraint.invalid(expression);
        }

        workspace.ensureCapacity(dataset.rowCount(), parameterCount,
                compiled.getAffineParameterCount(), parameterCount, compiled, false);
        compiled.copyAffineParameterIndexes(workspace.affineIndexes);
        compiled.copyParametersTo(workspace.parameters);
        // trialParameters keeps the unrounded values, while parameters and referenceParameters
        // receive the rounded ones.
        System.arraycopy(workspace.parameters, 0, workspace.trialParameters, 0, parameterCount);
        for (int index = 0; index < parameterCount; ++index) {
            // rint rounds halves to even, so 2.5 becomes 2 and 3.5 becomes 4, while −0.3 becomes
            // +0.0.
            double rounded = roundOrNaN(workspace.parameters[index]);
            // A single non-finite or out-of-bound constant makes the whole constraint invalid.
            if (!Double.isFinite(rounded) || Math.abs(rounded) > settings.maximumCoefficient()) {
                return IntegerConstraint.invalid(expression);
            }
            workspace.parameters[index] = rounded;
            workspace.referenceParameters[index] = rounded;
        }

        RegressionDataset evaluationData = tier == ConstantOptimizationSettings.Tier.LIGHTNING
                ? dataset : fitDataset;
        TargetStatistics evaluationStatistics = evaluationData == dataset
                ? targetStatistics : fitStatistics;
        EvaluationState rounded = evaluateOnDataset(evaluationData, evaluationStatistics, compiled,
                workspace.parameters, workspace.affineIndexes, workspace.activeIndexes, 0, false, false, workspace);
        double bestObjective = rounded.valid ? rounded.objective : Double.POSITIVE_INFINITY;
        double bestSse = rounded.valid ? rounded.sse : Double.POSITIVE_INFINITY;

        // Constants farthest from an integer are searched; a candidate is kept only when it
        // improves the objective.
        int exactLimit = switch (tier) {
            case POLISH -> 16;
            case DEEP -> 8;
            case SHORT -> 4;
            case LIGHTNING -> 0;
        };
        // Lists up to exactLimit constants in activeIndexes, farthest from an integer first.
        int exactCount = selectFractionalParameters(workspace.trialParameters, parameterCount,
                workspace.activeIndexes, Math.min(parameterCount, exactLimit));
        int exhaustiveCount = switch (tier) {
            case POLISH -> Math.min(4, exactCount);
            case DEEP -> Math.min(3, exactCount);
            case SHORT, LIGHTNING -> 0;
        };
        // Tries every floor/ceiling combination of the first exhaustiveCount picks: 16 evaluations
        // for POLISH's four and 8 for DEEP's three. All other constants stay rounded.
        if (exhaustiveCount > 0) {
            System.arraycopy(workspace.parameters, 0, workspace.bestParameters, 0, parameterCount);
            for (int mask = 0; mask < (1 << exhaustiveCount); ++mask) {
                // Each combination starts from the plain rounding, so constants outside the
                // exhaustive picks stay rounded.
                System.arraycopy(workspace.referenceParameters, 0, workspace.parameters, 0, parameterCount);
                boolean withinBounds = true;
                for (int candidate = 0; candidate < exhaustiveCount; ++candidate) {
                    int parameterIndex = workspace.activeIndexes[candidate];
                    double value = workspace.trialParameters[parameterIndex];
                    // A clear bit picks the floor and a set bit the ceiling, so 2.3 tries 2 and 3.
                    double integer = normalizeNegativeZero((mask & (1 << candidate)) == 0
                            ? Math.floor(value) : Math.ceil(value));
                    if (!Double.isFinite(integer)
                            || Math.abs(integer) > settings.maximumCoefficient()) {
                        withinBounds = false;
                        break;
                    }
                    workspace.parameters[parameterIndex] = integer;
                }
                if (!withinBounds) {
                    continue;
                }
                EvaluationState candidateEvaluation = evaluateOnDataset(evaluationData,
                        evaluationStatistics, compiled, workspace.parameters, workspace.affineIndexes,
                        workspace.activeIndexes, 0, false, false, workspace);
                if (candidateEvaluation.valid && isBetterObjective(candidateEvaluation.objective,
                        candidateEvaluation.sse, bestObjective, bestSse)) {
                    bestObjective = candidateEvaluation.objective;
                    bestSse = candidateEvaluation.sse;
                    System.arraycopy(workspace.parameters, 0, workspace.bestParameters, 0, parameterCount);
                }
            }
            // The coordinate passes start from the best combination, or from plain rounding when
            // nothing beat it.
            System.arraycopy(workspace.bestParameters, 0, workspace.parameters, 0, parameterCount);
        }

        int passes = switch (tier) {
            case POLISH -> 2;
            case DEEP, SHORT -> 1;
            case LIGHTNING -> 0;
        };
        for (int pass = 0; pass < passes; ++pass) {
            boolean passChanged = false;
            for (int order = 0; order < exactCount; ++order) {
                int parameterIndex = workspace.activeIndexes[order];
                double original = workspace.trialParameters[parameterIndex];
                double incumbent = workspace.parameters[parameterIndex];
                double bestValue = incumbent;

                // Try the floor, the ceiling and the incumbent's integer neighbours, skipping repeats.
                double floor = normalizeNegativeZero(Math.floor(original));
                double ceiling = normalizeNegativeZero(Math.ceil(original));
                for (int proposal = 0; proposal < 4; ++proposal) {
                    double raw = switch (proposal) {
                        case 0 -> floor;
                        case 1 -> ceiling;
                        case 2 -> incumbent - 1.0;
                        case 3 -> incumbent + 1.0;
                        default -> throw new IllegalStateException("Unexpected integer proposal index");
                    };
                    double candidate = normalizeNegativeZero(raw);
                    // With original 2.3 and incumbent 2, the floor equals the incumbent and is
                    // skipped, 3 is tried as the ceiling, 1 is tried, and 3 from incumbent + 1 is
                    // skipped as a repeat.
                    if (candidate == incumbent || (proposal == 1 && candidate == floor)
                            || (proposal >= 2 && (candidate == floor || candidate == ceiling))
                            || !Double.isFinite(candidate)
                            || Math.abs(candidate) > settings.maximumCoefficient()) {
                        continue;
                    }
                    workspace.parameters[parameterIndex] = candidate;
                    EvaluationState candidateEvaluation = evaluateOnDataset(evaluationData,
                            evaluationStatistics, compiled, workspace.parameters, workspace.affineIndexes,
                            workspace.activeIndexes, 0, false, false, workspace);
                    if (candidateEvaluation.valid && isBetterObjective(candidateEvaluation.objective,
                            candidateEvaluation.sse, bestObjective, bestSse)) {
                        bestObjective = candidateEvaluation.objective;
                        bestSse = candidateEvaluation.sse;
                        bestValue = candidate;
                    }
                }
                workspace.parameters[parameterIndex] = bestValue;
                // A pass with no change ends the search early.
                passChanged |= bestValue != incumbent;
            }
            if (!passChanged) {
                break;
            }
        }

        // Bit comparison decides whether a second full-data evaluation is needed at all.
        boolean roundedChanged = !sameBits(workspace.parameters, workspace.referenceParameters, parameterCount);
        EvaluationState roundedEvaluation = evaluateOnTraining(compiled, workspace.referenceParameters,
                workspace.affineIndexes, workspace.activeIndexes, 0, false, false, workspace);
        if (roundedEvaluation.valid) {
            // Saved because the next evaluation overwrites predictions.
            System.arraycopy(workspace.predictions, 0, workspace.savedPredictions, 0, dataset.rowCount());
        }
        EvaluationState bestEvaluation = roundedChanged
                ? evaluateOnTraining(compiled, workspace.parameters, workspace.affineIndexes,
                workspace.activeIndexes, 0, false, false, workspace)
                : roundedEvaluation;
        // Plain rounding wins when the searched values are invalid or worse on full data; its
        // predictions are restored so the buffer matches the returned constants.
        if (roundedEvaluation.valid && (!bestEvaluation.valid || isBetterObjective(
                roundedEvaluation.objective, roundedEvaluation.sse,
                bestEvaluation.objective, bestEvaluation.sse))) {
            System.arraycopy(workspace.referenceParameters, 0, workspace.parameters, 0, parameterCount);
            System.arraycopy(workspace.savedPredictions, 0, workspace.predictions, 0, dataset.rowCount());
            bestEvaluation = roundedEvaluation;
        }
        if (!bestEvaluation.valid) {
            return IntegerConstraint.invalid(expression);
        }
        return new IntegerConstraint(true, compiled.withParameters(expression, workspace.parameters),
                bestEvaluation.objective, bestEvaluation.sse);
    }

    /**
     * Greedily picks, up to limit, the unpicked constant farthest from its nearest integer, with
     * the lower index winning ties. It stops early once every remaining constant is within ε of an
     * integer. For 0.5, 2.1 and 3.0 it picks index 0, then index 1, and stops.
     */
    private static int selectFractionalParameters(double[] parameters,
                                                  int parameterCount,
                                                  int[] output,
                                                  int limit) {
        int count = 0;
        while (count < limit) {
            int chosen = -1;
            double largestDistance = NUMERIC_EPSILON;
            for (int index = 0; index < parameterCount; ++index) {
                if (containsIndex(output, count, index)) {
                    continue;
                }
                double distance = Math.abs(parameters[index] - Math.rint(parameters[index]));
                if (distance > largestDistance) {
                    largestDistance = distance;
                    chosen = index;
                }
            }
            if (chosen < 0) {
                break;
            }
            output[count++] = chosen;
        }
        return count;
    }

    private static boolean containsIndex(int[] indexes, int count, int value) {
        for (int offset = 0; offset < count; ++offset) {
            if (indexes[offset] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares raw bit patterns, so −0.0 and +0.0 differ and a NaN equals an identical NaN.
     */
    private static boolean sameBits(double[] left, double[] right, int count) {
        for (int index = 0; index < count; ++index) {
            if (Double.doubleToLongBits(left[index]) != Double.doubleToLongBits(right[index])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Non-finite inputs become NaN, which the caller rejects as out of range.
     */
    private static double roundOrNaN(double value) {
        return Double.isFinite(value) ? normalizeNegativeZero(Math.rint(value)) : Double.NaN;
    }

    /**
     * −0.0 == 0.0 holds in Java, so every zero comes back as +0.0.
     */
    private static double normalizeNegativeZero(double value) {
        return value == 0.0 ? 0.0 : value;
    }

    /** Local search of the constants over the decimal grid given by {@link DecimalRounder}. */
    private DecimalConstraint snapToDecimals(Expression expression,
                                             ConstantOptimizationSettings.Tier tier,
                                             OptimizerWorkspace workspace) {
        // Recompiled because the expression may have been scaled or simplified since the main
        // compile.
        CompiledProgram compiled;
        try {
            compiled = CompiledProgram.compile(expression, dataset);
        } catch (IllegalArgumentException invalidExpression) {
            return DecimalConstraint.invalid(expression);
        }
        int parameterCount = compiled.getParameterCount();
        if (parameterCount == 0) {
            EvaluationState evaluation = evaluateExpression(expression, workspace);
            return evaluation.valid
                    ? new DecimalConstraint(true, expression, evaluation.objective, evaluation.sse)
                    : DecimalConstraint.invalid(expression);
        }
        workspace.ensureCapacity(dataset.rowCount(), parameterCount,
                compiled.getAffineParameterCount(), parameterCount, compiled, false);
        compiled.copyAffineParameterIndexes(workspace.affineIndexes);
        compiled.copyParametersTo(workspace.parameters);
        // Starts from every constant rounded to the configured number of decimal places.
        for (int index = 0; index < parameterCount; ++index) {
            workspace.parameters[index] = DecimalRounder.round(workspace.parameters[index],
                    settings.decimalPlaces());
        }
        EvaluationState current = evaluateOnTraining(compiled, workspace.parameters,
                workspace.affineIndexes, workspace.activeIndexes, 0, false, false, workspace);
        double bestObjective = current.valid ? current.objective : Double.POSITIVE_INFINITY;
        double bestSse = current.valid ? current.sse : Double.POSITIVE_INFINITY;
        // POLISH searches two passes; other tiers search one pass only when the rounded constants
        // alone are invalid.
        int passes = tier == ConstantOptimizationSettings.Tier.POLISH
                ? 2 : (current.valid ? 0 : 1);
        for (int pass = 0; pass < passes; ++pass) {
            boolean changed = false;
            for (int parameterIndex = 0; parameterIndex < parameterCount; ++parameterIndex) {
                double incumbent = workspace.parameters[parameterIndex];
                double bestValue = incumbent;
                for (int direction = -1; direction <= 1; direction += 2) {
                    // Moves one grid unit down or up; a step equal to the incumbent or beyond the
                    // bound is skipped.
                    double candidate = DecimalRounder.step(incumbent,
                            settings.decimalPlaces(), direction);
                    if (candidate == incumbent || Math.abs(candidate) > settings.maximumCoefficient()) {
                        continue;
                    }
                    workspace.parameters[parameterIndex] = candidate;
                    EvaluationState neighbour = evaluateOnTraining(compiled, workspace.parameters,
                            workspace.affineIndexes, workspace.activeIndexes, 0, false, false, workspace);
                    if (neighbour.valid && isBetterObjective(neighbour.objective, neighbour.sse,
                            bestObjective, bestSse)) {
                        bestObjective = neighbour.objective;
                        bestSse = neighbour.sse;
                        bestValue = candidate;
                        changed = true;
                    }
                }
                workspace.parameters[parameterIndex] = bestValue;
            }
            if (!changed) {
                break;
            }
        }
        // At POLISH, simplification can create new constants, so the result is rounded again.
        Expression result = compiled.withParameters(expression, workspace.parameters);
        if (tier == ConstantOptimizationSettings.Tier.POLISH) {
            // Simplification may produce new constants, so round once more and score the result as returned.
            result = DecimalRounder.round(result.simplify(), settings.decimalPlaces());
        }
        // The returned scores always come from the expression exactly as returned.
        EvaluationState resultEvaluation = evaluateExpression(result, workspace);
        if (!resultEvaluation.valid) {
            return DecimalConstraint.invalid(expression);
        }
        return new DecimalConstraint(true, result,
                resultEvaluation.objective, resultEvaluation.sse);
    }

    /**
     * Compiles the expression and scores its literal constants on full data, solving nothing; a
     * compile failure counts as invalid. It overwrites the workspace's parameters, predictions and
     * residuals.
     */
    private EvaluationState evaluateExpression(Expression expression,
                                                OptimizerWorkspace workspace) {
        CompiledProgram compiled;
        try {
            compiled = CompiledProgram.compile(expression, dataset);
        } catch (IllegalArgumentException invalidExpression) {
            return EvaluationState.invalid();
        }
        int parameterCount = compiled.getParameterCount();
        workspace.ensureCapacity(dataset.rowCount(), parameterCount,
                compiled.getAffineParameterCount(), parameterCount, compiled, false);
        compiled.copyAffineParameterIndexes(workspace.affineIndexes);
        compiled.copyParametersTo(workspace.parameters);
        return evaluateOnTraining(compiled, workspace.parameters, workspace.affineIndexes, workspace.activeIndexes,
                0, false, false, workspace);
    }

    /**
     * Objective over the full dataset and its target statistics.
     */
    private double objectiveValue(double sse, double absoluteError, RunningStatistics predictionStatistics) {
        return computeObjective(sse, absoluteError, predictionStatistics, dataset.rowCount(), targetStatistics);
    }

    /**
     * Maps the error sums to a value where lower is better for every metric. SQUARED_CORRELATION
     * is 1 − r², so r = 0.9 gives 0.19. PEARSON is 1 − r, which lies in [0, 2]. HYBRID is √NMSE +
     * 1 − r, and NMSE and R_SQUARED share SSE over centred target squares.
     */
    private double computeObjective(double sse,
                                    double absoluteError,
                                    RunningStatistics predictionStatistics,
                                    int rows,
                                    TargetStatistics statistics) {
        // Lets correlation treat a perfect fit on a constant target as full correlation.
        boolean exactFit = sse == 0.0;
        return switch (metric) {
            case MSE -> sse / rows;
            case RMSE -> Math.sqrt(sse / rows);
            case MAE -> absoluteError / rows;
            case NMSE, R_SQUARED -> normalizedError(sse, rows, statistics);
            case SSE -> sse;
            case SQUARED_CORRELATION -> {
                double correlation = correlationCoefficient(predictionStatistics, exactFit);
                yield 1.0 - correlation * correlation;
            }
            case PEARSON -> 1.0 - correlationCoefficient(predictionStatistics, exactFit);
            case HYBRID -> Math.sqrt(normalizedError(sse, rows, statistics))
                    + 1.0 - correlationCoefficient(predictionStatistics, exactFit);
        };
    }

    /**
     * Divides by the target's centred squares; for a constant target it uses rows × max(1, mean²)
     * instead, so 10 rows with mean 3 and SSE 9 give 0.1, and an exact fit gives 0.
     */
    private static double normalizedError(double sse, int rows, TargetStatistics statistics) {
        return statistics.centeredSquares == 0.0
                ? (sse == 0.0 ? 0.0 : sse / (rows * Math.max(1.0,
                statistics.mean * statistics.mean)))
                : sse / statistics.centeredSquares;
    }

    /**
     * Pearson correlation from the centred sums. A zero denominator, from constant predictions or
     * targets, gives 1 for an exact fit and 0 otherwise.
     */
    private static double correlationCoefficient(RunningStatistics predictionStatistics, boolean exactFit) {
        double denominator = Math.sqrt(Math.max(0.0, predictionStatistics.sumSqX * predictionStatistics.sumSqY));
        if (denominator == 0.0) {
            return exactFit ? 1.0 : 0.0;
        }
        // Clamped because rounding can push the ratio slightly past ±1.
        return Math.clamp(predictionStatistics.sumCross / denominator, -1.0, 1.0);
    }

    /**
     * Builds intercept + slope × expression, leaving out a unit slope or a zero intercept.
     */
    private static Expression applyLinearScaling(Expression expression, double slope, double intercept) {
        Expression scaled = slope == 1.0 ? expression
                : new BinaryExpression(BinaryOperator.MULTIPLY, new ConstantExpression(slope), expression);
        return intercept == 0.0 ? scaled
                : new BinaryExpression(BinaryOperator.ADD, new ConstantExpression(intercept), scaled);
    }

    /**
     * True only when there are no nonlinear parameters and the affine set holds at least two
     * entries, some flagged linear by the program and some not. Linear scaling is then skipped.
     */
    private static boolean hasMixedParameterKinds(CompiledProgram program,
                                                  int[] linearIndexes,
                                                  int linearCount,
                                                  int nonlinearCount) {
        if (nonlinearCount != 0 || linearCount < 2) {
            return false;
        }
        boolean linear = false;
        boolean affine = false;
        for (int i = 0; i < linearCount; ++i) {
            if (program.isLinearParameter(linearIndexes[i])) {
                linear = true;
            } else {
                affine = true;
            }
        }
        return linear && affine;
    }

    /**
     * Finds the nearest of the special values, the nearest integer and the nearest fraction with
     * denominator 2 to 12, with earlier candidates winning ties. It returns that value only if it
     * lies within 1e-8 × max(1,|v|). So 0.33333333334 becomes 1/3 and 3.14159265 becomes π, while
     * 0.3334 stays as it is.
     */
    private static double snapToSimpleConstant(double value) {
        double tolerance = 1.0e-8 * Math.max(1.0, Math.abs(value));
        double best = value;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (double candidate : SPECIAL_VALUES) {
            double distance = Math.abs(value - candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        double integer = Math.rint(value);
        if (Math.abs(value - integer) < bestDistance) {
            bestDistance = Math.abs(value - integer);
            best = integer;
        }
        for (int denominator = 2; denominator <= 12; ++denominator) {
            double candidate = Math.rint(value * denominator) / denominator;
            if (Math.abs(value - candidate) < bestDistance) {
                bestDistance = Math.abs(value - candidate);
                best = candidate;
            }
        }
        return bestDistance <= tolerance ? best : value;
    }

    /**
     * First rescales the whole step to at most maximumStepNorm, then clamps each component to
     * maximumStepNorm × max(1,|parameter|). With a norm limit of 10, the step (30, 40) of norm 50
     * becomes (6, 8).
     */
    private void limitStep(double[] step, int[] parameterIndexes, int nonlinearCount, double[] parameters) {
        double norm = euclideanNorm(step, nonlinearCount);
        if (norm > settings.maximumStepNorm()) {
            double scale = settings.maximumStepNorm() / norm;
            for (int i = 0; i < nonlinearCount; ++i) step[i] *= scale;
        }
        for (int i = 0; i < nonlinearCount; ++i) {
            double bound = settings.maximumStepNorm()
                    * Math.max(1.0, Math.abs(parameters[parameterIndexes[i]]));
            step[i] = Math.clamp(step[i], -bound, bound);
        }
    }

    /**
     * From SSE(p + s) ≈ SSE + 2·gᵀs + sᵀNs with g = Jᵀr, the predicted drop is −2·gᵀs − sᵀNs, on
     * the same scale as the actual SSE change.
     */
    private static double predictedSseReduction(double[] step, double[] gradient, double[] hessian, int count) {
        double gradientDot = 0.0;
        double hessianDot = 0.0;
        for (int i = 0; i < count; ++i) {
            gradientDot = Math.fma(step[i], gradient[i], gradientDot);
            for (int j = 0; j < count; ++j) {
                hessianDot = Math.fma(step[i] * hessian[i * count + j], step[j], hessianDot);
            }
        }
        return -2.0 * gradientDot - hessianDot;
    }

    /**
     * Factors the symmetric matrix as L·Lᵀ into lower, then solves by forward and back
     * substitution, with solution holding the intermediate vector. It fails on a pivot not above
     * rankTolerance × max(1, |diagonal|), on non-finite values, or on a non-finite solution. A
     * zero size succeeds trivially.
     */
    private static boolean choleskySolve(double[] matrix,
                                         double[] rhs,
                                         int count,
                                         double rankTolerance,
                                         double[] solution,
                                         double[] lower) {
        if (count == 0) return true;
        // Clearing the factor keeps stale values above the diagonal out of later reads.
        Arrays.fill(lower, 0, count * count, 0.0);
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j <= i; ++j) {
                double sum = matrix[i * count + j];
                for (int k = 0; k < j; ++k) {
                    sum = Math.fma(-lower[i * count + k], lower[j * count + k], sum);
                }
                if (i == j) {
                    if (!(sum > rankTolerance * Math.max(1.0, Math.abs(matrix[i * count + i])))
                            || !Double.isFinite(sum)) {
                        return false;
                    }
                    lower[i * count + j] = Math.sqrt(sum);
                } else {
                    lower[i * count + j] = sum / lower[j * count + j];
                }
            }
        }
        for (int i = 0; i < count; ++i) {
            double sum = rhs[i];
            for (int j = 0; j < i; ++j) {
                sum = Math.fma(-lower[i * count + j], solution[j], sum);
            }
            solution[i] = sum / lower[i * count + i];
        }
        for (int i = count - 1; i >= 0; --i) {
            double sum = solution[i];
            for (int j = i + 1; j < count; ++j) {
                sum = Math.fma(-lower[j * count + i], solution[j], sum);
            }
            solution[i] = sum / lower[i * count + i];
        }
        return allFinite(solution, count);
    }

    /**
     * Copies each lower-triangle entry to its mirror above the diagonal.
     */
    private static void mirrorLowerTriangle(double[] matrix, int count) {
        for (int row = 0; row < count; ++row) {
            for (int column = 0; column < row; ++column) {
                matrix[column * count + row] = matrix[row * count + column];
            }
        }
    }

    /**
     * Replaces each off-diagonal pair by its average.
     */
    private static void symmetrizeMatrix(double[] matrix, int count) {
        for (int row = 0; row < count; ++row) {
            for (int column = 0; column < row; ++column) {
                double value = 0.5 * (matrix[row * count + column] + matrix[column * count + row]);
                matrix[row * count + column] = value;
                matrix[column * count + row] = value;
            }
        }
    }

    private static boolean allFinite(double[] values, int count) {
        for (int index = 0; index < count; ++index) {
            if (!Double.isFinite(values[index])) return false;
        }
        return true;
    }

    /**
     * At least the reciprocal of the maximum condition estimate: rank tolerance 1e-12 with a limit
     * of 1e10 gives 1e-10.
     */
    private double effectiveRankTolerance() {
        return Math.max(settings.rankTolerance(),
                1.0 / settings.maximumConditionEstimate());
    }

    /**
     * Under decimal precision the step tolerance is at least half a grid unit, so three places
     * give 0.0005.
     */
    private double stepConvergenceTolerance() {
        if (!settings.decimalPrecisionEnabled()) {
            return settings.stepTolerance();
        }
        return Math.max(settings.stepTolerance(), decimalResolution() * 0.5);
    }

    /**
     * Relative tolerance for the line search, with the same half-grid-unit floor under decimal
     * precision.
     */
    private double stepToleranceFor(double parameterValue) {
        double tolerance = settings.stepTolerance() * Math.max(1.0, Math.abs(parameterValue));
        if (!settings.decimalPrecisionEnabled()) {
            return tolerance;
        }
        return Math.max(tolerance, decimalResolution() * 0.5);
    }

    /**
     * Width of one decimal grid unit: three places give 0.001.
     */
    private double decimalResolution() {
        return Math.pow(10.0, -settings.decimalPlaces());
    }

    /**
     * Better means a lower objective by more than a relative 1e-12 (absolute 1e-14 at least), or
     * an objective within that tolerance with a lower SSE. For reference 2.0 the tolerance is
     * 2e-12, so 2.0 − 1e-13 counts only if its SSE is lower. A NaN objective is never better.
     */
    private static boolean isBetterObjective(double objective,
                                             double sse,
                                             double referenceObjective,
                                             double referenceSse) {
        double tolerance = Math.max(1.0e-14, Math.abs(referenceObjective) * 1.0e-12);
        return objective < referenceObjective - tolerance
                || (Math.abs(objective - referenceObjective) <= tolerance && sse < referenceSse);
    }

    /**
     * Allows the objective to exceed the reference by the same relative tolerance that
     * isBetterObjective uses.
     */
    private static boolean isNotWorse(double objective, double referenceObjective) {
        double tolerance = Math.max(1.0e-14, Math.abs(referenceObjective) * 1.0e-12);
        return objective <= referenceObjective + tolerance;
    }

    /**
     * Scaled accumulation that avoids overflow and underflow, tracking the largest magnitude and
     * the sum of squared ratios. For (3, 4) the scale ends at 4 with sum 1.5625, giving 4 × 1.25 =
     * 5.
     */
    private static double euclideanNorm(double[] values, int count) {
        double scale = 0.0;
        double result = 1.0;
        for (int index = 0; index < count; ++index) {
            double magnitude = Math.abs(values[index]);
            if (magnitude == 0.0) continue;
            if (scale < magnitude) {
                double ratio = scale / magnitude;
                result = 1.0 + result * ratio * ratio;
                scale = magnitude;
            } else {
                double ratio = magnitude / scale;
                result += ratio * ratio;
            }
        }
        return scale == 0.0 ? 0.0 : scale * Math.sqrt(result);
    }

    /**
     * Math.max passes NaN through, so a NaN gradient yields NaN and stops refinement.
     */
    private static double infinityNorm(double[] values, int count) {
        double result = 0.0;
        for (int index = 0; index < count; ++index) {
            result = Math.max(result, Math.abs(values[index]));
        }
        return result;
    }

    /** SplitMix64 finalizer. */
    private static long mix64(long value) {
        long result = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        result = (result ^ (result >>> 27)) * 0x94D049BB133111EBL;
        return result ^ (result >>> 31);
    }

    /**
     * Hashes the metric, row count, variable names with their positions, and for each row the
     * target bits, source row and every input's bits, so different data almost always gives a
     * different salt.
     */
    private static long fingerprint(RegressionDataset data, MetricKind metric) {
        long result = mix64(metric.ordinal() ^ data.rowCount());
        for (int variable = 0; variable < data.variableCount(); ++variable) {
            result = mix64(result ^ data.variableName(variable).hashCode() ^ variable);
        }
        for (int row = 0; row < data.rowCount(); ++row) {
            long rowResult = Double.doubleToLongBits(data.targetValue(row))
                    ^ mix64(data.sourceRow(row));
            for (int variable = 0; variable < data.variableCount(); ++variable) {
                rowResult = mix64(rowResult
                        ^ Double.doubleToLongBits(data.inputValue(variable, row))
                        ^ variable);
            }
            result = mix64(result ^ rowResult ^ row);
        }
        return result;
    }

    /**
     * Samples only when optimisation and multi-fidelity are on, there is more than one proposal,
     * and the dataset has more rows than settings.sampleRows0(). The sample is a new dataset of
     * stratified rows with the original variable names and named constants.
     */
    private static RegressionDataset sampleForFidelity(RegressionDataset dataset,
                                                       ConstantOptimizationSettings settings,
                                                       CancellationToken cancellationToken) {
        int sampleRows = settings.sampleRows0();
        if (!settings.enabled() || !settings.multiFidelity()
                || settings.semanticProposals() <= 1 || dataset.rowCount() <= sampleRows) {
            return dataset;
        }
        int sampleCount = Math.min(sampleRows, dataset.rowCount());
        double[][] variables = new double[dataset.variableCount()][sampleCount];
        double[] target = new double[sampleCount];
        for (int sample = 0; sample < sampleCount; ++sample) {
            if ((sample & 0xFF) == 0) {
                cancellationToken.throwIfCancelled();
            }
            int sourceRow = stratifiedRowIndex(sample, sampleCount, dataset.rowCount());
            for (int variable = 0; variable < dataset.variableCount(); ++variable) {
                variables[variable][sample] = dataset.inputValue(variable, sourceRow);
            }
            target[sample] = dataset.targetValue(sourceRow);
        }
        return RegressionDataset.of(dataset.getVariableNames().toArray(String[]::new),
                variables, target, dataset.getNamedConstants());
    }

    /** Midpoint of the sample's equal-width stratum of rows. */
    private static int stratifiedRowIndex(int sample, int sampleCount, int rowCount) {
        // Long arithmetic avoids int overflow. With 4 samples over 10 rows, sample 0 covers rows
        // 0–1 and picks 1, and sample 3 covers 7–9 and picks 8.
        long start = ((long) sample * rowCount) / sampleCount;
        long end = ((long) (sample + 1) * rowCount) / sampleCount;
        return (int) (start + ((end - start) / 2L));
    }

    /**
     * Returns 2π over the widest input range, so a range of 0 to 10 gives about 0.628. No
     * variables, a zero range or a non-finite range give 1.
     */
    private static double periodicScale(RegressionDataset dataset, CancellationToken cancellationToken) {
        double maximumRange = 0.0;
        for (int variable = 0; variable < dataset.variableCount(); ++variable) {
            double minimum = Double.POSITIVE_INFINITY;
            double maximum = Double.NEGATIVE_INFINITY;
            for (int row = 0; row < dataset.rowCount(); ++row) {
                if ((row & 0xFFF) == 0) {
                    cancellationToken.throwIfCancelled();
                }
                double value = dataset.inputValue(variable, row);
                minimum = Math.min(minimum, value);
                maximum = Math.max(maximum, value);
            }
            maximumRange = Math.max(maximumRange, maximum - minimum);
        }
        return maximumRange > 0.0 && Double.isFinite(maximumRange)
                ? 2.0 * Math.PI / maximumRange
                : 1.0;
    }

    /**
     * Reports zero parameter counts together with NaN errors.
     */
    private static Result unoptimized(Expression expression) {
        return invalidResult(expression, 0, 0);
    }

    /**
     * NaN SSEs, rank 0, infinite condition and all flags false mark a result as carrying no fit.
     */
    private static Result invalidResult(Expression expression,
                                        int linearParameters,
                                        int nonlinearParameters) {
        return new Result(expression, Double.NaN, Double.NaN, linearParameters,
                nonlinearParameters, 0, Double.POSITIVE_INFINITY, 0, false, false, false);
    }

    /** Immutable optimized expression and numerical diagnostics. */
    public record Result(Expression expression,
                         double initialSse,
                         double optimizedSse,
                         int affineParameters,
                         int nonlinearParameters,
                         int numericalRank,
                         double conditionEstimate,
                         int lmIterations,
                         boolean cacheHit,
                         boolean fallbackUsed,
                         boolean improved) {
        public Result {
            Objects.requireNonNull(expression, "expression");
        }
    }

    /** Cache and statistics that several optimizers can share. */
    public static final class SharedOptimizerState {
        private final ShardedCache cache;
        private final ConstantOptimizationStatistics statistics;
        /**
         * Mixed into every cache key; it is zero when the state is built from settings alone, or
         * when optimisation or caching is disabled.
         */
        private final long cacheSalt;

        /**
         * With a zero salt, keys depend on program structure alone.
         */
        public SharedOptimizerState(ConstantOptimizationSettings settings) {
            this(settings, 0L);
        }

        public SharedOptimizerState(ConstantOptimizationSettings settings,
                                    RegressionDataset dataset,
                                    MetricKind metric) {
            this(settings, computeCacheSalt(settings, dataset, metric));
        }

        private SharedOptimizerState(ConstantOptimizationSettings settings, long cacheSalt) {
            Objects.requireNonNull(settings, "settings");
            this.cache = new ShardedCache(settings.cacheSize());
            this.statistics = new ConstantOptimizationStatistics(settings.metricsEnabled());
            this.cacheSalt = cacheSalt;
        }

        /**
         * Hashing the whole dataset is skipped unless both optimisation and caching are enabled.
         */
        private static long computeCacheSalt(ConstantOptimizationSettings settings,
                                       RegressionDataset dataset,
                                       MetricKind metric) {
            Objects.requireNonNull(settings, "settings");
            Objects.requireNonNull(dataset, "dataset");
            Objects.requireNonNull(metric, "metric");
            return settings.enabled() && settings.cacheEnabled()
                    ? fingerprint(dataset, metric) : 0L;
        }

        public ConstantOptimizationStatistics getStatistics() {
            return statistics;
        }
    }

    /**
     * Per-thread scratch space: buffers grow to the largest program and dataset seen and are then
     * reused, alongside a direct-mapped 64-slot table of compiled programs. Each evaluation
     * overwrites the buffers, so values must be read or copied before the next evaluation.
     */
    private static final class OptimizerWorkspace {
        /**
         * Must stay a power of two for slotIndex's mask.
         */
        private static final int CACHE_SLOTS = 64;
        /**
         * Current constants, read by every evaluation and written by the affine solves.
         */
        private double[] parameters = new double[0];
        /**
         * The expression's literal constants for the current optimize call.
         */
        private double[] seedParameters = new double[0];
        /**
         * Constants of the incumbent in optimize, or of the best integer combination in
         * snapToIntegers.
         */
        private double[] bestParameters = new double[0];
        /**
         * Scratch constants for trials and proposals; the unrounded values in snapToIntegers.
         */
        private double[] trialParameters = new double[0];
        /**
         * Cached constants in optimize; the plainly rounded constants in snapToIntegers.
         */
        private double[] referenceParameters = new double[0];
        // Active nonlinear indexes; also the integer search order.
        private int[] activeIndexes = new int[0];
        private int[] affineIndexes = new int[0];
        private int[] nonlinearIndexes = new int[0];
        private double[] scratch = new double[0];
        private double[] derivatives = new double[0];
        /**
         * Rows × affine-count derivative matrix, row-major, from the last affine solve.
         */
        private double[] affineDesign = new double[0];
        /**
         * Per-row target minus the prediction with all affine constants at zero.
         */
        private double[] linearTarget = new double[0];
        private double[] affineSolution = new double[0];
        private double[] predictions = new double[0];
        private double[] scaledPredictions = new double[0];
        /**
         * A second prediction buffer shared by the seed rebuild, finite differences and integer
         * snapping, so its contents last only until the next of these.
         */
        private double[] savedPredictions = new double[0];
        private double[] residuals = new double[0];
        private double[] savedResiduals = new double[0];
        /**
         * Rows × nonlinear-count finite-difference derivatives, row-major.
         */
        private double[] finiteDifferenceJacobian = new double[0];
        /**
         * Gauss-Newton matrix for the evaluated constants, projected when the affine block was
         * solved.
         */
        private double[] normalMatrix = new double[0];
        private double[] dampedMatrix = new double[0];
        private double[] gradient = new double[0];
        private double[] step = new double[0];
        private double[] negativeGradient = new double[0];
        private double[] stepFactor = new double[0];
        /**
         * Affine-by-nonlinear coupling matrix, row-major by affine index.
         */
        private double[] crossMatrix = new double[0];
        private double[] affineNormalMatrix = new double[0];
        private double[] projectionRhs = new double[0];
        private double[] projectionSolution = new double[0];
        private double[] projectionFactor = new double[0];
        /**
         * Proposals × parameters constants, row-major, updated as starts are refined.
         */
        private double[] proposalParameters = new double[0];
        private double[] bestStartParameters = new double[0];
        /**
         * Proposals × signature-rows predictions, row-major.
         */
        private double[] proposalSignatures = new double[0];
        private double[] proposalObjectives = new double[0];
        private double[] proposalSse = new double[0];
        private double[] proposalConditions = new double[0];
        private int[] proposalRanks = new int[0];
        private int[] selectedProposals = new int[0];
        private boolean[] proposalValid = new boolean[0];
        private boolean[] proposalSelected = new boolean[0];
        /**
         * Set by every ensureCapacity call and read by evaluateOnDataset as the number of affine
         * constants.
         */
        private int affineCount;
        private final RunningStatistics predictionStatistics = new RunningStatistics();
        private final RunningStatistics scalingStatistics = new RunningStatistics();
        private final RunningStatistics calibratedStatistics = new RunningStatistics();
        private final SmallLeastSquaresSolver.SolveWorkspace solverWorkspace
                = new SmallLeastSquaresSolver.SolveWorkspace();

        /**
         * Direct-mapped compiled-program table; a slot holds one fingerprint, the expression it
         * came from and its compiled program.
         */
        private final long[] programKeys = new long[CACHE_SLOTS];
        private final Expression[] programExpressions = new Expression[CACHE_SLOTS];
        private final CompiledProgram[] programs = new CompiledProgram[CACHE_SLOTS];
        private final boolean[] programSlotUsed = new boolean[CACHE_SLOTS];

        /**
         * Identity scan over all slots, so only the same Expression object matches.
         */
        private CompiledProgram findProgram(Expression expression) {
            for (int slot = 0; slot < CACHE_SLOTS; ++slot) {
                if (programExpressions[slot] == expression) {
                    return programs[slot];
                }
            }
            return null;
        }

        /**
         * Only the fingerprint's own slot can hold a match.
         */
        private CompiledProgram findProgramByKey(long fingerprint) {
            int slot = slotIndex(fingerprint);
            return programSlotUsed[slot] && programKeys[slot] == fingerprint ? programs[slot] : null;
        }

        /**
         * Overwrites the slot, evicting any program that shared it.
         */
        private void storeProgram(long fingerprint, Expression expression,
                                  CompiledProgram program) {
            int slot = slotIndex(fingerprint);
            programKeys[slot] = fingerprint;
            programExpressions[slot] = expression;
            programs[slot] = program;
            programSlotUsed[slot] = true;
        }

        /**
         * Folds the high half into the low bits and masks to a slot: 0x1_00000002 maps to 3.
         */
        private static int slotIndex(long fingerprint) {
            return (int) (fingerprint ^ (fingerprint >>> 32)) & (CACHE_SLOTS - 1);
        }

        /**
         * Grows buffers as needed and never shrinks them; multiplyExact throws on an overflowing
         * size rather than allocating a wrapped one. It also resets affineCount to linearCount.
         */
        private void ensureCapacity(int rows,
                                    int parameters,
                                    int linearCount,
                                    int nonlinearCapacity,
                                    CompiledProgram program,
                                    boolean allocateFiniteDifferenceJacobian) {
            this.affineCount = linearCount;
            this.parameters = grow(this.parameters, parameters);
            seedParameters = grow(seedParameters, parameters);
            bestParameters = grow(bestParameters, parameters);
            trialParameters = grow(trialParameters, parameters);
            referenceParameters = grow(referenceParameters, parameters);
            activeIndexes = grow(activeIndexes, Math.max(parameters, nonlinearCapacity));
            affineIndexes = grow(affineIndexes, linearCount);
            nonlinearIndexes = grow(nonlinearIndexes, parameters);
            int scratchCapacity = program.scratchSizeFor(nonlinearCapacity);
            scratch = grow(scratch, Math.max(program.getScratchSize(), scratchCapacity));
            derivatives = grow(derivatives, program.derivativeScratchSize(nonlinearCapacity));
            affineDesign = grow(affineDesign, Math.multiplyExact(rows, linearCount));
            linearTarget = grow(linearTarget, rows);
            affineSolution = grow(affineSolution, linearCount);
            predictions = grow(predictions, rows);
            scaledPredictions = grow(scaledPredictions, rows);
            savedPredictions = grow(savedPredictions, rows);
            residuals = grow(residuals, rows);
            savedResiduals = grow(savedResiduals, rows);
            if (allocateFiniteDifferenceJacobian) {
                finiteDifferenceJacobian = grow(finiteDifferenceJacobian, Math.multiplyExact(rows, nonlinearCapacity));
            }
            int squareCapacity = Math.multiplyExact(nonlinearCapacity, nonlinearCapacity);
            normalMatrix = grow(normalMatrix, squareCapacity);
            dampedMatrix = grow(dampedMatrix, squareCapacity);
            gradient = grow(gradient, nonlinearCapacity);
            step = grow(step, nonlinearCapacity);
            negativeGradient = grow(negativeGradient, nonlinearCapacity);
            stepFactor = grow(stepFactor, squareCapacity);
            crossMatrix = grow(crossMatrix, Math.multiplyExact(linearCount, nonlinearCapacity));
            int linearSquare = Math.multiplyExact(linearCount, linearCount);
            affineNormalMatrix = grow(affineNormalMatrix, linearSquare);
            projectionRhs = grow(projectionRhs, linearCount);
            projectionSolution = grow(projectionSolution, linearCount);
            projectionFactor = grow(projectionFactor, linearSquare);
        }

        /**
         * Sizes the proposal buffers for multi-start; counts already in place are kept.
         */
        private void ensureProposalCapacity(int proposalCount,
                                            int parameters,
                                            int rowCount,
                                            int selectedCount) {
            proposalParameters = grow(proposalParameters, Math.multiplyExact(proposalCount, parameters));
            bestStartParameters = grow(bestStartParameters, parameters);
            proposalSignatures = grow(proposalSignatures, Math.multiplyExact(proposalCount, rowCount));
            proposalObjectives = grow(proposalObjectives, proposalCount);
            proposalSse = grow(proposalSse, proposalCount);
            proposalConditions = grow(proposalConditions, proposalCount);
            proposalRanks = grow(proposalRanks, proposalCount);
            selectedProposals = grow(selectedProposals, selectedCount);
            proposalValid = grow(proposalValid, proposalCount);
            proposalSelected = grow(proposalSelected, proposalCount);
        }

        /**
         * Derivative of the current row's prediction with respect to the given evaluated constant.
         */
        private double jacobianAt(int column) {
            return derivatives[column];
        }

        /**
         * Grows to max(required, 8, twice the length): a length of 0 needing 3 gets 8, 8 needing 9
         * gets 16, and 8 needing 40 gets 40.
         */
        private static double[] grow(double[] values, int required) {
            if (values.length >= required) {
                return values;
            }
            return Arrays.copyOf(values, Math.max(required,
                    Math.max(8, values.length << 1)));
        }

        private static int[] grow(int[] values, int required) {
            if (values.length >= required) {
                return values;
            }
            return Arrays.copyOf(values, Math.max(required,
                    Math.max(8, values.length << 1)));
        }

        private static boolean[] grow(boolean[] values, int required) {
            if (values.length >= required) {
                return values;
            }
            return Arrays.copyOf(values, Math.max(required,
                    Math.max(8, values.length << 1)));
        }
    }

    /**
     * Fitted constants, SSE per row, tier ordinal, rank and condition; the array is a private copy
     * made when the entry is stored.
     */
    private record CacheEntry(double[] parameters,
                              double mse,
                              int tier,
                              int rank,
                              double condition) {
    }

    private static final class ShardedCache {
        private final CacheShard[] shards;

        /**
         * Shard count is the largest power of two not above min(16, capacity), and the remainder
         * goes to the first shards. A capacity of 100 gives 16 shards of 6, with the first four
         * holding 7.
         */
        private ShardedCache(int capacity) {
            int shardCount = Integer.highestOneBit(Math.min(MAX_CACHE_SHARDS, capacity));
            this.shards = new CacheShard[shardCount];
            int shardCapacity = capacity / shardCount;
            int remainder = capacity % shardCount;
            for (int i = 0; i < shards.length; ++i) {
                shards[i] = new CacheShard(shardCapacity + (i < remainder ? 1 : 0));
            }
        }

        private CacheEntry lookup(long key) {
            return shardFor(key).get(key);
        }

        private void store(long key, CacheEntry entry) {
            shardFor(key).put(key, entry);
        }

        private CacheShard shardFor(long key) {
            // Folds the high key bits into the low ones before masking, as the program table does.
            return shards[(int) (key ^ (key >>> 32)) & (shards.length - 1)];
        }

        private static final class CacheShard {
            private final int capacity;
            /**
             * Access-ordered, so iteration starts at the least recently used key, which eviction
             * removes first.
             */
            private final LinkedHashMap<Long, CacheEntry> entries
                    = new LinkedHashMap<>(16, 0.75f, true);

            private CacheShard(int capacity) {
                this.capacity = capacity;
            }

            /**
             * Synchronized because a get on an access-ordered map reorders its entries.
             */
            private synchronized CacheEntry get(long key) {
                return entries.get(key);
            }

            /**
             * An existing entry is replaced only by one from a higher tier, or from the same tier
             * with lower SSE per row.
             */
            private synchronized void put(long key, CacheEntry entry) {
                CacheEntry current = entries.get(key);
                if (current == null || entry.tier > current.tier
                        || (entry.tier == current.tier && entry.mse < current.mse)) {
                    entries.put(key, entry);
                }
                // Evicts least recently used keys until the shard is back within its capacity.
                while (entries.size() > capacity) {
                    Long eldest = entries.keySet().iterator().next();
                    entries.remove(eldest);
                }
            }
        }
    }

    private record TargetStatistics(double mean, double centeredSquares) {

        /**
         * Two passes: a running mean, then the centred sum of squares. Targets 1, 2, 3 give mean 2
         * and sum 2. Cancellation is polled every 4096 rows.
         */
        private static TargetStatistics of(RegressionDataset dataset, CancellationToken cancellationToken) {
            double mean = 0.0;
            for (int row = 0; row < dataset.rowCount(); ++row) {
                if ((row & 0xFFF) == 0) {
                    cancellationToken.throwIfCancelled();
                }
                mean += (dataset.targetValue(row) - mean) / (row + 1.0);
            }
            double centeredSquares = 0.0;
            for (int row = 0; row < dataset.rowCount(); ++row) {
                if ((row & 0xFFF) == 0) {
                    cancellationToken.throwIfCancelled();
                }
                double delta = dataset.targetValue(row) - mean;
                centeredSquares = Math.fma(delta, delta, centeredSquares);
            }
            // Clamped at zero against rounding.
            return new TargetStatistics(mean, Math.max(0.0, centeredSquares));
        }
    }

    /**
     * Streaming means and centred co-moments of (x, y) pairs.
     */
    private static final class RunningStatistics {
        private int count;
        private double meanX;
        private double meanY;
        private double sumSqX;
        private double sumSqY;
        private double sumCross;

        private RunningStatistics reset() {
            count = 0;
            meanX = 0.0;
            meanY = 0.0;
            sumSqX = 0.0;
            sumSqY = 0.0;
            sumCross = 0.0;
            return this;
        }

        /**
         * Updates the means and the centred sums in one step. Adding (1, 2) then (3, 6) gives
         * means 2 and 4, sumSqX 2, sumSqY 8 and sumCross 4, a correlation of 1.
         */
        private void add(double x, double y) {
            ++count;
            double deltaX = x - meanX;
            meanX += deltaX / count;
            double deltaY = y - meanY;
            meanY += deltaY / count;
            sumSqX = Math.fma(deltaX, x - meanX, sumSqX);
            sumSqY = Math.fma(deltaY, y - meanY, sumSqY);
            sumCross = Math.fma(deltaX, y - meanY, sumCross);
        }
    }

    private record EvaluationState(boolean valid,
                                   boolean jacobianValid,
                                   double sse,
                                   double objective,
                                   int rank,
                                   double condition) {
        /**
         * Infinite scores, so any finite score compares as better.
         */
        private static EvaluationState invalid() {
            return new EvaluationState(false, false, Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY, 0, Double.POSITIVE_INFINITY);
        }
    }

    private record OptimizationOutcome(boolean valid,
                                       double objective,
                                       double sse,
                                       int rank,
                                       double condition,
                                       int iterations) {
        /**
         * Same convention as the invalid evaluation state.
         */
        private static OptimizationOutcome invalid() {
            return new OptimizationOutcome(false, Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY, 0, Double.POSITIVE_INFINITY, 0);
        }
    }

    /**
     * parameters is null when the start's refinement failed.
     */
    private record StartOutcome(int proposal,
                                OptimizationOutcome outcome,
                                double[] parameters) {
    }

    private record Calibration(boolean improved,
                               double slope,
                               double intercept,
                               double objective,
                               double sse) {
        /**
         * Identity scaling with the baseline scores, so callers can treat it like a fit that
         * changed nothing.
         */
        private static Calibration unchanged(double objective, double sse) {
            return new Calibration(false, 1.0, 0.0, objective, sse);
        }
    }

    private record Simplification(Expression expression, double objective, double sse) {
    }

    private record IntegerConstraint(boolean valid, Expression expression,
                                     double objective, double sse) {
        /**
         * Carries the input expression with infinite scores, so callers fall back to the seed.
         */
        private static IntegerConstraint invalid(Expression expression) {
            return new IntegerConstraint(false, expression,
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        }
    }

    private record DecimalConstraint(boolean valid, Expression expression,
                                     double objective, double sse) {
        /**
         * Carries the input expression with infinite scores, so callers fall back to the seed.
         */
        private static DecimalConstraint invalid(Expression expression) {
            return new DecimalConstraint(false, expression,
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        }
    }

    /** Most recently remembered result and its prediction buffer, held per thread. */
    private static final class LastResultSlot {
        /**
         * Compared by identity in evaluateAttempt.
         */
        private Result lastResult;
        /**
         * The workspace's live predictions buffer, not a copy.
         */
        private double[] lastPredictions;

        /**
         * Both references are required, so a remembered result always has predictions alongside
         * it.
         */
        private void remember(Result result, double[] predictions) {
            this.lastResult = Objects.requireNonNull(result, "result");
            this.lastPredictions = Objects.requireNonNull(predictions, "predictions");
        }

        /**
         * Clears both references, so no earlier result can match in evaluateAttempt.
         */
        private void forget() {
            this.lastResult = null;
            this.lastPredictions = null;
        }
    }
}
