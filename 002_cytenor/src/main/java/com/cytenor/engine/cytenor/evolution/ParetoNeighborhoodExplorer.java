/*
 * Runs speculative searches on an executor's secondary workers alongside a primary search. The
 * primary search seeds a snapshot of archive entries. Each bonus task then picks two parents with
 * a seeded random source, breeds a bounded child, skips canonical forms already seen, and
 * optimizes the child's constants. It keeps the child only if a Pareto archive rebuilt from the
 * parents would accept it. Finished children wait in a queue until the caller drains them in
 * bonus-ordinal order. Concurrency starts at one task per seed or reposition call, grows with each
 * completion in the same generation and drops to one on cancellation.
 */
package com.cytenor.engine.cytenor.evolution;

import com.cytenor.engine.api.search.CancellationToken;
import com.cytenor.engine.cytenor.archive.ParetoArchive;
import com.cytenor.engine.cytenor.concurrent.PrioritySearchExecutor;
import com.cytenor.engine.cytenor.data.NormalizationModel;
import com.cytenor.engine.cytenor.data.RegressionDataset;
import com.cytenor.engine.cytenor.eval.FitnessDiagnostics;
import com.cytenor.engine.cytenor.eval.FitnessEvaluation;
import com.cytenor.engine.cytenor.eval.FitnessEvaluator;
import com.cytenor.engine.cytenor.eval.MetricKind;
import com.cytenor.engine.cytenor.eval.StructuralConstraints;
import com.cytenor.engine.cytenor.optimization.ConstantOptimizationSettings;
import com.cytenor.engine.cytenor.optimization.ConstantOptimizer;
import com.cytenor.expression.DecimalRounder;
import com.cytenor.expression.Expression;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/**
 * Generates best-effort children near the Pareto front on opportunistic executor workers.
 */
public final class ParetoNeighborhoodExplorer {

    /**
     * Bound on remembered canonical forms; beyond it the oldest are evicted first, so an evicted
     * form can be generated again and counted as new.
     */
    private static final int MAX_SEEN_KEYS = 262_144;
    /**
     * Capacity of the temporary archive rebuilt from the parents for each acceptance test.
     */
    private static final int ARCHIVE_CAPACITY = 256;
    /**
     * Five milliseconds that a probe task waits, checking cancellation, before doing any work.
     */
    private static final long PROBE_NANOS = 5_000_000L;
    /**
     * Sorting seeds this way makes the parent list order independent of the source list order, so
     * a random index picks the same parent for the same seed.
     */
    private static final Comparator<ParetoArchive.Entry> ENTRY_ORDER =
            Comparator.comparingInt(ParetoArchive.Entry::complexity)
                    .thenComparingDouble(ParetoArchive.Entry::objective)
                    .thenComparing(ParetoArchive.Entry::canonicalFormula);

    private final PrioritySearchExecutor executor;
    private final RegressionDataset evolutionData;
    /**
     * Used only when a normalization model is present, to score published expressions on the
     * original scale.
     */
    private final RegressionDataset originalTrainingData;
    private final MetricKind metric;
    private final Map<String, Integer> functionComplexities;
    private final Set<String> enabledFunctions;
    private final StructuralConstraints structuralConstraints;
    private final CancellationToken cancellationToken;
    private final ConstantOptimizationSettings optimizationSettings;
    private final boolean integerMode;
    /**
     * May be null; then working and published expressions are the same and a single evaluator
     * serves both.
     */
    private final NormalizationModel normalization;
    private final ExpressionGenome genome;
    private final long seed;
    private final int maximumDepth;
    /**
     * Secondary thread count; caps the bonus limit while the executor is idle.
     */
    private final int opportunisticWorkers;
    /**
     * Starts with no parents, and fillBonusSlots submits nothing while the parents are empty.
     */
    private final AtomicReference<SeedSnapshot> seedSnapshot = new AtomicReference<>(SeedSnapshot.EMPTY);
    /**
     * Guards the open flag and publishing together, so once close returns no further candidate is
     * queued.
     */
    private final Object lock = new Object();
    /**
     * Set of canonical forms already seeded or generated; seenOrder keeps their insertion order
     * for eviction.
     */
    private final ConcurrentHashMap<String, Boolean> seenKeys = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<String> seenOrder = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<CompletedCandidate> completedCandidates = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean open = new AtomicBoolean(true);
    /**
     * Ordinals come from incrementAndGet, so the first is 1, which CompletedCandidate requires.
     */
    private final AtomicLong bonusCounter = new AtomicLong();
    private final AtomicLong lastPrimaryGeneration = new AtomicLong(Long.MIN_VALUE);
    /**
     * Number of bonus tasks allowed in flight for the current generation.
     */
    private final AtomicInteger bonusLimit = new AtomicInteger(1);
    /**
     * Raised before each submission and lowered on refusal or on finish.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();
    private final AtomicLong cancelled = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong duplicate = new AtomicLong();
    private final AtomicLong rejected = new AtomicLong();
    private final AtomicLong polishAttempts = new AtomicLong();
    private final AtomicLong retained = new AtomicLong();

    /**
     * Volatile so the double-checked lazy build in contextFor publishes a fully constructed
     * context.
     */
    private volatile EvaluationContext cachedContext;

    public ParetoNeighborhoodExplorer(
            PrioritySearchExecutor executor, RegressionDataset evolutionData, RegressionDataset originalTrainingData,
            NormalizationModel normalization, MetricKind metric, Map<String, Integer> functionComplexities,
            Set<String> enabledFunctions, StructuralConstraints structuralConstraints,
            ConstantOptimizationSettings optimizationSettings, boolean integerMode, boolean adaptiveGenerationMode,
            long seed, int maximumDepth, CancellationToken cancellationToken) {
        // Delegates with a default expression history of 20.
        this(executor, evolutionData, originalTrainingData, normalization, metric, functionComplexities,
                enabledFunctions, structuralConstraints, optimizationSettings, integerMode,
                adaptiveGenerationMode, seed, maximumDepth, 20, cancellationToken);
    }

    public ParetoNeighborhoodExplorer(
            PrioritySearchExecutor executor, RegressionDataset evolutionData, RegressionDataset originalTrainingData,
            NormalizationModel normalization, MetricKind metric, Map<String, Integer> functionComplexities,
            Set<String> enabledFunctions, StructuralConstraints structuralConstraints,
            ConstantOptimizationSettings optimizationSettings, boolean integerMode, boolean adaptiveGenerationMode,
            long seed, int maximumDepth, int maximumExpressionHistory, CancellationToken cancellationToken) {
        this.executor = Objects.requireNonNull(executor, "executor");
        this.evolutionData = Objects.requireNonNull(evolutionData, "evolutionData");
        this.originalTrainingData = Objects.requireNonNull(originalTrainingData, "originalTrainingData");
        this.metric = Objects.requireNonNull(metric, "metric");
        // Copies the caller's map and set so later changes to them do not reach the evaluators.
        this.functionComplexities = Map.copyOf(Objects.requireNonNull(functionComplexities, "functionComplexities"));
        this.enabledFunctions = Set.copyOf(Objects.requireNonNull(enabledFunctions, "enabledFunctions"));
        this.structuralConstraints = Objects.requireNonNull(structuralConstraints, "structuralConstraints");
        this.optimizationSettings = Objects.requireNonNull(optimizationSettings, "optimizationSettings");
        this.integerMode = integerMode;
        this.normalization = normalization;
        this.seed = seed;
        if (maximumDepth < 1) {
            throw new IllegalArgumentException("maximumDepth must be positive");
        }
        this.maximumDepth = maximumDepth;
        // Without at least one secondary thread no bonus task could ever run, so construction
        // fails.
        this.opportunisticWorkers = executor.getSecondaryThreads();
        if (this.opportunisticWorkers < 1) {
            throw new IllegalArgumentException("The executor does not provide opportunistic workers");
        }
        // The evaluators and optimizer built in contextFor use this executor-wrapped token.
        this.cancellationToken = executor.withCancellation(cancellationToken);
        // The genome breeds over the enabled functions and the evolution data's variable names.
        this.genome = new ExpressionGenome(enabledFunctions, evolutionData.getVariableNames(), integerMode,
                adaptiveGenerationMode, maximumExpressionHistory);
    }

    /** Replaces the committed parent set and allows one first bonus task for this generation. */
    public void seedFrom(List<ParetoArchive.Entry> source, long primaryGeneration,
                         long primaryEvaluatedCandidate, int activeMaximumComplexity) {
        Objects.requireNonNull(source, "entries");
        if (primaryGeneration < 0L || primaryEvaluatedCandidate < 0L || activeMaximumComplexity < 1) {
            throw new IllegalArgumentException("Invalid primary search position");
        }
        // Holds each entry together with its expression in the working space.
        var parents = new ArrayList<Parent>(source.size());
        source.stream()
                .sorted(ENTRY_ORDER)
                .forEach(entry -> {
                    // Entries that fail normalization are skipped. Each kept parent's canonical
                    // form is marked seen, so bonus tasks never resubmit an existing parent.
                    try {
                        Expression working = normalization == null
                                ? entry.expression() : normalization.normalizeExpression(entry.expression());
                        parents.add(new Parent(entry, working));
                        markSeen(working.canonicalForm());
                    } catch (RuntimeException ignored) {
                        // A committed archive should contain representable work, but malformed
                        // sources must never block the primary search.
                    }
                });
        // Tasks hold the snapshot they started with, so replacing it later does not change their
        // parents or search position.
        var snapshot = new SeedSnapshot(List.copyOf(parents), primaryGeneration,
                primaryEvaluatedCandidate, activeMaximumComplexity);
        seedSnapshot.set(snapshot);
        lastPrimaryGeneration.set(primaryGeneration);
        // Resetting to one makes the first task of the generation a probe.
        bonusLimit.set(1);
        genome.learnWeights(parents.stream().map(Parent::workingExpression).toList());
        // The genome learns its weights from the working expressions before any new task is
        // submitted.
        fillBonusSlots();
    }

    /**
     * Moves the search position while keeping the current parents; does nothing if none were
     * seeded or all failed normalization.
     */
    public void reposition(long primaryGeneration, long primaryEvaluatedCandidate,
                           int activeMaximumComplexity) {
        if (primaryGeneration < 0L || primaryEvaluatedCandidate < 0L || activeMaximumComplexity < 1) {
            throw new IllegalArgumentException("Invalid primary search position");
        }
        var current = seedSnapshot.get();
        if (current.parents().isEmpty()) {
            return;
        }
        seedSnapshot.set(new SeedSnapshot(current.parents(), primaryGeneration,
                primaryEvaluatedCandidate, activeMaximumComplexity));
        lastPrimaryGeneration.set(primaryGeneration);
        bonusLimit.set(1);
        fillBonusSlots();
    }

    /**
     * The compare-and-set runs under the lock, so only the first caller cancels the secondaries
     * and publish sees the closed state.
     */
    public void close() {
        final boolean closing;
        synchronized (lock) {
            closing = open.compareAndSet(true, false);
        }
        if (closing) {
            executor.cancelSecondaries();
        }
    }

    /**
     * Returns the queued candidates sorted by ordinal. For example, tasks 5, 3 and 4 finishing in
     * that order come back as 3, 4, 5. The result is empty if nothing is queued.
     */
    public List<CompletedCandidate> drainCompleted() {
        var drained = new ArrayList<CompletedCandidate>();
        CompletedCandidate value;
        while ((value = completedCandidates.poll()) != null) {
            drained.add(value);
        }
        drained.sort(Comparator.comparingLong(CompletedCandidate::bonusOrdinal));
        return List.copyOf(drained);
    }

    /**
     * Counted by the caller; the explorer itself never increments this counter.
     */
    public void recordRetained() {
        retained.incrementAndGet();
    }

    public Statistics statistics() {
        return new Statistics(submitted.get(), completed.get(), cancelled.get(), failed.get(),
                duplicate.get(), rejected.get(), polishAttempts.get(), retained.get(), inFlight.get());
    }

    /**
     * Submits tasks until in-flight work reaches the limit, the executor refuses, or the explorer
     * closes. For example, with a limit of 3 and one task running, two more are submitted.
     */
    private synchronized void fillBonusSlots() {
        if (!open.get() || seedSnapshot.get().parents().isEmpty()) {
            return;
        }
        while (open.get()) {
            var snapshot = seedSnapshot.get();
            if (snapshot.parents().isEmpty()) {
                return;
            }
            final int limit;
            // The snapshot and lastPrimaryGeneration are set one after another, so a mismatch seen
            // here is treated as a fresh generation with a single slot.
            if (lastPrimaryGeneration.get() == snapshot.primaryGeneration()) {
                limit = bonusLimit.get();
            } else {
                limit = 1;
            }
            if (inFlight.get() >= limit) {
                return;
            }
            // The ordinal is consumed even when the submission is refused, so ordinals can skip
            // values.
            final long ordinal = bonusCounter.incrementAndGet();
            // A task submitted while the limit is one becomes a probe.
            final var input = new TaskInput(snapshot, ordinal, limit == 1);
            // Counted before submission so that a task finishing at once cannot drive the count
            // below zero.
            inFlight.incrementAndGet();
            var submission = executor.trySubmitSecondary(
                    PrioritySearchExecutor.Priority.BONUS, token -> runBonusTask(input, token).ifPresent(this::publish));
            // A refused submission gives its slot back and ends this fill.
            if (submission.isEmpty()) {
                inFlight.decrementAndGet();
                return;
            }
            submitted.incrementAndGet();
            // Every finished task, whatever its outcome, adjusts the limit and refills through
            // onBonusFinished.
            submission.orElseThrow().whenComplete((outcome, ignored) -> onBonusFinished(input, outcome));
        }
    }

    private void publish(CompletedCandidate candidate) {
        synchronized (lock) {
            // Candidates that finish after close are dropped.
            if (open.get()) {
                completedCandidates.add(candidate);
            }
        }
    }

    private void onBonusFinished(
            TaskInput input, PrioritySearchExecutor.SecondaryOutcome outcome) {
        inFlight.decrementAndGet();
        switch (outcome) {
            case COMPLETED -> completed.incrementAndGet();
            case CANCELLED -> cancelled.incrementAndGet();
            case FAILED -> failed.incrementAndGet();
            default -> { }
        }
        // For a task from an older generation the limit is left alone and only the freed slot is
        // refilled.
        if (seedSnapshot.get().primaryGeneration() != input.snapshot().primaryGeneration()) {
            fillBonusSlots();
            return;
        }
        // Cancellation drops back to one slot. Each completion widens the limit by one: up to
        // every opportunistic worker while the executor is idle, otherwise up to its bonus thread
        // count. A failure keeps the limit; every outcome refills the freed slot.
        if (outcome == PrioritySearchExecutor.SecondaryOutcome.CANCELLED) {
            bonusLimit.set(1);
        } else if (outcome == PrioritySearchExecutor.SecondaryOutcome.COMPLETED) {
            if (executor.isIdle()) {
                // For example, with 4 workers a limit of 2 becomes 3 while idle. When the executor
                // is busy with 2 bonus threads, the limit stays at 2.
                bonusLimit.updateAndGet(value -> Math.min(opportunisticWorkers, value + 1));
            } else {
                bonusLimit.updateAndGet(value -> Math.min(executor.getBonusThreads(), value + 1));
            }
        }
        fillBonusSlots();
    }

    /**
     * Returns empty for rejected or duplicate children and throws when the token is cancelled.
     * Otherwise it returns the lightning result, or the polished result if that is preferred.
     */
    private Optional<CompletedCandidate> runBonusTask(TaskInput input, CancellationToken token) {
        token.throwIfCancelled();
        if (input.probe()) {
            awaitProbe(token);
        }
        var snapshot = input.snapshot();
        var parents = snapshot.parents();
        var context = contextFor(token);
        // The seed depends only on the base seed, generation and ordinal, so the same inputs
        // reproduce the same parent picks and child.
        var random = new SplittableRandom(taskSeed(snapshot.primaryGeneration(), input.bonusOrdinal()));
        // Both draws are independent, so first and second may be the same parent.
        var first = parents.get(random.nextInt(parents.size()));
        var second = parents.get(random.nextInt(parents.size()));
        Expression generated;
        try {
            generated = genome.generateBounded(first.workingExpression(), second.workingExpression(), random.split(),
                    maximumDepth, snapshot.activeMaximumComplexity(),
                    context.evolutionEvaluator()::complexityIfValid);
            // Rounding happens before the duplicate check, so children that are equal after
            // rounding collapse into one key.
            if (optimizationSettings.decimalPrecisionEnabled()) {
                generated = DecimalRounder.round(generated, optimizationSettings.decimalPlaces());
            }
        } catch (RuntimeException ignored) {
            rejected.incrementAndGet();
            return Optional.empty();
        }
        token.throwIfCancelled();
        if (!markSeen(generated.canonicalForm())) {
            duplicate.incrementAndGet();
            return Optional.empty();
        }
        // A quick lightning pass must already yield a child the parents' archive would accept.
        var scored = optimizeCandidate(generated, ConstantOptimizationSettings.Tier.LIGHTNING,
                snapshot.activeMaximumComplexity(), context, token);
        if (scored == null || !wouldImprove(scored.publishedCandidate(), parents)) {
            rejected.incrementAndGet();
            return Optional.empty();
        }
        var best = scored;
        // Polish starts from the lightning working expression. Its result replaces the lightning
        // result only if it is still accepted and strictly preferred.
        if (optimizationSettings.enabled()) {
            polishAttempts.incrementAndGet();
            var polished = optimizeCandidate(scored.workingExpression(),
                    ConstantOptimizationSettings.Tier.POLISH, snapshot.activeMaximumComplexity(), context, token);
            if (polished != null
                    && wouldImprove(polished.publishedCandidate(), parents)
                    && comparePreference(polished.publishedCandidate(), scored.publishedCandidate()) < 0) {
                best = polished;
            }
        }
        // A task cancelled during polishing returns nothing.
        token.throwIfCancelled();
        return Optional.of(new CompletedCandidate(best.publishedCandidate(), input.bonusOrdinal(),
                snapshot.primaryEvaluatedCandidate(), snapshot.primaryGeneration()));
    }

    /**
     * parkNanos may wake early, so the remaining time is recomputed after each wake and
     * cancellation is checked each time.
     */
    private static void awaitProbe(CancellationToken token) {
        long deadline = System.nanoTime() + PROBE_NANOS;
        while (true) {
            token.throwIfCancelled();
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) {
                return;
            }
            LockSupport.parkNanos(remaining);
        }
    }

    /**
     * Returns null when the evaluation fails, the complexity is invalid or above the limit, or
     * original-scale scoring fails.
     */
    private ScoredExpression optimizeCandidate(
            Expression working, ConstantOptimizationSettings.Tier tier, int maximumComplexity,
            EvaluationContext context, CancellationToken token) {
        token.throwIfCancelled();
        var optimized = context.optimizer().optimize(working, tier);
        // Falls back to the unoptimized input when the optimized form breaks the depth or
        // complexity limits.
        var candidateExpression = chooseExpression(optimized.expression(), working, maximumComplexity, context);
        // Reference equality tells whether the optimizer's result was kept. If so, the optimizer
        // scores its own attempt; otherwise the fallback is evaluated directly.
        var attempt = candidateExpression == optimized.expression()
                ? context.optimizer().evaluateAttempt(optimized, context.evolutionEvaluator(), OptionalDouble.empty())
                : context.evolutionEvaluator().evaluateAttempt(candidateExpression);
        var workingEvaluation = attempt.evaluation();
        if (workingEvaluation.isEmpty()) {
            return null;
        }
        token.throwIfCancelled();
        int workingComplexity = context.evolutionEvaluator().complexityIfValid(candidateExpression);
        // Values below 1 and Integer.MAX_VALUE are treated as invalid, as is anything above the
        // active maximum.
        if (workingComplexity < 1 || workingComplexity == Integer.MAX_VALUE
                || workingComplexity > maximumComplexity) {
            return null;
        }
        // Published candidates are denormalized and rounded again, because denormalizing can add
        // digits.
        var originalExpression = normalization == null
                ? candidateExpression : normalization.denormalizeExpression(candidateExpression);
        if (optimizationSettings.decimalPrecisionEnabled()) {
            originalExpression = DecimalRounder.round(
                    originalExpression, optimizationSettings.decimalPlaces());
        }
        // Without normalization the working score is reused; otherwise the expression is scored
        // again on the original training data.
        FitnessEvaluation originalEvaluation = normalization == null
                ? workingEvaluation.orElseThrow()
                : context.originalEvaluator().evaluate(originalExpression).orElse(null);
        if (originalEvaluation == null) {
            return null;
        }
        return new ScoredExpression(candidateExpression,
                toCandidate(originalExpression, originalEvaluation, workingComplexity));
    }

    /**
     * Keeps the preferred expression only when its depth and complexity are within limits; any
     * exception selects the fallback.
     */
    private Expression chooseExpression(
            Expression preferred, Expression fallback, int maximumComplexity, EvaluationContext context) {
        try {
            int complexity = context.evolutionEvaluator().complexityIfValid(preferred);
            return preferred.maximumDepth() <= maximumDepth && complexity >= 1
                    && complexity != Integer.MAX_VALUE && complexity <= maximumComplexity
                    ? preferred : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Built once and shared by all tasks. The task token can only abort construction, while the
     * built parts use the explorer's token.
     */
    private EvaluationContext contextFor(CancellationToken token) {
        var current = cachedContext;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            current = cachedContext;
            if (current != null) {
                return current;
            }
            token.throwIfCancelled();
            var evolution = new FitnessEvaluator(evolutionData, metric, functionComplexities,
                    enabledFunctions, structuralConstraints, cancellationToken);
            // Without normalization one evaluator serves both roles.
            var original = normalization == null ? evolution
                    : new FitnessEvaluator(originalTrainingData, metric, cancellationToken);
            var sharedState = new ConstantOptimizer.SharedOptimizerState(
                    optimizationSettings, evolutionData, metric);
            var optimizer = new ConstantOptimizer(evolutionData, metric, optimizationSettings,
                    cancellationToken, sharedState, null, 1, integerMode);
            token.throwIfCancelled();
            current = new EvaluationContext(evolution, original, optimizer);
            cachedContext = current;
            return current;
        }
    }

    /**
     * Rebuilds an archive from the parents' source entries on each call and asks whether it would
     * accept the candidate.
     */
    private static boolean wouldImprove(Candidate candidate, List<Parent> parents) {
        var archive = new ParetoArchive(ARCHIVE_CAPACITY);
        parents.forEach(parent -> archive.offer(parent.source()));
        return archive.wouldAccept(new ParetoArchive.Entry(candidate.expression(),
                candidate.canonicalForm(), candidate.complexity(), candidate.objective(),
                candidate.displayValue(), candidate.diagnostics(), candidate.semanticHash(),
                0L, Instant.EPOCH, ParetoArchive.EvaluationScope.FULL_DATASET));
    }

    /**
     * Negative when left has the lower objective; ties fall to complexity, then canonical form.
     * For example, with equal objectives 0.2 and complexities 5 and 7, the result is negative.
     */
    private static int comparePreference(Candidate left, Candidate right) {
        return Comparator.comparingDouble(Candidate::objective)
                .thenComparingInt(Candidate::complexity)
                .thenComparing(Candidate::canonicalForm)
                .compare(left, right);
    }

    /**
     * Returns true only for the first insertion of a key. Concurrent callers may push the size
     * briefly over the bound before eviction catches up.
     */
    private boolean markSeen(String key) {
        if (seenKeys.putIfAbsent(key, Boolean.TRUE) != null) {
            return false;
        }
        seenOrder.add(key);
        while (seenKeys.size() > MAX_SEEN_KEYS) {
            var oldest = seenOrder.poll();
            if (oldest == null) {
                break;
            }
            seenKeys.remove(oldest);
        }
        return true;
    }

    /**
     * Mixes the base seed, generation and ordinal into one value, so neighbouring ordinals get
     * unrelated random streams.
     */
    private long taskSeed(long primaryGeneration, long bonusOrdinal) {
        return mix(seed ^ mix(primaryGeneration + 7146057691288625177L)
                ^ mix(bonusOrdinal + 0x9e3779b97f4a7c15L) ^ 0x5041_5245_544fL);
    }

    /**
     * Xor-shift and multiply rounds spread every input bit across the whole result.
     */
    private static long mix(long value) {
        long z = value;
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    /**
     * The published candidate carries the original-scale expression together with the complexity
     * measured in the working space.
     */
    private static Candidate toCandidate(
            Expression expression, FitnessEvaluation evaluation, int complexity) {
        return new Candidate(expression, expression.canonicalForm(), evaluation.objectiveValue(),
                complexity, evaluation.displayValue(),
                diagnosticsMap(evaluation.diagnostics()),
                evaluation.caseErrors(), evaluation.semanticHash());
    }

    private static Map<String, Double> diagnosticsMap(FitnessDiagnostics value) {
        // Always holds these five diagnostic keys.
        return Map.of(
                "rmse", value.rmse(), "mae", value.mae(), "r_squared", value.rSquared(),
                "pearson_correlation", value.pearsonCorrelation(),
                "maximum_absolute_error", value.maximumAbsoluteError());
    }

    /**
     * The source entry feeds the acceptance archive; the working expression feeds breeding.
     */
    private record Parent(ParetoArchive.Entry source, Expression workingExpression) { }

    private record SeedSnapshot(
            List<Parent> parents, long primaryGeneration, long primaryEvaluatedCandidate,
            int activeMaximumComplexity) {
        /**
         * Has no parents, so nothing runs before the first seeding.
         */
        private static final SeedSnapshot EMPTY =
                new SeedSnapshot(List.of(), 0L, 0L, 1);
    }

    /**
     * A probe flag makes the task wait before it starts working.
     */
    private record TaskInput(SeedSnapshot snapshot, long bonusOrdinal, boolean probe) { }

    /**
     * The working expression feeds the polish pass; the candidate is on the original scale.
     */
    private record ScoredExpression(Expression workingExpression, Candidate publishedCandidate) { }

    private record EvaluationContext(
            FitnessEvaluator evolutionEvaluator, FitnessEvaluator originalEvaluator,
            ConstantOptimizer optimizer) { }

    public record CompletedCandidate(
            Candidate candidate, long bonusOrdinal, long primaryEvaluatedCandidate,
            long primaryGeneration) {
        public CompletedCandidate {
            Objects.requireNonNull(candidate, "candidate");
            // Ordinals from bonusCounter start at 1, and search positions were validated as
            // non-negative when seeded.
            if (bonusOrdinal < 1L || primaryEvaluatedCandidate < 0L || primaryGeneration < 0L) {
                throw new IllegalArgumentException("Invalid opportunistic candidate ordinal");
            }
        }
    }

    /**
     * Each counter is read separately, so the fields are not one atomic snapshot.
     */
    public record Statistics(
            long submitted, long completed, long cancelled, long failed, long duplicate,
            long rejected, long polishAttempts, long retained, int inFlight) { }
}
