/*
 * Runs an island-model genetic search over formula expressions, bounded by a candidate budget, an
 * optional wall-clock deadline and a cancellation token. evolveWithComplexity gives each island a
 * share of the population and seeds it from caller expressions plus random trees. It then loops
 * over generations: breed every island in parallel, score the children, keep survivors by
 * EvolutionSelection, optimize constants and migrate around a ring on schedule, and restart
 * stagnant islands. Every score passes through SearchRun.evaluateBatch, which canonicalizes,
 * filters, deduplicates, scores and reports to the Listener. Random streams are derived from
 * island, generation and phase, and an optional ladder raises the shared complexityCeiling field.
 */
package com.cytenor.engine.cytenor.evolution;

import com.cytenor.engine.api.search.CancellationToken;
import com.cytenor.expression.Expression;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.IntFunction;

/**
 * Deterministic, budget-bounded formula evolution.
 *
 * <p>{@code searchAcceleration} enables genome weight learning, while
 * {@code prioritizeLowComplexityFormulas} enables the runtime complexity
 * ceiling.</p>
 */
public final class EvolutionCoordinator {
    public static final String DIVERSIFIED_VARIANT = "diversified_v1";
    /**
     * Callback interface whose methods all have empty defaults, so an implementer overrides only
     * the events it needs. NOOP is used when the constructor receives null.
     */
    public interface Listener {
        Listener NOOP = new Listener() {};

        default void onCandidate(Candidate candidate, long evaluatedCount) {}

        /**
         * By default a batch is unpacked into one onCandidate call per entry, in batch order. An
         * override of onBatch replaces this loop, so onCandidate then fires only if the override
         * calls it.
         */
        default void onBatch(List<EvaluatedCandidate> candidates) {
            candidates.forEach(candidate -> onCandidate(candidate.candidate(), candidate.evaluatedCount()));
        }

        /**
         * Fired every time the active ceiling is set, including the first setting before seeding.
         * The configured maximum is passed alongside for comparison.
         */
        default void onComplexityBound(int ceiling, int maximumComplexity) {}

        /**
         * Fired once per completed generation with the running total, which includes the
         * alreadyEvaluated starting count.
         */
        default void onProgress(long generation, long evaluatedCount) {}
    }

    /**
     * evaluatedCount is the 1-based position of this candidate in the run's evaluation count. For
     * example, with 10 already evaluated and a batch of 3 unique expressions, they are numbered
     * 11, 12 and 13. A rejected member keeps its number, so reported numbers can have gaps.
     */
    public record EvaluatedCandidate(Candidate candidate, long evaluatedCount) {
        public EvaluatedCandidate {
            Objects.requireNonNull(candidate, "candidate");
            if (evaluatedCount < 1) throw new IllegalArgumentException("evaluatedCount must be positive");
        }
    }

    /**
     * evaluatedCandidates includes the alreadyEvaluated count given to the run. generations counts
     * breeding loops and is 0 when the budget was already spent on entry.
     */
    public record Result(
        List<Candidate> finalPopulation,
        long evaluatedCandidates,
        long generations
    ) {
        public Result {
            finalPopulation = List.copyOf(Objects.requireNonNull(finalPopulation, "finalPopulation"));
            if (evaluatedCandidates < 0) throw new IllegalArgumentException("evaluatedCandidates must not be negative");
            if (generations < 0) throw new IllegalArgumentException("generations must not be negative");
        }
    }

    /**
     * Fraction of a parent's absolute objective by which the uniform-complexity parent may be
     * worse and still replace it; see isWithinTolerance.
     */
    private static final double RELATIVE_SLACK = 0.20;
    /**
     * Capacity of SearchRun's deduplication memory. Beyond it the oldest key is forgotten, so a
     * long-evicted expression can be scored again.
     */
    private static final int MAX_SEEN_KEYS = 262_144;

    private final CandidateProposer scorer;
    private final EvolutionSettings settings;
    private final Set<String> enabledFunctions;
    private final List<String> variableNames;
    private final boolean strictFilter;
    private final boolean simplifyCandidates;
    private final int decimalPlaces;
    private final ExecutorService executor;
    private final CancellationToken cancellation;
    private final Listener listener;
    private final List<IslandFunctionCatalogs.Catalog> catalogs;
    private final List<ExpressionGenome> genomes;
    /**
     * Active complexity limit, written only by setComplexityLimit on the thread running a search.
     * It is read by breeding, calibration, preprocessing and batch acceptance. The search methods
     * are synchronized on this instance because they mutate it.
     */
    private int complexityCeiling;

    public EvolutionCoordinator(
        CandidateProposer scorer,
        EvolutionSettings settings,
        Set<String> enabledFunctions,
        List<String> variableNames,
        boolean strictFilter,
        ExecutorService executor,
        CancellationToken cancellation,
        Listener listener
    ) {
        // Defaults: no simplification, 2 decimal places, maximum history 20.
        this(scorer, settings, enabledFunctions, variableNames, strictFilter, false, 2, executor, cancellation, listener);
    }

    /**
     * Lets callers choose rounding. decimalPlaces is range-checked in the full constructor.
     */
    public EvolutionCoordinator(
        CandidateProposer scorer,
        EvolutionSettings settings,
        Set<String> enabledFunctions,
        List<String> variableNames,
        boolean strictFilter,
        boolean simplifyCandidates,
        int decimalPlaces,
        ExecutorService executor,
        CancellationToken cancellation,
        Listener listener
    ) {
        this(scorer, settings, enabledFunctions, variableNames, strictFilter,
            simplifyCandidates, decimalPlaces, 20, executor, cancellation, listener);
    }

    /**
     * Full constructor. Functions and variable names are deduplicated in first-seen order and then
     * frozen. One ExpressionGenome is built per island catalog. Because islands later index
     * genomes by island number, catalogsFor must yield at least islandCount catalogs.
     */
    public EvolutionCoordinator(
        CandidateProposer scorer,
        EvolutionSettings settings,
        Set<String> enabledFunctions,
        List<String> variableNames,
        boolean strictFilter,
        boolean simplifyCandidates,
        int decimalPlaces,
        int maximumHistory,
        ExecutorService executor,
        CancellationToken cancellation,
        Listener listener
    ) {
        this.scorer = Objects.requireNonNull(scorer, "scorer");
        this.settings = Objects.requireNonNull(settings, "settings");
        // The LinkedHashSet drops duplicates, and Set.copyOf then makes an unmodifiable set that
        // rejects null elements.
        this.enabledFunctions = Set.copyOf(new LinkedHashSet<>(Objects.requireNonNull(enabledFunctions, "enabledFunctions")));
        // Keeps the first occurrence of each name in order; for example [x, y, x] becomes [x, y].
        this.variableNames = List.copyOf(new LinkedHashSet<>(Objects.requireNonNull(variableNames, "variableNames")));
        this.strictFilter = strictFilter;
        // Rounding is limited to 0 through 12 decimal places; anything else fails at construction.
        if (decimalPlaces < 0 || decimalPlaces > 12) {
            throw new IllegalArgumentException("decimalPlaces is outside the supported range");
        }
        this.simplifyCandidates = simplifyCandidates;
        this.decimalPlaces = decimalPlaces;
        this.executor = Objects.requireNonNull(executor, "executor");
        // A null token or listener is replaced by its no-op default rather than rejected.
        this.cancellation = Objects.requireNonNullElse(cancellation, CancellationToken.NONE);
        this.listener = Objects.requireNonNullElse(listener, Listener.NOOP);
        this.catalogs = IslandFunctionCatalogs.catalogsFor(this.enabledFunctions, settings.islandCount());
        this.genomes = catalogs.stream()
            .map(catalog -> new ExpressionGenome(
                catalog.functions(),
                this.variableNames,
                this.strictFilter,
                settings.searchAcceleration(),
                maximumHistory
            ))
            .toList();
    }

    /**
     * Picks the starting ceiling: 1 when the low-complexity ladder is enabled, so the search
     * begins with the simplest formulas; otherwise the full configured maximum.
     */
    public synchronized Result evolve(
        Collection<Expression> seeds,
        long alreadyEvaluated
    ) {
        int initialCeiling = settings.prioritizeLowComplexityFormulas()
            ? 1
            : settings.maximumComplexity();
        return evolveWithComplexity(seeds, alreadyEvaluated, initialCeiling);
    }

    /**
     * Package-private access to the per-island function catalogs built at construction.
     */
    List<IslandFunctionCatalogs.Catalog> getCatalogs() {
        return catalogs;
    }

    /**
     * Starts the ceiling ladder from a caller-supplied, bounded value.
     */
    public synchronized Result evolveWithComplexity(
        Collection<Expression> seeds,
        long alreadyEvaluated,
        int initialComplexityCeiling
    ) {
        Objects.requireNonNull(seeds, "seeds");
        // The starting ceiling must lie between 1 and maximumComplexity inclusive. For example,
        // with maximumComplexity 30, a value of 0 or 31 throws.
        if (initialComplexityCeiling < 1 || initialComplexityCeiling > settings.maximumComplexity()) {
            throw new IllegalArgumentException("initialMaximumComplexity must be in [1, maximumComplexity]");
        }
        if (alreadyEvaluated < 0 || alreadyEvaluated > settings.candidateBudget()) {
            throw new IllegalArgumentException("alreadyEvaluated must be in [0, candidateBudget]");
        }
        // A fully spent budget returns an empty result with zero generations, before any island is
        // built or the scorer is notified.
        if (alreadyEvaluated == settings.candidateBudget()) {
            return new Result(List.of(), alreadyEvaluated, 0);
        }
        // A zero time limit becomes Long.MAX_VALUE, which disables the deadline check in
        // SearchRun.canContinue.
        long deadline = deadlineNanos(settings.timeLimit());
        // One uniform-complexity sampler is shared by the run, which offers it every accepted
        // candidate, and by breeding, which draws second parents from it.
        var uniformComplexitySearch = new UniformComplexitySearch();
        var run = new SearchRun(alreadyEvaluated, deadline, uniformComplexitySearch);
        // Cancellation is checked after the run state exists but before any scorer call or
        // evaluation.
        cancellation.throwIfCancelled();

        // Island quotas sum to populationSize; see islandSizes for the split.
        int[] quotas = islandSizes();
        var islands = new ArrayList<IslandState>(settings.islandCount());
        for (int quota : quotas) {
            islands.add(new IslandState(quota));
        }

        var uniqueSeeds = distinctSeeds(seeds);
        // The ladder exists only when low-complexity prioritization is on. Otherwise the ceiling
        // stays at the maximum for the whole run.
        var ladder = settings.prioritizeLowComplexityFormulas()
            ? new ComplexityCeilingController(
                settings.maximumComplexity(),
                settings.complexityPlateauGenerations(),
                settings.complexityMinimumRelativeImprovement(),
                initialComplexityCeiling
            )
            : null;
        int initialCeiling = ladder == null
            ? settings.maximumComplexity()
            : ladder.getCeiling();
        // The ceiling must be set before seeding, because preprocessing and batch acceptance
        // reject anything above it.
        setComplexityLimit(initialCeiling, islands);
        // Generation 0 is announced to the scorer before seeding; breeding generations are
        // numbered from 1.
        scorer.onGeneration(0L);

        seedPopulation(uniqueSeeds, islands, run);
        if (ladder != null) {
            // The ladder's baseline is the best objective after seeding, or positive infinity if
            // every island is empty.
            ladder.reset(bestObjective(islands));
        }

        long generations = 0;
        while (run.canContinue()) {
            cancellation.throwIfCancelled();
            long before = run.getEvaluatedCount();
            generations++;
            scorer.onGeneration(generations);
            // Depth grows with the generation number; see depthForGeneration.
            int depth = depthForGeneration(generations);
            breedIslands(islands, run, uniformComplexitySearch, generations, depth);
            // Constants are optimized after generation 1 and then every migrationInterval
            // generations. With an interval of 5 that is generations 1, 5, 10, 15 and so on.
            if (run.canContinue() && (generations == 1
                || generations % settings.migrationInterval() == 0)) {
                optimizeConstants(islands, run);
            }
            // Migration evaluates nothing, so it runs on schedule without checking the budget or
            // deadline.
            if (generations % settings.migrationInterval() == 0) {
                migrateRing(islands);
            }
            if (run.canContinue()) {
                // Restart is skipped once the budget, deadline or cancellation has stopped the
                // run, since it would only submit work that cannot be scored.
                restartStagnantIslands(islands, run, generations, depth);
            }
            // Nothing new was evaluated this generation: draw fresh random trees.
            if (run.getEvaluatedCount() == before && run.canContinue()) {
                evaluateIslands(islands, run, generations, depth);
            }
            boolean ladderAdvanced = false;
            if (run.canContinue() && ladder != null) {
                // If this generation evaluated nothing, the ladder is told to finish at its
                // current level; otherwise it is offered the new best objective. Either call may
                // advance the ceiling.
                double observedBest = bestObjective(islands);
                ladderAdvanced = run.getEvaluatedCount() == before
                    ? ladder.finish(observedBest)
                    : ladder.offer(observedBest);
                if (ladderAdvanced) {
                    setComplexityLimit(ladder.getCeiling(), islands);
                    // Seeds rejected earlier for exceeding the ceiling were never marked as seen.
                    // After the ceiling rises they can pass, which is why they are offered again
                    // here.
                    reofferSeeds(uniqueSeeds, islands, run);
                }
            }
            reportProgress(generations, run.getEvaluatedCount());
            // A generation that added no evaluations and did not move the ladder ends the search,
            // because nothing would change on another pass at the same ceiling.
            if (run.getEvaluatedCount() == before && !ladderAdvanced) break;
        }
        return new Result(
            collectFinalPopulation(islands),
            run.getEvaluatedCount(),
            generations
        );
    }

    /**
     * Skips null seeds and keeps the first seed of each canonical form, preserving input order.
     */
    private static List<Expression> distinctSeeds(Collection<Expression> seeds) {
        var values = new ArrayList<Expression>();
        var seen = new HashSet<String>();
        for (var seed : seeds) {
            if (seed != null && seen.add(seed.canonicalForm())) values.add(seed);
        }
        return List.copyOf(values);
    }

    /**
     * Fills the islands for the first time. Seeds are dealt round-robin and each island's
     * remaining quota gets random trees, all scored in one batch. Up to eight refill rounds then
     * top up islands that lost members to rejection or deduplication. Finally each island's
     * bestObjective is assigned directly as the stagnation baseline.
     */
    private void seedPopulation(List<Expression> seeds, List<IslandState> islands, SearchRun run) {
        var seedsPerIsland = new ArrayList<Integer>(islands.size());
        for (int i = 0; i < islands.size(); i++) seedsPerIsland.add(0);
        var initialBatch = new ArrayList<Work<Integer>>();
        // Only the first populationSize distinct seeds, in caller order, are placed here.
        // reofferSeeds later offers the full list again.
        int assignedSeeds = Math.min(settings.populationSize(), seeds.size());
        var orderedSeeds = new ArrayList<>(seeds.subList(0, assignedSeeds));
        // Sort the seeds into canonical order before assigning them to islands.
        orderedSeeds.sort(Comparator.comparing(Expression::canonicalForm));
        for (int i = 0; i < assignedSeeds; i++) {
            // Dealing is round-robin over the sorted seeds. With 3 islands, seeds 0 through 4 go
            // to islands 0, 1, 2, 0, 1.
            int island = i % islands.size();
            initialBatch.add(new Work<>(orderedSeeds.get(i), island));
            seedsPerIsland.set(island, seedsPerIsland.get(island) + 1);
        }
        var generatedByIsland = parallelMap(islands.size(), index -> {
            // The stream depends only on the configured seed, the island index and a phase
            // constant, so island i draws the same initial trees on every run with equal settings.
            var random = deriveRandom(index, 0L, 0x494E4954L);
            // For example, population 10 over 3 islands gives quotas 4, 3 and 3. With 5 seeds the
            // islands receive 2, 2 and 1 seeds and generate 2, 1 and 2 random trees.
            int count = Math.max(0, islands.get(index).quota - seedsPerIsland.get(index));
            var work = new ArrayList<Work<Integer>>(count);
            // Each island fills the rest of its quota from its own derived
            // random stream, alternating grow and full trees.
            for (int i = 0; i < count; i++) {
                var depth = depthForIndex(i);
                work.add(new Work<>(
                    genomes.get(index).generate(random.split(), depth, (i & 1) == 0),
                    index
                ));
            }
            return List.copyOf(work);
        });
        generatedByIsland.forEach(initialBatch::addAll);
        // Scored results are appended to the island named by their tag. Truncation then cuts each
        // island back to its best quota.
        addEvaluated(run.evaluateBatch(initialBatch), islands);
        truncateIslands(islands);

        // Each refill round uses a different stream constant and shifts both the depth cycle and
        // the grow/full alternation by the round number. The loop stops early when no island is
        // short or the round evaluated nothing new.
        for (int round = 1; round <= 8 && run.canContinue(); round++) {
            var fillBatch = new ArrayList<Work<Integer>>();
            final int fillRound = round;
            var refillByIsland = parallelMap(islands.size(), index -> {
                var state = islands.get(index);
                int missing = state.quota - state.members.size();
                var random = deriveRandom(index, 0L, 0x524546494C4CL + fillRound);
                var work = new ArrayList<Work<Integer>>(missing);
                for (int i = 0; i < missing; i++) {
                    // With maximumDepth 4, round 1 gives depths 2, 3, 4, 1, 2 and so on for items
                    // 0, 1, 2, 3, 4.
                    int depth = Math.min(
                        settings.maximumDepth(),
                        1 + ((i + fillRound) % Math.max(1, settings.maximumDepth()))
                    );
                    work.add(new Work<>(
                        genomes.get(index).generate(random.split(), depth, ((i + fillRound) & 1) == 0),
                        index
                    ));
                }
                return List.copyOf(work);
            });
            refillByIsland.forEach(fillBatch::addAll);
            // Every island is at its quota, so another round would have nothing to generate.
            if (fillBatch.isEmpty()) break;
            long before = run.getEvaluatedCount();
            addEvaluated(run.evaluateBatch(fillBatch), islands);
            truncateIslands(islands);
            // Nothing new was scored, for example because every tree was a duplicate or the budget
            // ran out, so further rounds are abandoned.
            if (run.getEvaluatedCount() == before) break;
        }

        for (var island : islands) {
            // The baseline is assigned directly rather than through isImprovement. An empty island
            // gets positive infinity.
            island.bestObjective = island.members.stream()
                .mapToDouble(Candidate::objective)
                .min()
                .orElse(Double.POSITIVE_INFINITY);
        }
    }

    /**
     * Produces one offspring per quota slot on every island in parallel and scores them all in one
     * batch. Each island is then replaced by selection over its old members plus its own scored
     * children. Finally stagnation counts are updated.
     */
    private void breedIslands(
        List<IslandState> islands,
        SearchRun run,
        UniformComplexitySearch uniformComplexitySearch,
        long generation,
        int depth
    ) {
        // Learn genome weights from the best member of every island.
        if (settings.searchAcceleration()) {
            // The training set holds at most one expression per island: the lowest objective, with
            // ties broken by lower complexity and then canonical form, so member order does not
            // affect the choice.
            var weightTrainingPopulation = new ArrayList<Expression>(islands.size());
            for (var island : islands) {
                island.members.stream()
                    .min(Comparator.comparingDouble(Candidate::objective)
                        .thenComparingInt(Candidate::complexity)
                        .thenComparing(Candidate::canonicalForm))
                    .map(Candidate::expression)
                    .ifPresent(weightTrainingPopulation::add);
            }
            // Every genome learns from the same cross-island set.
            genomes.forEach(genome -> genome.learnWeights(weightTrainingPopulation));
        }
        // One global sampling per generation, drawn with island index 0 and this generation, gives
        // parentAt a slot for each position across the whole population.
        var parentSampling = uniformComplexitySearch.sampleSelection(
            settings.populationSize(),
            complexityCeiling,
            deriveRandom(0, generation, 0x434F4D504C455849L)
        );
        // Converts an island-local slot into a global one. Quotas 4, 3 and 3 give offsets 0, 4 and
        // 7, so slot 1 of island 2 is global slot 8.
        var slotOffsets = new int[islands.size()];
        for (int i = 1; i < islands.size(); i++) {
            slotOffsets[i] = slotOffsets[i - 1] + islands.get(i - 1).quota;
        }
        var generatedByIsland = parallelMap(islands.size(), island -> {
            var state = islands.get(island);
            // Breeding draws from its own phase constant, separate from the seeding, restart and
            // fallback streams.
            var random = deriveRandom(island, generation, 0x4252454544L);
            // Rank the island once and reuse the ranking for every tournament.
            var ranking = EvolutionSelection.rankFronts(state.members);
            // Lexicase is used only if every sampled case candidate carries per-case errors. A
            // single candidate without them disables lexicase for this island in this generation.
            var lexicaseCases = EvolutionSelection.sampleCandidates(state.members, random.split());
            boolean lexicaseEligible = lexicaseCases.stream()
                .allMatch(candidate -> candidate.caseErrorsView().length > 0);
            var work = new ArrayList<Work<Integer>>(state.quota);
            for (int i = 0; i < state.quota; i++) {
                int globalSlot = slotOffsets[island] + i;
                Expression offspring;
                // An island with no members, for example after all of them were rejected, breeds
                // from scratch with a random tree of the current depth.
                if (state.members.isEmpty()) {
                    offspring = genomes.get(island).generate(random.split(), depth, random.nextBoolean());
                } else {
                    // Parents are sampled with replacement, so the island
                    // population itself is left unchanged.
                    Candidate primary = selectParent(state.members, lexicaseCases, lexicaseEligible, ranking, random);
                    Candidate secondary = selectParent(state.members, lexicaseCases, lexicaseEligible, ranking, random);
                    Expression secondParent = secondary.expression();
                    // Prefer the uniform-complexity parent for this slot when its
                    // objective is within tolerance of the selected one.
                    var uniformComplexityParent = parentSampling.parentAt(globalSlot);
                    // Only the second parent can be replaced, and only when the sampling holds a
                    // parent for this slot and it passes isWithinTolerance against the
                    // tournament's second winner.
                    if (uniformComplexityParent != null
                        && isWithinTolerance(
                            uniformComplexityParent.objective(),
                            secondary.objective()
                        )) {
                        secondParent = uniformComplexityParent.expression();
                    }
                    // The genome receives the ceiling and the scorer's complexity measure. Its
                    // result is still checked against depth and ceiling in preprocessing.
                    offspring = genomes.get(island).generateBounded(
                        primary.expression(),
                        secondParent,
                        random.split(),
                        depth,
                        complexityCeiling,
                        scorer::complexityOf
                    );
                }
                work.add(new Work<>(offspring, island));
            }
            return List.copyOf(work);
        });
        var allChildren = new ArrayList<Work<Integer>>(settings.populationSize());
        generatedByIsland.forEach(allChildren::addAll);

        // All islands' children go through one batch, so deduplication and the budget apply across
        // islands. Each result's tag routes it back to its island.
        var scored = run.evaluateBatch(allChildren);
        var children = new ArrayList<List<Candidate>>(islands.size());
        for (int i = 0; i < islands.size(); i++) children.add(new ArrayList<>());
        for (var item : scored) children.get(item.tag()).add(item.candidate());

        // Survivors are chosen from old members plus scored children. A child missing from the
        // results, because it was rejected or duplicated, simply does not compete.
        var selected = parallelMap(islands.size(), index -> {
            var state = islands.get(index);
            var combined = new ArrayList<Candidate>(state.members);
            combined.addAll(children.get(index));
            return EvolutionSelection.select(combined, state.quota);
        });
        for (int i = 0; i < islands.size(); i++) {
            var state = islands.get(i);
            state.members = new ArrayList<>(selected.get(i));
            // Called once per breeding generation, this is the only place the stagnation count is
            // incremented.
            updateStagnation(state);
        }
    }

    /**
     * A single member is returned directly. Otherwise, when eligible and with probability
     * lexicaseProbability, lexicase chooses among the sampled cases. In all other cases a
     * tournament judged by the precomputed ranking decides: two contestants, or three once the
     * island has 8 or more members. Contestants are drawn with replacement.
     */
    private Candidate selectParent(
        List<Candidate> population,
        List<Candidate> lexicaseCases,
        boolean lexicaseEligible,
        EvolutionSelection.Ranking ranking,
        SplittableRandom random
    ) {
        if (population.size() == 1) return population.getFirst();
        if (lexicaseEligible
            && random.nextDouble() < settings.lexicaseProbability()) {
            return EvolutionSelection.lexicaseSelect(lexicaseCases, random.split());
        }
        var first = population.get(random.nextInt(population.size()));
        var second = population.get(random.nextInt(population.size()));
        var comparator = ranking.comparator();
        // A tie goes to the first contestant, and the third must be strictly better to take over.
        var winner = comparator.compare(first, second) <= 0 ? first : second;
        if (population.size() >= 8) {
            var third = population.get(random.nextInt(population.size()));
            // Larger populations get a third contestant.
            if (comparator.compare(third, winner) < 0) winner = third;
        }
        return winner;
    }

    /**
     * Example: a parent objective of 0.5 gives a tolerance of 0.1, so a candidate up to 0.6
     * qualifies. For a parent of 0 the 1e-12 floor applies. Using the absolute value keeps the
     * tolerance positive for negative objectives.
     */
    private static boolean isWithinTolerance(double candidateObjective, double parentObjective) {
        double tolerance = Math.max(
            1e-12,
            Math.abs(parentObjective) * RELATIVE_SLACK
        );
        return candidateObjective <= parentObjective + tolerance;
    }

    /**
     * Calibrates the first member of each non-empty island through scorer.normalize and scores the
     * results in one batch. Each slot keeps whichever of original and calibrated compares better,
     * and its island is reselected with that candidate added. Skipped when no iterations are
     * configured.
     */
    private void optimizeConstants(
        List<IslandState> islands,
        SearchRun run
    ) {
        if (settings.constantOptimizationIterations() == 0) return;
        var slots = new ArrayList<OptimizationSlot>(islands.size());
        for (int i = 0; i < islands.size(); i++) {
            var state = islands.get(i);
            if (!state.members.isEmpty()) slots.add(new OptimizationSlot(i, state.members.getFirst()));
        }
        if (slots.isEmpty() || !run.canContinue()) return;

        // Calibrate each island's leader in parallel; results keep slot order.
        var calibratedExpressions = parallelMap(slots.size(), i ->
            calibrateExpression(slots.get(i).original.expression())
        );
        var requests = new ArrayList<Work<Integer>>(slots.size());
        for (int i = 0; i < slots.size(); i++) {
            // The tag here is the slot index, not the island index, so keepBetterCandidates can
            // find the matching slot.
            requests.add(new Work<>(calibratedExpressions.get(i), i));
        }
        keepBetterCandidates(slots, run.evaluateBatch(requests));

        var selected = parallelMap(slots.size(), index -> {
            var slot = slots.get(index);
            var state = islands.get(slot.islandIndex);
            var combined = new ArrayList<Candidate>(state.members);
            combined.add(slot.current);
            return EvolutionSelection.select(combined, state.quota);
        });
        for (int i = 0; i < slots.size(); i++) {
            var state = islands.get(slots.get(i).islandIndex);
            state.members = new ArrayList<>(selected.get(i));
            // Uses recordBestObjective, which never increments stagnation, so this step cannot
            // make an island look stagnant.
            recordBestObjective(state);
        }
    }

    /**
     * A slot gets no result when its calibration was rejected or duplicated an already seen
     * expression, such as the unchanged original. In that case the slot keeps the original.
     */
    private static void keepBetterCandidates(
        List<OptimizationSlot> slots,
        List<Evaluated<Integer>> scored
    ) {
        for (var item : scored) {
            var slot = slots.get(item.tag());
            if (compareByObjective(item.candidate(), slot.current) < 0) slot.current = item.candidate();
        }
    }

    /**
     * Falls back to the input expression in any of these cases: the normalized form is deeper than
     * allowed, its complexity lies outside 1 to the ceiling (with Integer.MAX_VALUE treated as
     * invalid), or complexityOf throws. A null from normalize is not caught and propagates as a
     * NullPointerException.
     */
    private Expression calibrateExpression(Expression expression) {
        var calibrated = Objects.requireNonNull(
            scorer.normalize(expression),
            "CandidateScorer.calibrate returned null"
        );
        try {
            int complexity = scorer.complexityOf(calibrated);
            if (calibrated.maximumDepth() > settings.maximumDepth()
                || complexity < 1
                || complexity == Integer.MAX_VALUE
                || complexity > complexityCeiling) {
                return expression;
            }
            return calibrated;
        } catch (RuntimeException e) {
            return expression;
        }
    }

    private static int compareByObjective(Candidate left, Candidate right) {
        // Objectives within a relative 1e-12 of the right-hand value, with an absolute floor of
        // 1e-14, count as equal and fall through to lower complexity and then CANDIDATE_ORDER. For
        // example, 1.0 against 1.0 + 5e-13 ties on objective.
        double tolerance = Math.max(1e-14, Math.abs(right.objective()) * 1e-12);
        if (left.objective() < right.objective() - tolerance) return -1;
        if (left.objective() > right.objective() + tolerance) return 1;
        return Comparator.comparingInt(Candidate::complexity)
            .thenComparing(EvolutionSelection.CANDIDATE_ORDER)
            .compare(left, right);
    }

    /**
     * Each island sends quota/10 selected members, clamped to 1 through 4, to the next island:
     * quota 7 sends 1, quota 25 sends 2, and quota 50 sends 4. All emigrant lists are taken before
     * any island changes, so a migrant moves only one step per migration.
     */
    private void migrateRing(List<IslandState> islands) {
        if (islands.size() < 2) return;
        var emigrants = new ArrayList<List<Candidate>>(islands.size());
        for (var island : islands) {
            int emigrantCount = Math.max(1, Math.min(4, island.quota / 10));
            emigrants.add(EvolutionSelection.select(island.members, emigrantCount));
        }
        var next = new ArrayList<List<Candidate>>(islands.size());
        for (int i = 0; i < islands.size(); i++) {
            // floorMod wraps the ring, so with 4 islands island 0 receives from island 3.
            int source = Math.floorMod(i - 1, islands.size());
            var combined = new ArrayList<Candidate>(islands.get(i).members);
            combined.addAll(emigrants.get(source));
            next.add(EvolutionSelection.select(combined, islands.get(i).quota));
        }
        for (int i = 0; i < islands.size(); i++) {
            islands.get(i).members = new ArrayList<>(next.get(i));
        }
    }

    /**
     * An island whose stagnation count has reached stagnationGenerations keeps its first max(1,
     * quota/8) members, for example 3 of 25. It receives random replacements, and its count is
     * reset. All replacements are scored in one batch. Each restarted island is then reselected
     * and its baseline reassigned to the new minimum, which may be worse than before.
     */
    private void restartStagnantIslands(
        List<IslandState> islands,
        SearchRun run,
        long generation,
        int generationDepth
    ) {
        var replacements = new ArrayList<Work<Integer>>();
        var reducedIslands = new HashSet<Integer>();
        for (int island = 0; island < islands.size(); island++) {
            var state = islands.get(island);
            if (state.stagnantGenerations < settings.stagnationGenerations()) continue;
            reducedIslands.add(island);
            // Keep a few leading members and refill the rest of the quota.
            int retain = Math.max(1, state.quota / 8);
            state.members = new ArrayList<>(state.members.subList(
                0, Math.min(retain, state.members.size())));
            var random = deriveRandom(island, generation, 0x52455354415254L);
            int missing = state.quota - state.members.size();
            for (int i = 0; i < missing; i++) {
                replacements.add(new Work<>(
                    genomes.get(island).generate(random.split(), 1 + random.nextInt(Math.max(1, generationDepth)), (i & 1) == 0),
                    island
                ));
            }
            state.stagnantGenerations = 0;
        }
        addEvaluated(run.evaluateBatch(replacements), islands);
        for (int island : reducedIslands) {
            var state = islands.get(island);
            state.members = new ArrayList<>(EvolutionSelection.select(state.members, state.quota));
            state.bestObjective = state.members.stream()
                .mapToDouble(Candidate::objective)
                .min()
                .orElse(Double.POSITIVE_INFINITY);
        }
    }

    /**
     * Fallback for a generation that evaluated nothing. Each island gets a full quota of fresh
     * random trees at the current depth, from a stream separate from breeding. Islands are then
     * truncated and improvements recorded.
     */
    private void evaluateIslands(
        List<IslandState> islands,
        SearchRun run,
        long generation,
        int generationDepth
    ) {
        var work = new ArrayList<Work<Integer>>(settings.populationSize());
        for (int index = 0; index < islands.size(); index++) {
            var state = islands.get(index);
            var random = deriveRandom(index, generation, 0x4E4F56454CL);
            for (int i = 0; i < state.quota; i++) {
                work.add(new Work<>(
                    genomes.get(index).generate(random.split(), generationDepth, (i & 1) == 0),
                    index
                ));
            }
        }
        addEvaluated(run.evaluateBatch(work), islands);
        truncateIslands(islands);
        islands.forEach(this::recordBestObjective);
    }

    /**
     * Besides updating the field, it tells the scorer and the listener and resets the stagnation
     * count of every island.
     */
    private void setComplexityLimit(
        int newCeiling,
        List<IslandState> islands
    ) {
        complexityCeiling = newCeiling;
        scorer.onComplexityCeiling(newCeiling);
        for (var state : islands) {
            // Stagnation counting starts over at the new ceiling.
            state.stagnantGenerations = 0;
        }
        listener.onComplexityBound(complexityCeiling, settings.maximumComplexity());
    }

    /**
     * Re-evaluates the seeds under the current ceiling, spreading them
     * round-robin over the islands.
     */
    private void reofferSeeds(
        List<Expression> seeds,
        List<IslandState> islands,
        SearchRun run
    ) {
        var work = new ArrayList<Work<Integer>>(seeds.size());
        for (int i = 0; i < seeds.size(); i++) {
            // Seeds still marked as seen are skipped by deduplication. This mostly scores seeds
            // never evaluated before, such as those rejected earlier for exceeding the ceiling or
            // left out because they exceeded populationSize.
            work.add(new Work<>(seeds.get(i), i % islands.size()));
        }
        addEvaluated(run.evaluateBatch(work), islands);
        truncateIslands(islands);
        islands.forEach(this::recordBestObjective);
    }

    /**
     * Returns the minimum objective over every member of every island, or positive infinity if
     * there are none.
     */
    private static double bestObjective(List<IslandState> islands) {
        return islands.stream()
            .flatMap(island -> island.members.stream())
            .mapToDouble(Candidate::objective)
            .min()
            .orElse(Double.POSITIVE_INFINITY);
    }

    /**
     * An improvement raises the baseline and resets the count; any other outcome, including an
     * empty island, adds one stagnant generation.
     */
    private void updateStagnation(IslandState state) {
        double best = state.members.stream()
            .mapToDouble(Candidate::objective)
            .min()
            .orElse(Double.POSITIVE_INFINITY);
        if (isImprovement(best, state.bestObjective)) {
            state.bestObjective = best;
            state.stagnantGenerations = 0;
        } else {
            state.stagnantGenerations++;
        }
    }

    /**
     * Applies the same test as updateStagnation but only records improvements, so steps outside
     * breeding never add stagnant generations.
     */
    private void recordBestObjective(IslandState state) {
        double best = state.members.stream()
            .mapToDouble(Candidate::objective)
            .min()
            .orElse(Double.POSITIVE_INFINITY);
        if (isImprovement(best, state.bestObjective)) {
            state.bestObjective = best;
            state.stagnantGenerations = 0;
        }
    }

    /**
     * A finite value always beats an infinite baseline. Otherwise the observed value must be lower
     * by more than max(1e-12, |baseline| * 1e-10). For a baseline of 100 that margin is 1e-8, so
     * 99.99999999 does not count. A NaN observation never counts.
     */
    private static boolean isImprovement(double observed, double baseline) {
        if (Double.isFinite(observed) && !Double.isFinite(baseline)) return true;
        double tolerance = Math.max(1e-12, Math.abs(baseline) * 1e-10);
        return observed < baseline - tolerance;
    }

    /**
     * Appends without selection, so an island can exceed its quota until truncateIslands or a
     * select call follows.
     */
    private void addEvaluated(List<Evaluated<Integer>> scored, List<IslandState> islands) {
        for (var item : scored) islands.get(item.tag()).members.add(item.candidate());
    }

    private static void truncateIslands(List<IslandState> islands) {
        for (var state : islands) {
            state.members = new ArrayList<>(EvolutionSelection.select(state.members, state.quota));
        }
    }

    /**
     * Pools every island and selects populationSize members from the pool.
     */
    private List<Candidate> collectFinalPopulation(List<IslandState> islands) {
        var all = new ArrayList<Candidate>();
        islands.forEach(island -> all.addAll(island.members));
        return EvolutionSelection.select(all, settings.populationSize());
    }

    private void reportProgress(
        long generation,
        long evaluatedCount
    ) {
        listener.onProgress(generation, evaluatedCount);
    }

    /**
     * Cycles depths from 2 up to min(maximumDepth, 4). With a limit of 4, indexes 0, 1, 2 and 3
     * give 2, 3, 4 and 2. With a limit of 1 every tree has depth 1.
     */
    private int depthForIndex(int index) {
        int limit = Math.min(settings.maximumDepth(), 4);
        if (limit == 1) return 1;
        return 2 + (index % (limit - 1));
    }

    /**
     * Depth limit for a generation: starts at 2 and rises one level every few
     * generations, up to the configured maximum depth.
     */
    private int depthForGeneration(long generation) {
        if (settings.maximumDepth() == 1) return 1;
        // For example, stagnationGenerations 12 and maximumDepth 5 give 3 generations per level.
        // Generations 1 to 3 use depth 2, 4 to 6 use depth 3, and from generation 10 on the depth
        // is 5.
        int generationsPerLevel = Math.max(
            1,
            settings.stagnationGenerations() / Math.max(1, settings.maximumDepth() - 1)
        );
        long level = 2 + Math.max(0, generation - 1) / generationsPerLevel;
        return (int) Math.min(settings.maximumDepth(), level);
    }

    /**
     * Splits the population as evenly as possible, with the first remainder islands one larger: 10
     * over 3 gives 4, 3 and 3.
     */
    private int[] islandSizes() {
        var sizes = new int[settings.islandCount()];
        int quotient = settings.populationSize() / settings.islandCount();
        int remainder = settings.populationSize() % settings.islandCount();
        for (int i = 0; i < sizes.length; i++) sizes[i] = quotient + (i < remainder ? 1 : 0);
        return sizes;
    }

    /**
     * Mixes the configured seed with separately hashed phase, island index and generation values,
     * then hashes the result once more. Each combination therefore gets its own reproducible
     * SplittableRandom.
     */
    private SplittableRandom deriveRandom(int index, long generation, long stream) {
        long seed = settings.seed()
            ^ splitMix64(stream)
            ^ splitMix64(index + 0x9E3779B97F4A7C15L)
            ^ splitMix64(generation + 0x632BE59BD9B4E019L);
        return new SplittableRandom(splitMix64(seed));
    }

    /**
     * The SplitMix64 finalizer: alternating xor-shifts and multiplications spread every input bit
     * across the output.
     */
    private static long splitMix64(long value) {
        long z = value;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * A zero duration means no limit. A duration too large for nanoseconds, or one whose sum with
     * the current nanoTime would overflow, also yields Long.MAX_VALUE.
     */
    private static long deadlineNanos(Duration limit) {
        if (limit.isZero()) return Long.MAX_VALUE;
        long limitNanos;
        try {
            limitNanos = limit.toNanos();
        } catch (ArithmeticException tooLarge) {
            return Long.MAX_VALUE;
        }
        long now = System.nanoTime();
        return limitNanos >= Long.MAX_VALUE - now ? Long.MAX_VALUE : now + limitNanos;
    }

    /**
     * Runs one task per independent item and waits for all of them. The calling
     * thread performs the last item itself. Results are stored by item index,
     * so thread scheduling cannot change their order.
     */
    private <T> List<T> parallelMap(int size, IntFunction<T> task) {
        if (size < 1) return List.of();
        if (size == 1) return List.of(task.apply(0));

        var futures = new ArrayList<Future<T>>(size - 1);
        // Workers block on this latch until every task has been submitted, so no item runs while
        // submission is still in progress.
        var start = new CountDownLatch(1);
        try {
            for (int index = 0; index < size - 1; index++) {
                final int item = index;
                futures.add(executor.submit(() -> {
                    awaitLatch(start);
                    // Check cancellation before starting the item.
                    cancellation.throwIfCancelled();
                    return task.apply(item);
                }));
            }
            start.countDown();
        } catch (RuntimeException submissionFailure) {
            // On submission failure the latch is released so no worker stays blocked, the
            // submitted futures are cancelled, and a pending cancellation is reported in
            // preference to the submission error.
            start.countDown();
            cancelAll(futures);
            cancellation.throwIfCancelled();
            throw submissionFailure;
        }

        var ordered = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) ordered.add(null);
        try {
            cancellation.throwIfCancelled();
            // The caller runs the last item itself, so only size - 1 tasks occupy the executor.
            ordered.set(size - 1, task.apply(size - 1));
        } catch (RuntimeException initialFailure) {
            cancelAll(futures);
            cancellation.throwIfCancelled();
            throw initialFailure;
        }
        // Results are collected in index order. The first failure cancels the remaining futures.
        // An interrupted wait restores the interrupt flag and becomes a CancellationException. A
        // worker's exception is rethrown after unwrapping.
        for (int index = 0; index < futures.size(); index++) {
            try {
                ordered.set(index, futures.get(index).get());
            } catch (CancellationException cancellationFailure) {
                cancelAll(futures);
                throw cancellationFailure;
            } catch (InterruptedException interrupted) {
                cancelAll(futures);
                Thread.currentThread().interrupt();
                throw new CancellationException("Evolution interrupted");
            } catch (ExecutionException failure) {
                cancelAll(futures);
                throw unwrapFailure(failure.getCause());
            }
        }
        return List.copyOf(ordered);
    }

    /**
     * Turns an interrupt during the wait into a CancellationException after restoring the thread's
     * interrupt flag.
     */
    private static void awaitLatch(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new CancellationException("Evolution worker interrupted before dispatch");
        }
    }

    private static void cancelAll(List<? extends Future<?>> futures) {
        // cancel(true) interrupts workers still running; futures that have already completed are
        // unaffected.
        futures.forEach(future -> future.cancel(true));
    }

    /**
     * Cancellations and runtime exceptions are returned as they are, Errors are thrown directly
     * from here, and any other Throwable is wrapped in IllegalStateException.
     */
    private static RuntimeException unwrapFailure(Throwable failure) {
        if (failure instanceof CancellationException cancellation) return cancellation;
        if (failure instanceof RuntimeException runtime) return runtime;
        if (failure instanceof Error error) throw error;
        return new IllegalStateException("Candidate evaluation worker failed", failure);
    }

    /**
     * A scored candidate plus the caller's routing tag. The tag is an island index in seeding and
     * breeding, and a slot index in constant optimization.
     */
    private record Evaluated<T>(Candidate candidate, T tag) {}
    /**
     * An expression waiting for evaluation together with its routing tag; construction rejects a
     * null expression.
     */
    private record Work<T>(Expression expression, T tag) {
        private Work {
            Objects.requireNonNull(expression, "expression");
        }
    }
    /**
     * An expression that passed preprocessing and deduplication, with the canonical key sent to
     * the scorer.
     */
    private record Prepared<T>(Expression expression, T tag, String canonical) {}
    /**
     * Scoring result for the unique item at index. An empty optional means the scorer proposed
     * nothing.
     */
    private record IndexedCandidate(int index, Optional<Candidate> candidate) {}
    /**
     * Output of preprocess for one work item: the transformed expression, its tag, and the
     * canonical form used as the deduplication key.
     */
    private record Preprocessed<T>(Expression expression, T tag, String canonical) {}

    /** Tracks the evaluation budget, deadline and deduplication of one run. */
    private final class SearchRun {
        private final long deadline;
        private final UniformComplexitySearch search;
        /**
         * seenKeys answers membership, while seenOrder remembers insertion order so the oldest key
         * can be evicted once the set passes MAX_SEEN_KEYS.
         */
        private final HashSet<String> seenKeys = new HashSet<>();
        private final ArrayDeque<String> seenOrder = new ArrayDeque<>();
        /**
         * Starts at alreadyEvaluated and grows by the number of unique expressions sent to
         * scoring, whether or not they are accepted.
         */
        private long evaluatedCount;

        private SearchRun(
            long alreadyEvaluated,
            long deadline,
            UniformComplexitySearch uniformComplexitySearch
        ) {
            this.evaluatedCount = alreadyEvaluated;
            this.deadline = deadline;
            this.search = Objects.requireNonNull(uniformComplexitySearch, "uniformComplexitySearch");
        }

        long getEvaluatedCount() {
            return evaluatedCount;
        }

        /**
         * All three conditions are rechecked on every call; the time check reads System.nanoTime
         * directly.
         */
        boolean canContinue() {
            return evaluatedCount < settings.candidateBudget()
                && System.nanoTime() < deadline
                && !cancellation.isCancelled();
        }

        <T> List<Evaluated<T>> evaluateBatch(List<Work<T>> work) {
            // Preprocesses the whole batch and admits new expressions up to the remaining budget.
            // It then scores them and returns the accepted results in input order with their tags.
            if (work.isEmpty() || !canContinue()) return List.of();
            long remaining = settings.candidateBudget() - evaluatedCount;
            var unique = new ArrayList<Prepared<T>>((int) Math.min(Integer.MAX_VALUE, Math.min(remaining, work.size())));
            var prepared = preprocessAll(work);
            // The budget is charged per unique expression admitted. With 5 left and 8 new valid
            // items, only the first 5 are admitted; the rest are not marked as seen, so a later
            // batch may still score them.
            for (int i = 0; i < work.size() && unique.size() < remaining; i++) {
                // Once the deadline passes no further items are admitted, but those already
                // admitted are still scored.
                if (System.nanoTime() >= deadline) break;
                var preprocessed = prepared.get(i);
                // A null entry is an expression rejected in preprocessing. It costs no budget and
                // is not marked as seen.
                if (preprocessed == null) continue;
                if (markSeen(preprocessed.canonical)) {
                    unique.add(new Prepared<>(preprocessed.expression, preprocessed.tag, preprocessed.canonical));
                }
            }
            if (unique.isEmpty()) return List.of();

            Optional<Candidate>[] scored = scoreAll(unique);

            // Every admitted expression consumes budget even when the scorer returns empty or the
            // result exceeds the ceiling. firstEvaluation numbers them from 1 across the run.
            long firstEvaluation = evaluatedCount + 1;
            evaluatedCount += unique.size();
            var accepted = new ArrayList<Evaluated<T>>();
            var evaluatedEntries = new ArrayList<EvaluatedCandidate>();
            for (int i = 0; i < unique.size(); i++) {
                var candidate = scored[i] == null ? Optional.<Candidate>empty() : scored[i];
                if (candidate.isEmpty()) continue;
                var proposed = candidate.orElseThrow();
                // Candidates above the active complexity ceiling are dropped.
                if (proposed.complexity() > complexityCeiling) continue;
                // Only accepted candidates feed the uniform-complexity sampler.
                search.offer(proposed);
                evaluatedEntries.add(new EvaluatedCandidate(
                    proposed,
                    firstEvaluation + i
                ));
                accepted.add(new Evaluated<>(proposed, unique.get(i).tag));
            }
            // The listener is called once for every batch that reached scoring, even when nothing
            // was accepted.
            listener.onBatch(List.copyOf(evaluatedEntries));
            return List.copyOf(accepted);
        }

        /**
         * Uses the scorer's batch interface when it has one, and requires exactly one non-null
         * optional per request in request order. Otherwise scoring runs on up to threads workers,
         * the caller among them, which claim chunks from a shared counter.
         */
        private <T> Optional<Candidate>[] scoreAll(List<Prepared<T>> unique) {
            if (scorer instanceof BatchCandidateScorer batchScorer) {
                var requests = unique.stream()
                    .map(item -> new BatchCandidateScorer.Request(item.expression, item.canonical))
                    .toList();
                var scoredByIndex = Objects.requireNonNull(
                    batchScorer.scoreBatch(requests),
                    "scoreBatch returned null");
                if (scoredByIndex.size() != unique.size()
                        || scoredByIndex.stream().anyMatch(Objects::isNull)) {
                    throw new IllegalStateException(
                        "scoreBatch must return one non-null optional per request");
                }
                return scoredByIndex.toArray(Optional[]::new);
            }
            // The worker count never exceeds the number of items. For example, 4 threads and 40
            // items give chunks of 4, while 20 items give chunks of 1. With threads set to 1, no
            // task is submitted.
            int workers = Math.min(settings.threads(), unique.size());
            var futures = new ArrayList<Future<List<IndexedCandidate>>>(
                Math.max(0, workers - 1));
            // The completion service returns worker results as they finish, which is enough
            // because each result carries its own index.
            var completion = new ExecutorCompletionService<List<IndexedCandidate>>(executor);
            var next = new AtomicInteger();
            // Large batches are claimed four items at a time, small ones one
            // at a time.
            int slotsPerChunk = unique.size() >= workers * 8 ? 4 : 1;
            var start = new CountDownLatch(1);
            try {
                for (int i = 0; i < workers - 1; i++) {
                    futures.add(completion.submit(() -> {
                        awaitLatch(start);
                        return scoreChunks(unique, next, slotsPerChunk);
                    }));
                }
                start.countDown();
            } catch (RuntimeException submissionFailure) {
                start.countDown();
                cancelAll(futures);
                cancellation.throwIfCancelled();
                throw submissionFailure;
            }

            // The calling thread scores chunks too. Results are stored by input
            // index, so completion order does not matter.
            var scored = new Optional[unique.size()];
            try {
                // The caller scores chunks from the same counter, so the work is shared with the
                // submitted workers.
                for (var indexedResult : scoreChunks(unique, next, slotsPerChunk)) {
                    scored[indexedResult.index] = indexedResult.candidate;
                }
            } catch (RuntimeException initialFailure) {
                cancelAll(futures);
                cancellation.throwIfCancelled();
                throw initialFailure;
            }
            // There is one take per submitted task. Any worker failure cancels the others and is
            // rethrown in the same way as in parallelMap.
            for (int i = 0; i < futures.size(); i++) {
                try {
                    var completed = completion.take().get();
                    for (var indexedResult : completed) {
                        scored[indexedResult.index] = indexedResult.candidate;
                    }
                } catch (CancellationException cancellationFailure) {
                    cancelAll(futures);
                    throw cancellationFailure;
                } catch (InterruptedException interrupted) {
                    cancelAll(futures);
                    Thread.currentThread().interrupt();
                    throw new CancellationException("Evolution interrupted");
                } catch (ExecutionException failure) {
                    cancelAll(futures);
                    throw unwrapFailure(failure.getCause());
                }
            }
            return scored;
        }

        /**
         * Claims chunks by atomic increment until the counter passes the end of the list, so each
         * index is scored by exactly one thread. Cancellation is checked before each item, and a
         * null from propose throws.
         */
        private <T> List<IndexedCandidate> scoreChunks(
            List<Prepared<T>> unique,
            AtomicInteger next,
            int slotsPerChunk
        ) {
            var scored = new ArrayList<IndexedCandidate>();
            while (true) {
                int start = next.getAndAdd(slotsPerChunk);
                if (start >= unique.size()) return scored;
                int end = Math.min(unique.size(), start + slotsPerChunk);
                for (int i = start; i < end; i++) {
                    cancellation.throwIfCancelled();
                    Optional<Candidate> result = Objects.requireNonNull(
                        scorer.propose(unique.get(i).expression, unique.get(i).canonical),
                        "CandidateScorer.score returned null");
                    scored.add(new IndexedCandidate(i, result));
                }
            }
        }

        /**
         * Runs preprocess for every work item: sequentially for a single worker or fewer than 32
         * items, otherwise through parallelMap with chunked claiming. The AtomicReferenceArray
         * lets workers write distinct slots and keeps each result at its input index.
         */
        private <T> AtomicReferenceArray<Preprocessed<T>> preprocessAll(List<Work<T>> work) {
            var prepared = new AtomicReferenceArray<Preprocessed<T>>(work.size());
            int workers = Math.min(settings.threads(), work.size());
            if (workers == 1 || work.size() < 32) {
                for (int i = 0; i < work.size(); i++) {
                    prepared.set(i, preprocess(work.get(i)));
                }
                return prepared;
            }
            var next = new AtomicInteger();
            int slotsPerChunk = work.size() >= workers * 8 ? 4 : 1;
            // Each worker loops until the shared counter passes the end; the returned value is
            // ignored.
            parallelMap(workers, worker -> {
                while (true) {
                    int start = next.getAndAdd(slotsPerChunk);
                    if (start >= work.size()) return Boolean.TRUE;
                    int end = Math.min(work.size(), start + slotsPerChunk);
                    for (int i = start; i < end; i++) {
                        prepared.set(i, preprocess(work.get(i)));
                    }
                }
            });
            return prepared;
        }

        /**
         * Produces a canonical, optionally rounded expression. It returns null when the deadline
         * has passed, the expression is too deep, its complexity lies outside 1 to the ceiling,
         * strict filtering rejects it, or any step throws. Only cancellation propagates.
         */
        private <T> Preprocessed<T> preprocess(Work<T> work) {
            cancellation.throwIfCancelled();
            // Skip preprocessing once the deadline has passed.
            if (System.nanoTime() >= deadline) return null;
            Expression expression;
            try {
                expression = work.expression().canonicalize();
                if (simplifyCandidates) {
                    expression = com.cytenor.expression.DecimalRounder.round(
                        expression,
                        decimalPlaces
                    );
                }
                // Reject expressions deeper than the depth limit before scoring.
                if (expression.maximumDepth() > settings.maximumDepth()) return null;
                // Reject expressions outside the active complexity ceiling.
                int lowerBoundComplexity = scorer.complexityOf(expression);
                if (lowerBoundComplexity < 1
                    || lowerBoundComplexity == Integer.MAX_VALUE
                    || lowerBoundComplexity > complexityCeiling) {
                    return null;
                }
                if (strictFilter
                    && !ExpressionGenome.isIntegral(expression)) {
                    return null;
                }
            } catch (CancellationException cancellationFailure) {
                // CancellationException is a RuntimeException, so it is rethrown here before the
                // general catch can turn it into a rejection.
                throw cancellationFailure;
            } catch (RuntimeException invalidExpression) {
                return null;
            }
            // The key is taken after canonicalization and any rounding, so deduplication compares
            // the transformed expressions.
            return new Preprocessed<>(expression, work.tag(), expression.canonicalForm());
        }

        /**
         * Returns true only for a key not currently remembered. Past 262,144 keys, each new key
         * evicts the oldest, which keeps memory bounded but lets an evicted expression be scored
         * again.
         */
        private boolean markSeen(String canonical) {
            if (!seenKeys.add(canonical)) return false;
            seenOrder.addLast(canonical);
            if (seenKeys.size() > MAX_SEEN_KEYS) {
                seenKeys.remove(seenOrder.removeFirst());
            }
            return true;
        }
    }

    /**
     * Per-island record for constant optimization. original is the member sent for calibration,
     * and current holds whichever of it and its scored calibration compares better.
     */
    private static final class OptimizationSlot {
        private final int islandIndex;
        private final Candidate original;
        private Candidate current;

        private OptimizationSlot(int islandIndex, Candidate original) {
            this.islandIndex = islandIndex;
            this.original = original;
            this.current = original;
        }
    }

    /**
     * Mutable state of one island: a fixed quota, and a member list that can briefly exceed the
     * quota between appending and selection. It also holds the best objective used as the
     * stagnation baseline and the count of breeding generations without improvement.
     */
    private static final class IslandState {
        private final int quota;
        private ArrayList<Candidate> members = new ArrayList<>();
        private double bestObjective = Double.POSITIVE_INFINITY;
        private int stagnantGenerations;

        private IslandState(int quota) {
            this.quota = quota;
        }
    }
}
