/*
 * Scores batches of candidate expressions in two stages: each request that passes the filters is
 * first evaluated on the current generation's screening rows, then a ranked subset plus a few
 * fixed and hash-sampled keepers is evaluated again, after constant fitting, with an evaluator
 * built on the sampling plan's full dataset. Calls to onGeneration pick the screening dataset, and
 * scoring creates generation 0 on demand if none was set. For error metrics the final stage runs
 * in chunks and feeds a complexity-to-objective staircase, whose snapshots give later chunks
 * thresholds at which evaluation may stop early. Results come back in request order, empty where a
 * request was filtered out or failed, while atomic counters build up statistics across all
 * batches.
 */
package com.cytenor.engine.cytenor.evolution;

import com.cytenor.engine.api.search.CancellationToken;
import com.cytenor.engine.cytenor.data.RegressionDataset;
import com.cytenor.engine.cytenor.eval.DomainPrefilter;
import com.cytenor.engine.cytenor.eval.FitnessDiagnostics;
import com.cytenor.engine.cytenor.eval.FitnessEvaluation;
import com.cytenor.engine.cytenor.eval.FitnessEvaluator;
import com.cytenor.engine.cytenor.eval.MetricKind;
import com.cytenor.engine.cytenor.eval.ProgressiveEvaluationSettings;
import com.cytenor.engine.cytenor.eval.ProgressiveRowSampler;
import com.cytenor.engine.cytenor.eval.StructuralConstraints;
import com.cytenor.engine.cytenor.optimization.ConstantOptimizationSettings;
import com.cytenor.engine.cytenor.optimization.ConstantOptimizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/** Progressive rung-by-rung candidate scoring. */
public final class ProgressiveCandidateScorer implements BatchCandidateScorer {

    /**
     * Share of screened candidates promoted to the final stage when the prefilter is off, whatever
     * the dataset size.
     */
    private static final double SMALL_SELECTION_FRACTION = 0.20d;
    /**
     * Share promoted with the prefilter on and fewer than LARGE_SAMPLE_THRESHOLD rows in the full
     * dataset.
     */
    private static final double MEDIUM_SELECTION_FRACTION = 0.12d;
    /**
     * Share promoted with the prefilter on and at least LARGE_SAMPLE_THRESHOLD rows in the full
     * dataset.
     */
    private static final double LARGE_SELECTION_FRACTION = 0.08d;
    private static final int LARGE_SAMPLE_THRESHOLD = 10_000;
    /**
     * Floor on the promoted count before the promotion margin is applied, still capped by the size
     * of the selection pool.
     */
    private static final int MIN_SURVIVORS = 8;
    /**
     * Number of lowest-complexity candidates always kept, in addition to the hash-sampled keepers.
     */
    private static final int KEEPER_SAMPLE_SIZE = 4;
    /**
     * A candidate becomes a hash-sampled keeper when its mixed hash is 0 modulo this value, so
     * roughly one in this many per generation.
     */
    private static final int SAMPLE_MODULUS = 20;
    /**
     * Smallest chunk size for thresholded final evaluation; the actual chunk is the larger of this
     * and the thread count.
     */
    private static final int CHUNK_FLOOR = 16;
    /**
     * Batches at least this large go through the shared-subexpression batch evaluator during
     * screening; it is also the least warm-start size for thresholded evaluation.
     */
    private static final int MIN_PARALLEL_BATCH = 8;

    private final ProgressiveRowSampler samplingPlan;
    private final MetricKind metric;
    private final Map<String, Integer> complexityWeights;
    private final Set<String> allowedFunctions;
    private final StructuralConstraints constraints;
    private final CancellationToken cancellationToken;
    private final ExecutorService executor;
    private final int threads;
    private final ProgressiveEvaluationSettings progressiveSettings;
    private final ConstantOptimizationSettings constantOptimizationSettings;
    /**
     * Optimizer state passed to every ConstantOptimizer this scorer builds; the constructor
     * creates one from the full dataset when none is given.
     */
    private final ConstantOptimizer.SharedOptimizerState constantOptimizerContext;
    private final ExecutorService startExecutor;
    private final int maximumParallelStarts;
    /**
     * Added to each relative generation number to form the absolute generation that selects
     * screening rows and seeds keeper sampling.
     */
    private final long generationOffset;
    /**
     * When true, turns on the domain prefilter, narrows the selection pool to the improving
     * staircase and picks the size-dependent selection fraction.
     */
    private final boolean usePrefilter;

    /**
     * Built on the sampling plan's full dataset, not on the generation's screening rows; used for
     * final evaluation, normalization and complexityOf.
     */
    private final FitnessEvaluator screeningEvaluator;
    private final ConstantOptimizer constantOptimizer;

    /**
     * Rows evaluated, summed over every attempt at every level.
     */
    private final AtomicLong evaluatedRows = new AtomicLong();
    /**
     * Counted before any filtering, so rejected requests still add to the denominator of
     * fullEvaluationRate.
     */
    private final AtomicLong submittedCandidates = new AtomicLong();
    private final AtomicLong fullyEvaluatedCandidates = new AtomicLong();
    private final AtomicLong earlyTerminations = new AtomicLong();
    /**
     * One counter per sampling level, sized from the level list; screening attempts count at index
     * 0 and final attempts at the last index.
     */
    private final AtomicLongArray levelCandidateAttempts;
    /**
     * Shared across every batch and generation and never cleared here, so points recorded earlier
     * keep supplying thresholds to later batches.
     */
    private final ThresholdFrontier thresholdFrontier = new ThresholdFrontier();

    /**
     * Null until the first onGeneration or scoring call; replaced as one reference so readers
     * never see a dataset paired with another generation's evaluator.
     */
    private volatile GenerationState generationState;
    /**
     * Current complexity ceiling, starting at the configured maximum and lowered or raised through
     * onComplexityCeiling.
     */
    private volatile int activeMaximumComplexity;

    /** Creates a progressive scorer without constant fitting. */
    public ProgressiveCandidateScorer(
            ProgressiveRowSampler samplingPlan,
            MetricKind metric,
            Map<String, Integer> complexityWeights,
            Set<String> allowedFunctions,
            StructuralConstraints constraints,
            CancellationToken cancellationToken,
            ExecutorService executor,
            int threads,
            ProgressiveEvaluationSettings progressiveSettings,
            long generationOffset) {
        // Passes null for the optimizer context so the main constructor builds one from the
        // disabled settings.
        this(
                samplingPlan,
                metric,
                complexityWeights,
                allowedFunctions,
                constraints,
                cancellationToken,
                executor,
                threads,
                progressiveSettings,
                ConstantOptimizationSettings.disabled(),
                null,
                generationOffset);
    }

    /** Creates a progressive scorer with constant fitting and no nested optimizer-start executor. */
    public ProgressiveCandidateScorer(
            ProgressiveRowSampler samplingPlan,
            MetricKind metric,
            Map<String, Integer> complexityWeights,
            Set<String> allowedFunctions,
            StructuralConstraints constraints,
            CancellationToken cancellationToken,
            ExecutorService executor,
            int threads,
            ProgressiveEvaluationSettings progressiveSettings,
            ConstantOptimizationSettings constantOptimizationSettings,
            ConstantOptimizer.SharedOptimizerState constantOptimizerContext,
            long generationOffset) {
        // Uses no nested start executor, one optimizer start at a time, and the domain prefilter.
        this(
                samplingPlan,
                metric,
                complexityWeights,
                allowedFunctions,
                constraints,
                cancellationToken,
                executor,
                threads,
                progressiveSettings,
                constantOptimizationSettings,
                constantOptimizerContext,
                null,
                1,
                generationOffset,
                true);
    }

    /** Creates a progressive scorer with a separate optimizer-start executor. */
    public ProgressiveCandidateScorer(
            ProgressiveRowSampler samplingPlan,
            MetricKind metric,
            Map<String, Integer> complexityWeights,
            Set<String> allowedFunctions,
            StructuralConstraints constraints,
            CancellationToken cancellationToken,
            ExecutorService executor,
            int threads,
            ProgressiveEvaluationSettings progressiveSettings,
            ConstantOptimizationSettings constantOptimizationSettings,
            ConstantOptimizer.SharedOptimizerState constantOptimizerContext,
            ExecutorService startExecutor,
            int maximumParallelStarts,
            long generationOffset) {
        this(
                samplingPlan,
                metric,
                complexityWeights,
                allowedFunctions,
                constraints,
                cancellationToken,
                executor,
                threads,
                progressiveSettings,
                constantOptimizationSettings,
                constantOptimizerContext,
                startExecutor,
                maximumParallelStarts,
                generationOffset,
                true);
    }

    /**
     * All other constructors end here; it checks every argument and builds both evaluators eagerly
     * from the full dataset.
     */
    public ProgressiveCandidateScorer(
            ProgressiveRowSampler samplingPlan,
            MetricKind metric,
            Map<String, Integer> complexityWeights,
            Set<String> allowedFunctions,
            StructuralConstraints constraints,
            CancellationToken cancellationToken,
            ExecutorService executor,
            int threads,
            ProgressiveEvaluationSettings progressiveSettings,
            ConstantOptimizationSettings constantOptimizationSettings,
            ConstantOptimizer.SharedOptimizerState constantOptimizerContext,
            ExecutorService startExecutor,
            int maximumParallelStarts,
            long generationOffset,
            boolean usePrefilter) {
        this.samplingPlan = Objects.requireNonNull(samplingPlan, "samplingPlan");
        this.metric = Objects.requireNonNull(metric, "metric");
        // Copies the map and set so later changes by the caller cannot alter scoring; copyOf also
        // rejects null keys and values.
        this.complexityWeights = Map.copyOf(Objects.requireNonNull(complexityWeights, "complexityWeights"));
        this.allowedFunctions = Set.copyOf(Objects.requireNonNull(allowedFunctions, "allowedFunctions"));
        this.constraints = Objects.requireNonNull(constraints, "constraints");
        this.cancellationToken = Objects.requireNonNull(cancellationToken, "cancellationToken");
        this.executor = Objects.requireNonNull(executor, "executor");
        // The checks on threads and starts run before any executor work, so a zero or negative
        // count fails at construction rather than during scoring.
        if (threads < 1 || maximumParallelStarts < 1 || generationOffset < 0) {
            throw new IllegalArgumentException("threads and maximumParallelStarts must be positive and generationOffset non-negative");
        }
        this.threads = threads;
        this.progressiveSettings = Objects.requireNonNull(progressiveSettings, "settings");
        this.constantOptimizationSettings = Objects.requireNonNull(constantOptimizationSettings, "constantOptimization");
        // A null context makes a fresh shared state from this scorer's settings, full dataset and
        // metric.
        this.constantOptimizerContext = constantOptimizerContext == null
                ? new ConstantOptimizer.SharedOptimizerState(
                        constantOptimizationSettings, samplingPlan.getDataset(), metric)
                : constantOptimizerContext;
        this.startExecutor = startExecutor;
        this.maximumParallelStarts = maximumParallelStarts;
        this.generationOffset = generationOffset;
        this.usePrefilter = usePrefilter;
        this.screeningEvaluator = createScreeningEvaluator(samplingPlan.getDataset());
        this.constantOptimizer = createConstantOptimizer(samplingPlan.getDataset());
        this.activeMaximumComplexity = constraints.maximumComplexity();
        // One slot per sampling level; evaluateProgressively writes to the last slot, length minus
        // one.
        this.levelCandidateAttempts = new AtomicLongArray(samplingPlan.getLevelSizes().size());
    }

    @Override
    public int complexityOf(com.cytenor.expression.Expression expression) {
        // Checked against the full-dataset evaluator; scoreBatch treats results below 1 or equal
        // to Integer.MAX_VALUE as rejection.
        return screeningEvaluator.complexityIfValid(Objects.requireNonNull(expression, "expression"));
    }

    @Override
    public void onComplexityCeiling(int maximumComplexity) {
        // The ceiling may only move within 1 and the configured maximum.
        if (maximumComplexity < 1 || maximumComplexity > constraints.maximumComplexity()) {
            throw new IllegalArgumentException("Active maximum complexity is outside the configured range");
        }
        activeMaximumComplexity = maximumComplexity;
    }

    @Override
    public synchronized void onGeneration(long relativeGeneration) {
        if (relativeGeneration < 0) {
            throw new IllegalArgumentException("generation must not be negative");
        }
        // addExact throws ArithmeticException instead of wrapping when offset plus relative
        // generation overflows a long.
        long absoluteGeneration = Math.addExact(generationOffset, relativeGeneration);
        GenerationState current = generationState;
        // Calling again with the same absolute generation keeps the existing dataset and evaluator
        // instead of rebuilding them.
        if (current != null && current.generation == absoluteGeneration) {
            return;
        }
        // The first level dataset for the generation serves as the screening rows; later levels
        // are not drawn here.
        RegressionDataset screeningDataset = samplingPlan.levelDatasets(absoluteGeneration).getFirst();
        generationState = new GenerationState(
                absoluteGeneration,
                screeningDataset,
                createScreeningEvaluator(screeningDataset));
    }

    @Override
    public Optional<Candidate> propose(com.cytenor.expression.Expression expression) {
        Objects.requireNonNull(expression, "expression");
        // Computes the canonical form here so the two-argument overload can skip it when the
        // caller already has one.
        return propose(expression, expression.canonicalForm());
    }

    @Override
    public Optional<Candidate> propose(
            com.cytenor.expression.Expression expression, String canonicalForm) {
        // Wraps a single request in a batch; the result list always has exactly one entry, since
        // it is sized from the request count.
        return scoreBatch(List.of(new BatchCandidateScorer.Request(expression, canonicalForm))).getFirst();
    }

    @Override
    public synchronized List<Optional<Candidate>> scoreBatch(List<BatchCandidateScorer.Request> requests) {
        List<BatchCandidateScorer.Request> copied =
                List.copyOf(Objects.requireNonNull(requests, "requests"));
        if (copied.isEmpty()) {
            return List.of();
        }
        // Makes sure a generation exists, creating generation 0 when none was set.
        ensureGeneration();
        submittedCandidates.addAndGet(copied.size());

        // Slots stay empty unless a finalist's final evaluation succeeds, so filtered, unselected
        // and failed requests all return Optional.empty().
        @SuppressWarnings("unchecked")
        Optional<Candidate>[] results = new Optional[copied.size()];
        Arrays.fill(results, Optional.empty());
        GenerationState current = generationState;
        ArrayList<PendingCandidate> pending = new ArrayList<>(copied.size());
        FitnessEvaluator screening = current.screeningEvaluator;

        for (int index = 0; index < copied.size(); ++index) {
            BatchCandidateScorer.Request request = copied.get(index);
            // Rounding builds a new request only when the rounded expression is a different
            // instance; an unchanged expression keeps the caller's canonical form.
            if (constantOptimizationSettings.decimalPrecisionEnabled()) {
                com.cytenor.expression.Expression rounded = com.cytenor.expression.DecimalRounder.round(
                        request.expression(), constantOptimizationSettings.decimalPlaces());
                if (rounded != request.expression()) {
                    request = new BatchCandidateScorer.Request(rounded, rounded.canonicalForm());
                }
            }
            // The prefilter runs before the complexity check, so rejected expressions never reach
            // any evaluator.
            if (usePrefilter && DomainPrefilter.rejects(request.expression())) {
                continue;
            }
            // Complexity comes from the generation's evaluator, and anything above the active
            // ceiling is dropped before screening.
            int complexity = screening.complexityIfValid(request.expression());
            if (complexity < 1 || complexity == Integer.MAX_VALUE
                    || complexity > activeMaximumComplexity) {
                continue;
            }
            // Keeps the request's original position so results can be written back in request
            // order.
            pending.add(new PendingCandidate(index, request, complexity));
        }

        // Screening runs at level 0 on the generation's rows with no constant fitting and no
        // thresholds.
        var attempts = evaluateAttempts(pending, current.screeningDataset, current.screeningEvaluator, 0);
        ArrayList<PendingCandidate> screenedCandidates = new ArrayList<>(pending.size());
        // Only candidates with a present screening evaluation go on to selection; the attempts
        // array lines up index for index with pending.
        for (int index = 0; index < pending.size(); ++index) {
            var evaluation = attempts[index].evaluation();
            if (evaluation.isPresent()) {
                PendingCandidate candidate = pending.get(index);
                candidate.evaluation = evaluation.orElseThrow();
                screenedCandidates.add(candidate);
            }
        }
        ArrayList<PendingCandidate> finalists = selectSurvivors(screenedCandidates, current.generation);
        if (finalists.isEmpty()) {
            return List.of(results);
        }
        // The final stage is recorded against the last sampling level.
        var finalAttempts = evaluateProgressively(finalists, levelCandidateAttempts.length() - 1);
        collectCandidates(finalists, finalAttempts, results);
        return List.of(results);
    }

    @Override
    public com.cytenor.expression.Expression normalize(com.cytenor.expression.Expression expression) {
        ensureGeneration();
        // Runs the POLISH tier, then keeps the result only if the full-dataset evaluator accepts
        // it within the active ceiling; otherwise the input comes back unchanged.
        var polish = constantOptimizer.optimize(expression, ConstantOptimizationSettings.Tier.POLISH);
        return chooseSimplerValid(
                polish.expression(),
                expression,
                screeningEvaluator);
    }

    /** Immutable diagnostic counters. */
    public Statistics getStatistics() {
        // Each counter is read on its own, so a snapshot taken during scoring may mix values from
        // before and after a batch.
        ArrayList<Long> attempts = new ArrayList<>(levelCandidateAttempts.length());
        for (int index = 0; index < levelCandidateAttempts.length(); ++index) {
            attempts.add(levelCandidateAttempts.get(index));
        }
        return new Statistics(
                evaluatedRows.get(),
                submittedCandidates.get(),
                fullyEvaluatedCandidates.get(),
                earlyTerminations.get(),
                attempts);
    }

    /** Returns the sampling plan's level sizes. */
    public List<Integer> getLevelSizes() {
        return samplingPlan.getLevelSizes();
    }

    /**
     * The null check avoids taking the lock once a generation exists; onGeneration is synchronized
     * and reentrant for scoreBatch, which already holds the lock.
     */
    private void ensureGeneration() {
        if (generationState == null) {
            onGeneration(0);
        }
    }

    private FitnessEvaluator createScreeningEvaluator(RegressionDataset dataset) {
        return new FitnessEvaluator(
                dataset,
                metric,
                complexityWeights,
                allowedFunctions,
                constraints,
                cancellationToken);
    }

    private ConstantOptimizer createConstantOptimizer(RegressionDataset dataset) {
        return new ConstantOptimizer(
                dataset,
                metric,
                constantOptimizationSettings,
                cancellationToken,
                constantOptimizerContext,
                startExecutor,
                maximumParallelStarts,
                constraints.integerConstantsOnly());
    }

    /**
     * Combines a top-ranked slice of the selection pool with keeper ids taken from all candidates,
     * then returns them best first.
     */
    private ArrayList<PendingCandidate> selectSurvivors(
            List<PendingCandidate> candidates, long generation) {
        if (candidates.isEmpty()) {
            return new ArrayList<>();
        }
        // With the prefilter on, only the improving staircase competes for ranked slots; an empty
        // staircase falls back to all screened candidates.
        List<PendingCandidate> selectionPool = usePrefilter
                ? keepImprovingCandidates(candidates)
                : candidates;
        if (selectionPool.isEmpty()) {
            selectionPool = candidates;
        }
        double selectionFraction = selectionFraction();
        // Example: 100 candidates, prefilter on, 5,000 rows gives ceil(100 × 0.12) = 12 desired;
        // with a 30-candidate pool and margin 0.5, selectionCount becomes min(30, ceil(18)) = 18.
        int desiredCount = Math.min(
                selectionPool.size(),
                Math.max(
                        MIN_SURVIVORS,
                        (int) Math.ceil(candidates.size() * selectionFraction)));
        int selectionCount = Math.min(
                selectionPool.size(),
                Math.max(
                        desiredCount,
                        (int) Math.ceil(desiredCount
                                * (1.0d + progressiveSettings.promotionMargin()))));
        Comparator<PendingCandidate> order = candidateOrdering();

        HashSet<Integer> selected = new HashSet<>(selectionCount + KEEPER_SAMPLE_SIZE);
        topK(selectionPool, selectionCount, order).forEach(candidate -> selected.add(candidate.index));
        // Keepers are picked from every screened candidate, so they can survive even when they are
        // outside the improving pool or the ranked slice.
        Set<Integer> keeperIds = selectKeeperIds(candidates, generation);
        selected.addAll(keeperIds);

        ArrayList<PendingCandidate> survivors = new ArrayList<>(selected.size());
        // Walking the original list keeps survivors unique by index; the sampled flag marks
        // keepers, which later skip thresholding.
        for (PendingCandidate candidate : candidates) {
            if (selected.contains(candidate.index)) {
                candidate.sampled = keeperIds.contains(candidate.index);
                survivors.add(candidate);
            }
        }
        survivors.sort(order);
        return survivors;
    }

    /**
     * Only the full dataset's row count matters here, not the screening rows.
     */
    private double selectionFraction() {
        if (!usePrefilter) {
            return SMALL_SELECTION_FRACTION;
        }
        return samplingPlan.getDataset().rowCount() >= LARGE_SAMPLE_THRESHOLD
                ? LARGE_SELECTION_FRACTION
                : MEDIUM_SELECTION_FRACTION;
    }

    /** Keeps the objective staircase whose complexity and objective improve simultaneously. */
    private List<PendingCandidate> keepImprovingCandidates(List<PendingCandidate> candidates) {
        if (candidates.isEmpty()) {
            return List.of();
        }
        ArrayList<PendingCandidate> ordered = new ArrayList<>(candidates);
        ordered.sort(Comparator
                .comparingInt((PendingCandidate candidate) -> candidate.complexity)
                .thenComparingDouble(candidate -> objectiveForRanking(candidate.evaluation))
                .thenComparing(candidate -> candidate.canonicalForm)
                .thenComparingInt(candidate -> candidate.index));
        ArrayList<PendingCandidate> frontier = new ArrayList<>(ordered.size());
        double bestObjective = Double.POSITIVE_INFINITY;
        for (PendingCandidate candidate : ordered) {
            double objective = objectiveForRanking(candidate.evaluation);
            // The small margin means an objective equal to the best so far, down to rounding
            // noise, does not count as an improvement.
            if (objective + 1.0e-15d < bestObjective) {
                frontier.add(candidate);
                bestObjective = objective;
            }
        }
        return List.copyOf(frontier);
    }

    /**
     * Lower ranking objective first, then lower complexity, canonical form and request index; the
     * index makes the order total, so ties resolve the same way every time.
     */
    private Comparator<PendingCandidate> candidateOrdering() {
        return Comparator
                .comparingDouble((PendingCandidate candidate) ->
                        objectiveForRanking(candidate.evaluation))
                .thenComparingInt(candidate -> candidate.complexity)
                .thenComparing(candidate -> candidate.canonicalForm)
                .thenComparingInt(candidate -> candidate.index);
    }

    /**
     * Always includes the KEEPER_SAMPLE_SIZE lowest-complexity candidates, then adds any whose
     * hash of seed, generation and canonical form falls in the sample.
     */
    private Set<Integer> selectKeeperIds(List<PendingCandidate> candidates, long generation) {
        HashSet<Integer> selected = new HashSet<>();
        topK(
                candidates,
                KEEPER_SAMPLE_SIZE,
                Comparator.comparingInt((PendingCandidate candidate) -> candidate.complexity)
                        .thenComparing(candidate -> candidate.canonicalForm)
                        .thenComparingInt(candidate -> candidate.index))
                .forEach(candidate -> selected.add(candidate.index));
        for (PendingCandidate candidate : candidates) {
            // The draw depends only on seed, generation and the canonical form's hash, so equal
            // forms share one outcome within a generation and the sample changes between
            // generations.
            long score = progressiveSettings.seed()
                    ^ mixHash(generation)
                    ^ mixHash(candidate.canonicalForm.hashCode());
            if (Math.floorMod(mixHash(score), SAMPLE_MODULUS) == 0) {
                selected.add(candidate.index);
            }
        }
        return selected;
    }

    /**
     * Keeps the count smallest values under order in a heap whose root is the worst one kept; a
     * newcomer replaces the root only when strictly better, so on ties earlier values stay. An
     * empty list or a count of 0 gives an empty list.
     */
    static <T> List<T> topK(List<T> values, int count, Comparator<? super T> order) {
        int selectionCount = Math.min(count, values.size());
        if (selectionCount == 0) {
            return List.of();
        }
        // Reversing the order makes the heap's head the largest retained value, which is the one
        // to evict.
        PriorityQueue<T> heap = new PriorityQueue<>(selectionCount, order.reversed());
        for (T value : values) {
            if (heap.size() < selectionCount) {
                heap.add(value);
            } else if (order.compare(value, heap.element()) < 0) {
                heap.remove();
                heap.add(value);
            }
        }
        ArrayList<T> result = new ArrayList<>(heap);
        // The heap iterates in no set order, so the result is sorted before being returned.
        result.sort(order);
        return List.copyOf(result);
    }

    /**
     * Screening evaluation: batches of MIN_PARALLEL_BATCH or more use the shared-subexpression
     * evaluator, smaller ones the plain worker pool without optimizer or thresholds.
     */
    private com.cytenor.engine.cytenor.eval.FitnessEvaluationAttempt[] evaluateAttempts(
            List<PendingCandidate> candidates,
            RegressionDataset dataset,
            FitnessEvaluator evaluator,
            int level) {
        var attempts =
                new com.cytenor.engine.cytenor.eval.FitnessEvaluationAttempt[candidates.size()];
        if (candidates.isEmpty()) {
            return attempts;
        }
        if (candidates.size() >= MIN_PARALLEL_BATCH) {
            attempts = com.cytenor.engine.cytenor.eval.SharedSubexpressionBatchEvaluator
                    .evaluate(
                            candidates.stream().map(candidate -> candidate.expression).toList(),
                            dataset,
                            evaluator,
                            cancellationToken,
                            executor,
                            threads).attempts();
        } else {
            evaluateRange(
                    candidates,
                    evaluator,
                    null,
                    FrontierSnapshot.EMPTY,
                    attempts,
                    0,
                    candidates.size());
        }
        // Statistics are recorded for the whole array under the given level, which scoreBatch
        // passes as 0.
        recordAttemptStatistics(attempts, 0, attempts.length, level);
        return attempts;
    }

    /**
     * Final evaluation with constant fitting; non-error metrics are done in one unthresholded
     * pass, error metrics in a warm start followed by thresholded chunks.
     */
    private com.cytenor.engine.cytenor.eval.FitnessEvaluationAttempt[] evaluateProgressively(
            List<PendingCandidate> candidates, int level) {
        var attempts = new com.cytenor.engine.cytenor.eval.FitnessEvaluationAttempt[candidates.size()];
        if (candidates.isEmpty()) {
            return attempts;
        }
        if (!isErrorMetric()) {
            evaluateRange(
                    candidates,
                    screeningEvaluator,
                    constantOptimizer,
                    FrontierSnapshot.EMPTY,
                    attempts,
                    0,
                    candidates.size());
            recordAttemptStatistics(attempts, 0, attempts.length, level);
            return attempts;
        }

        // Example: threads 4 and 50 finalists give warmStart 8, then chunks of 16 over [8, 24),
        // [24, 40) and [40, 50).
        int warmStart = Math.min(Math.max(MIN_PARALLEL_BATCH, threads), candidates.size());
        // The warm start runs with no thresholds, and its results seed the frontier before any
        // chunk takes a snapshot.
        evaluateRange(
                candidates,
                screeningEvaluator,
                constantOptimizer,
                FrontierSnapshot.EMPTY,
                attempts,
                0,
                warmStart);
        recordAttemptStatistics(attempts, 0, warmStart, level);
        for (int index = 0; index < warmStart; ++index) {
            recordFrontier(candidates.get(index), attempts[index]);
        }

        int chunkSize = Math.max(CHUNK_FLOOR, threads);
        for (int start = warmStart; start < candidates.size(); start += chunkSize) {
            int end = Math.min(candidates.size(), start + chunkSize);
            // A snapshot is taken once per chunk, so points found inside a chunk only tighten
            // thresholds for the chunks after it.
            FrontierSnapshot frontier = thresholdFrontier.snapshot();
            evaluateRange(
                    candidates,
                    screeningEvaluator,
                    constantOptimizer,
                    frontier,
                    attempts,
                    start,
                    end);
            recordAttemptStatistics(attempts, start, end, level);
            // The frontier is updated only after the whole chunk has finished, using each
            // candidate's complexity after any optimization.
            for (int index = start; index < end; ++index) {
                recordFrontier(candidates.get(index), attempts[index]);
            }
        }
        return attempts;
    }

    private void evaluateRange(
            List<PendingCandidate> candidates,
            FitnessEvaluator evaluator,
            ConstantOptimizer optimizer,
            FrontierSnapshot frontier,
            com.cytenor.engine.cytenor.eval.FitnessEvaluationAttempt[] attempts,
            int startInclusive,
            int endExclusive) {
        // The caller acts as one worker and workerCount - 1 tasks go to the executor; an empty
        // range submits nothing and drainRange returns at once.
        int workerCount = Math.min(threads, endExclusive - startInclusive);
        // All workers pull indices from this shared cursor, so each index in the range is
        // evaluated by exactly one thread.
        AtomicInteger cursor = new AtomicInteger(startInclusive);
        ArrayList<Future<?>> futures = new ArrayList<>(Math.max(0, workerCount - 1));
        try {
            for (int worker = 0; worker < workerCount - 1; ++worker) {
                futures.add(executor.submit(() -> drainRange(
                        candidates, evaluator, optimizer, frontier, attempts, cursor, endExclusive)));
            }
            drainRange(candidates, evaluator, optimizer, frontier, attempts, cursor, endExclusive);
            // Waiting on every future also makes each worker's writes to attempts and to the
            // candidates visible to this thread.
            for (Future<?> future : futures) {
                future.get();
            }
        } catch (InterruptedException interruption) {
            futures.forEach(future -> future.cancel(true));
            Thread.currentThread().interrupt();
            throw new java.util.concurrent.CancellationException("Progressive evaluation interrupted");
        } catch (ExecutionException failure) {
            futures.forEach(future -> future.cancel(true));
            // Unwraps a worker's failure so runtime exceptions and errors reach the caller
            // unchanged; other checked causes become IllegalStateException.
            Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Progressive evaluation worker failed", cause);
        } catch (RuntimeException failure) {
            futures.forEach(future -> future.cancel(true));
            throw failure;
        }
    }

    private void drainRange(
            List<PendingCandidate> candidates,
            FitnessEvaluator evaluator,
            ConstantOptimizer optimizer,
            FrontierSnapshot frontier,
            com.cytenor.engine.cytenor.eval.FitnessEvaluationAttempt[] attempts,
            AtomicInteger cursor,
            int endExclusive) {
        // Each iteration claims the next index atomically and stops once the claimed index passes
        // the end.
        for (int index = cursor.getAndIncrement();
                index < endExclusive;
                index = cursor.getAndIncrement()) {
            // Cancellation is checked before each candidate, so a cancelled search stops after at
            // most one more evaluation per worker.
            cancellationToken.throwIfCancelled();
            PendingCandidate candidate = candidates.get(index);
            // Sampled keepers always get the empty snapshot, so they are never cut short by a
            // threshold.
            attempts[index] = evaluateCandidate(
                    candidate,
                    evaluator,
                    optimizer,
                    candidate.sampled ? FrontierSnapshot.EMPTY : frontier);
        }
    }

    /**
     * Optionally fits constants at the LIGHTNING tier, then evaluates with the threshold for the
     * candidate's current complexity, or fully when none applies.
     */
    private com.cytenor.engine.cytenor.eval.FitnessEvaluationAttempt evaluateCandidate(
            PendingCandidate candidate,
            FitnessEvaluator evaluator,
            ConstantOptimizer optimizer,
            FrontierSnapshot frontier) {
        ConstantOptimizer.Result optimized = null;
        if (optimizer != null && constantOptimizationSettings.requiresProcessing()) {
            optimized = optimizer.optimize(
                    candidate.expression, ConstantOptimizationSettings.Tier.LIGHTNING);
            // The fitted expression replaces the candidate only if admissible and within the
            // ceiling; the candidate is then changed in place, so the returned Candidate uses the
            // fitted form.
            com.cytenor.expression.Expression selected = chooseSimplerValid(
                    optimized.expression(),
                    candidate.expression,
                    evaluator);
            if (selected != candidate.expression) {
                candidate.expression = selected;
                candidate.canonicalForm = selected.canonicalForm();
                candidate.complexity = evaluator.complexityOf(selected);
            }
        }
        // The lookup comes after any replacement, so the threshold matches the new complexity.
        OptionalDouble threshold = frontier.objectiveAt(candidate.complexity);
        // The identity check sends a fitted expression to the optimizer's own evaluation, which
        // receives the full optimization result.
        if (optimized != null && candidate.expression == optimized.expression()) {
            return optimizer.evaluateAttempt(optimized, evaluator, threshold);
        }
        return threshold.isPresent()
                ? evaluator.evaluateWithThreshold(candidate.expression, threshold.getAsDouble())
                : evaluator.evaluateAttempt(candidate.expression);
    }

    private void recordAttemptStatistics(
            com.cytenor.engine.cytenor.eval.FitnessEvaluationAttempt[] attempts,
            int startInclusive,
            int endExclusive,
            int level) {
        // A null slot means no worker wrote that index, which is reported as an error rather than
        // skipped.
        for (int index = startInclusive; index < endExclusive; ++index) {
            var attempt = attempts[index];
            if (attempt == null) {
                throw new IllegalStateException("Progressive evaluation worker returned no result");
            }
            levelCandidateAttempts.incrementAndGet(level);
            evaluatedRows.addAndGet(attempt.evaluatedRows());
            // Counts a full evaluation only at the last level and only when the attempt covered
            // every row of the full dataset, so attempts stopped by a threshold are left out.
            if (level == levelCandidateAttempts.length() - 1
                    && attempt.evaluatedRows() == samplingPlan.getDataset().rowCount()) {
                fullyEvaluatedCandidates.incrementAndGet();
            }
            if (attempt.thresholdExceeded()) {
                earlyTerminations.incrementAndGet();
            }
        }
    }

    private void recordFrontier(
            PendingCandidate candidate,
            com.cytenor.engine.cytenor.eval.FitnessEvaluationAttempt attempt) {
        // Failed evaluations add nothing to the frontier.
        attempt.evaluation().ifPresent(evaluation ->
                thresholdFrontier.recordPoint(candidate.complexity, evaluation.objectiveValue()));
    }

    /**
     * Only these four metrics use threshold frontiers; every other metric is evaluated without
     * early stopping.
     */
    private boolean isErrorMetric() {
        return switch (metric) {
            case SSE, MSE, RMSE, MAE -> true;
            default -> false;
        };
    }

    private com.cytenor.expression.Expression chooseSimplerValid(
            com.cytenor.expression.Expression simplified,
            com.cytenor.expression.Expression original,
            FitnessEvaluator evaluator) {
        // Returns the new expression whenever it is admissible and within the active ceiling,
        // without comparing its complexity to the original's; any runtime exception keeps the
        // original.
        try {
            return evaluator.isAdmissible(simplified)
                    && evaluator.complexityOf(simplified) <= activeMaximumComplexity
                    ? simplified
                    : original;
        } catch (RuntimeException ignored) {
            return original;
        }
    }

    private void collectCandidates(
            List<PendingCandidate> candidates,
            com.cytenor.engine.cytenor.eval.FitnessEvaluationAttempt[] attempts,
            Optional<Candidate>[] results) {
        // Failed final evaluations leave the slot empty; successful ones are written at the
        // request's original index.
        for (int index = 0; index < candidates.size(); ++index) {
            var evaluation = attempts[index].evaluation();
            if (evaluation.isEmpty()) {
                continue;
            }
            FitnessEvaluation value = evaluation.orElseThrow();
            PendingCandidate pending = candidates.get(index);
            pending.evaluation = value;
            results[pending.index] = Optional.of(toCandidate(pending, value));
        }
    }

    private Candidate toCandidate(PendingCandidate pending, FitnessEvaluation evaluation) {
        // Uses the candidate's current expression, canonical form and complexity, which may differ
        // from the request after rounding or constant fitting.
        return new Candidate(
                pending.expression,
                pending.canonicalForm,
                evaluation.objectiveValue(),
                pending.complexity,
                evaluation.displayValue(),
                diagnosticsMap(evaluation.diagnostics()),
                evaluation.caseErrors(),
                evaluation.semanticHash());
    }

    private double objectiveForRanking(FitnessEvaluation evaluation) {
        // For SSE the sum is divided by the valid prediction count, so candidates with different
        // counts rank by mean error; a zero count gives an infinite or NaN value, which
        // Double.compare places after every finite one.
        return metric == MetricKind.SSE
                ? evaluation.objectiveValue() / evaluation.validPredictionCount()
                : evaluation.objectiveValue();
    }

    private static Map<String, Double> diagnosticsMap(FitnessDiagnostics diagnostics) {
        // Always the same five keys; Map.of builds an immutable map of the boxed values.
        return Map.of(
                "rmse",
                diagnostics.rmse(),
                "mae",
                diagnostics.mae(),
                "r_squared",
                diagnostics.rSquared(),
                "pearson_correlation",
                diagnostics.pearsonCorrelation(),
                "maximum_absolute_error",
                diagnostics.maximumAbsoluteError());
    }

    /** SplitMix64 finalizer. */
    private static long mixHash(long value) {
        // Each shift-xor and multiply step spreads the input's bits so that nearby inputs, such as
        // consecutive generations, give unrelated outputs for the keeper draw.
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        value ^= value >>> 31;
        return value;
    }

    /** Immutable counters describing progressive evaluation. */
    public record Statistics(
            long evaluatedRows,
            long submittedCandidates,
            long fullyEvaluatedCandidates,
            long earlyTerminations,
            List<Long> levelCandidateAttempts) {
        /**
         * Checks only the four scalar counters; List.copyOf makes the per-level list immutable and
         * rejects null entries.
         */
        public Statistics {
            if (evaluatedRows < 0
                    || submittedCandidates < 0
                    || fullyEvaluatedCandidates < 0
                    || earlyTerminations < 0) {
                throw new IllegalArgumentException("Progressive statistics cannot be negative");
            }
            levelCandidateAttempts = List.copyOf(
                    Objects.requireNonNull(levelCandidateAttempts, "levelCandidateAttempts"));
        }

        /**
         * Zero submissions gives 0 instead of dividing by zero; the denominator includes requests
         * filtered out before screening.
         */
        public double fullEvaluationRate() {
            return submittedCandidates == 0
                    ? 0.0d
                    : (double) fullyEvaluatedCandidates / submittedCandidates;
        }
    }

    /**
     * Groups an absolute generation with its screening rows and the evaluator built on those rows
     * so they change together.
     */
    private record GenerationState(
            long generation,
            RegressionDataset screeningDataset,
            FitnessEvaluator screeningEvaluator) {
    }

    /**
     * Mutable working record for one request; evaluation is set after screening and set again if
     * the final stage succeeds, while expression, form and complexity may change during fitting.
     */
    private static final class PendingCandidate {
        /**
         * Position in the copied request list, used to write the result back and to break ties.
         */
        private final int index;
        private com.cytenor.expression.Expression expression;
        private String canonicalForm;
        private int complexity;
        private FitnessEvaluation evaluation;
        /**
         * True for keepers, which are always evaluated without a threshold in the final stage.
         */
        private boolean sampled;

        private PendingCandidate(
                int index,
                BatchCandidateScorer.Request request,
                int complexity) {
            this.index = index;
            this.expression = request.expression();
            this.canonicalForm = request.canonicalForm();
            this.complexity = complexity;
        }
    }

    /** Conservative staircase threshold history. */
    static final class ThresholdFrontier {
        /**
         * Keys ascend by complexity and, by construction, values fall strictly as complexity
         * rises, forming the staircase.
         */
        private final TreeMap<Integer, Double> points = new TreeMap<>();

        /**
         * Ignores complexities below 1 and negative or non-finite objectives.
         */
        synchronized void recordPoint(int complexity, double objective) {
            if (complexity < 1 || !Double.isFinite(objective) || objective < 0.0d) {
                return;
            }
            // A point at the same or lower complexity with an objective no worse makes the new
            // point redundant; the floor entry includes an equal key, so an equal-or-better
            // existing value is kept.
            Map.Entry<Integer, Double> lower = points.floorEntry(complexity);
            if (lower != null && lower.getValue() <= objective) {
                return;
            }
            points.put(complexity, objective);
            // Removes higher-complexity points the new one matches or beats. Example: {3: 0.5, 6:
            // 0.3, 9: 0.25} plus (5, 0.28) becomes {3: 0.5, 5: 0.28, 9: 0.25}.
            for (Map.Entry<Integer, Double> next = points.higherEntry(complexity);
                    next != null && next.getValue() >= objective;
                    next = points.higherEntry(complexity)) {
                points.remove(next.getKey());
            }
        }

        /**
         * Copies the points into parallel arrays in ascending complexity, so workers can read them
         * without the lock while recording continues.
         */
        synchronized FrontierSnapshot snapshot() {
            int[] complexities = new int[points.size()];
            double[] objectives = new double[points.size()];
            int index = 0;
            for (Map.Entry<Integer, Double> entry : points.entrySet()) {
                complexities[index] = entry.getKey();
                objectives[index] = entry.getValue();
                ++index;
            }
            return new FrontierSnapshot(complexities, objectives);
        }
    }

    /** Immutable lookup table using the best complexity point at or below the query. */
    static final class FrontierSnapshot {
        /**
         * Has no points, so every lookup is empty and evaluation runs without a threshold.
         */
        private static final FrontierSnapshot EMPTY = new FrontierSnapshot(new int[0], new double[0]);

        private final int[] complexities;
        private final double[] objectives;

        private FrontierSnapshot(int[] complexities, double[] objectives) {
            this.complexities = complexities;
            this.objectives = objectives;
        }

        /**
         * Binary search for the first complexity above the query; the entry just before it is the
         * largest complexity at or below the query. Example: [3, 5, 9] with query 7 ends at low 2
         * and returns the value stored for 5; query 2 returns empty.
         */
        OptionalDouble objectiveAt(int complexity) {
            int low = 0;
            int high = complexities.length;
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (complexities[middle] <= complexity) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            return low == 0 ? OptionalDouble.empty() : OptionalDouble.of(objectives[low - 1]);
        }
    }
}
