/*
 * Runs one search request from validation to a final summary. The caller thread validates the
 * request and restores or resets checkpoint state, then a single control thread prepares the
 * training and test data, builds the evaluators, optimizers and an evolution coordinator, and
 * blocks in the evolution loop. Each batch the coordinator reports is re-optimized and rescored on
 * the full training rows, denormalized to raw units when normalization is on, before it can enter
 * the Pareto archives; an optional neighborhood explorer feeds a second archive. Published fronts,
 * progress events and checkpoints always read the union of those two archives. finishSearch is the
 * only place the completion future is completed, and it only does so when the state machine
 * accepts the terminal transition.
 */
package com.cytenor.engine.cytenor;

import com.cytenor.data.split.TrainTestSplit;
import com.cytenor.data.split.TrainTestSplitter;
import com.cytenor.domain.dataset.ColumnData;
import com.cytenor.domain.dataset.TrainTestConfiguration;
import com.cytenor.engine.api.EngineSpec;
import com.cytenor.engine.api.EngineContext;
import com.cytenor.engine.api.search.CancellationToken;
import com.cytenor.engine.api.search.ParetoUpdateEvent;
import com.cytenor.engine.api.search.SearchCheckpoint;
import com.cytenor.engine.api.search.SearchCheckpointEvent;
import com.cytenor.engine.api.search.SearchEvent;
import com.cytenor.engine.api.search.SearchListener;
import com.cytenor.engine.api.search.SearchLogEvent;
import com.cytenor.engine.api.search.SearchLogLevel;
import com.cytenor.engine.api.search.SearchProgressEvent;
import com.cytenor.engine.api.search.SearchRequest;
import com.cytenor.engine.api.search.SearchHandle;
import com.cytenor.engine.api.search.SearchSolution;
import com.cytenor.engine.api.search.SearchState;
import com.cytenor.engine.api.search.SearchStateChangedEvent;
import com.cytenor.engine.api.search.SearchStateMachine;
import com.cytenor.engine.api.search.SearchSummary;
import com.cytenor.engine.api.search.CancellationTokenSource;
import com.cytenor.engine.cytenor.archive.ParetoArchive;
import com.cytenor.engine.cytenor.checkpoint.CheckpointCodec;
import com.cytenor.engine.cytenor.concurrent.PrioritySearchExecutor;
import com.cytenor.engine.cytenor.data.ColumnarHistory;
import com.cytenor.engine.cytenor.data.NormalizationModel;
import com.cytenor.engine.cytenor.data.RegressionDataset;
import com.cytenor.engine.cytenor.eval.FitnessDiagnostics;
import com.cytenor.engine.cytenor.eval.FitnessEvaluation;
import com.cytenor.engine.cytenor.eval.FitnessEvaluator;
import com.cytenor.engine.cytenor.eval.ProgressiveEvaluationSettings;
import com.cytenor.engine.cytenor.eval.ProgressiveRowSampler;
import com.cytenor.engine.cytenor.eval.StructuralConstraints;
import com.cytenor.engine.cytenor.evolution.Candidate;
import com.cytenor.engine.cytenor.evolution.CandidateProposer;
import com.cytenor.engine.cytenor.evolution.CandidateScorerCache;
import com.cytenor.engine.cytenor.evolution.EvolutionCoordinator;
import com.cytenor.engine.cytenor.evolution.ParetoNeighborhoodExplorer;
import com.cytenor.engine.cytenor.evolution.ProgressiveCandidateScorer;
import com.cytenor.engine.cytenor.optimization.ConstantOptimizationSettings;
import com.cytenor.engine.cytenor.optimization.ConstantOptimizationStatistics;
import com.cytenor.engine.cytenor.optimization.ConstantOptimizer;
import com.cytenor.engine.cytenor.seeding.AnalyticSeeder;
import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.DecimalRounder;
import com.cytenor.expression.Expression;
import com.cytenor.expression.FunctionExpression;
import com.cytenor.expression.HistoryFunctionExpression;
import com.cytenor.expression.UnaryExpression;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A session is single use. The constructor only captures collaborators and creates the control
 * thread; nothing runs until start() is called once. Stop requests may arrive from any thread
 * while the control thread is inside runSearch, which is why most mutable fields are volatile.
 */
final class CytenorSearchSession implements SearchHandle {
    private static final Logger log = LoggerFactory.getLogger(CytenorSearchSession.class);
    /**
     * Capacity of each of the three long-lived archives and of the temporary union archive built
     * by combinedArchive. It is also the initial capacity of the live-objective cache map, which
     * can grow well past it.
     */
    private static final int archiveCapacity = 256;
    /**
     * Upper bound on the live test-objective cache. Once the cache holds more than 4,096 formulas,
     * the least recently accessed one is evicted.
     */
    private static final int maximumCachedEntries = 4_096;
    /**
     * Minimum gap of 150 ms between non-forced archive updates. Forced updates from progress
     * callbacks and finishing paths ignore this gap.
     */
    private static final long archiveUpdateIntervalNanos = 150_000_000L;
    private static final double missingValue = Double.NaN;

    private final EngineContext context;
    private final EngineSpec capabilities;
    private final SearchRequest request;
    private final SearchListener eventSink;
    private final Consumer<Throwable> failureSink;
    /**
     * Every state change goes through this machine. Its refusal of a transition is what stops a
     * second terminal path from publishing a second summary.
     */
    private final SearchStateMachine stateMachine = new SearchStateMachine();
    /**
     * Internal stop flag raised by requestStop. It is checked together with the request's own
     * cancellation token and the thread interrupt flag.
     */
    private final CancellationTokenSource stopSignal = new CancellationTokenSource();
    private final CompletableFuture<SearchSummary> completionFuture = new CompletableFuture<>();
    /**
     * Holds the most recent checkpoint written by saveCheckpoint. checkpoint() reads it, and
     * finishSearch copies it into the summary.
     */
    private final AtomicReference<SearchCheckpoint> latestCheckpoint = new AtomicReference<>();
    /**
     * Front of candidates scored on the raw (denormalized) training rows. It is the only archive
     * saved into checkpoints and the one whose complexities set the resumed ceiling.
     */
    private final ParetoArchive fullArchive = new ParetoArchive(archiveCapacity);
    /**
     * Receives candidates completed by the neighborhood explorer. They are only kept here if they
     * would also improve the union with fullArchive.
     */
    private final ParetoArchive neighborhoodArchive = new ParetoArchive(archiveCapacity);
    /**
     * Filled only when a normalization model is active. It holds provisional entries scored in
     * normalized space and acts as the admission filter for batches before the costly raw-row
     * validation.
     */
    private final ParetoArchive normalizedArchive = new ParetoArchive(archiveCapacity);
    /**
     * Maps a canonical formula to its test-set objective, or NaN when the test evaluation produced
     * nothing. The third constructor argument makes iteration order follow access order, so even
     * get() changes the map's structure. The synchronized wrapper matters because parallel workers
     * in fillLiveObjectives write to it.
     */
    private final Map<String, Double> liveObjectiveCache = Collections.synchronizedMap(
            new LinkedHashMap<>(archiveCapacity, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Double> eldest) {
                    // Runs after each put. For example, the 4,097th distinct formula evicts the
                    // formula that was read or written longest ago.
                    return size() > maximumCachedEntries;
                }
            });
    /**
     * Wall-clock start from the context clock. The summary's completion time is clamped so it is
     * never earlier than this value.
     */
    private final Instant startTime;
    /**
     * Monotonic base captured at construction, not when start() runs. Both the deadline and the
     * throughput figure are measured from this moment.
     */
    private final long startNanos = System.nanoTime();
    /**
     * Single daemon thread that runs runSearch. failSearch, forceStop and shutdownWorkers shut it
     * down.
     */
    private final ExecutorService controlExecutor;
    /**
     * Makes sure the opportunistic-search statistics are logged once. finishOpportunisticSearch
     * can run both after a normal finish and again from recoverFromFailure.
     */
    private final AtomicBoolean statisticsLogged = new AtomicBoolean();
    /**
     * The worker, priority and coefficient executors, and the explorer, stay null until runSearch
     * creates them. They are volatile so that stop calls from other threads see them as soon as
     * they exist.
     */
    private volatile ExecutorService workerExecutor;
    private volatile PrioritySearchExecutor prioritySearchExecutor;
    private volatile ExecutorService coefficientExecutor;
    private volatile ParetoNeighborhoodExplorer neighborhoodExplorer;
    /**
     * Set when the archive changed since the explorer was last seeded. It starts true so the first
     * progress callback seeds the explorer, and onProgress clears it only when exploreNeighborhood
     * actually seeded one.
     */
    private boolean archiveChanged = true;
    private volatile CytenorConfiguration configuration;
    /**
     * Restored or empty checkpoint state. It supplies the starting generation, the candidate count
     * and the seed expressions used to rebuild the archive.
     */
    private volatile CheckpointCodec.State checkpointState;
    /**
     * Scores archive entries on the test rows. It stays null when the test split has fewer than
     * two rows, or when runSearch has not yet reached the point where it is built.
     */
    private volatile FitnessEvaluator testEvaluator;
    /**
     * While true, shouldStopNow ignores stop requests and the deadline, so final test-objective
     * scoring can finish after the search itself has been told to stop.
     */
    private volatile boolean finalizingArchive;
    /**
     * Set by forceStop. It makes shouldStopNow return true even while finalizing, suppresses the
     * cancellation checkpoint, and suppresses test objectives in the final list.
     */
    private volatile boolean forcedStop;
    private volatile boolean liveTestObjectivesEnabled;
    private volatile boolean searchReady;
    private volatile long evaluatedCandidates;
    /**
     * Candidate count restored from the checkpoint. publishProgress subtracts it so throughput
     * only counts work done in this run.
     */
    private volatile long initialEvaluatedCandidates;
    private volatile long generation;
    private volatile long progressiveRows;
    private volatile long fullTrainingRows;
    private volatile long lastArchiveUpdateNanos;
    /**
     * Current complexity ceiling, starting at 1. onComplexityBound updates it, and both full-data
     * optimization and the explorer read it.
     */
    private volatile int complexityCeiling = 1;
    /**
     * Long.MAX_VALUE means there is no time limit. isTimeLimitExceeded and remainingTimeout both
     * test for this value.
     */
    private volatile long deadlineNanos = Long.MAX_VALUE;
    /**
     * SHA-256 fingerprint of the dataset and search settings. It must be set before checkpoints
     * are restored or written, because both use it to match checkpoints to this context.
     */
    private volatile String contextDigest;

    CytenorSearchSession(
            EngineContext context,
            EngineSpec capabilities,
            SearchRequest request,
            SearchListener eventSink,
            Consumer<Throwable> failureSink) {
        this.context = Objects.requireNonNull(context, "context");
        this.capabilities = Objects.requireNonNull(capabilities, "capabilities");
        this.request = Objects.requireNonNull(request, "request");
        this.eventSink = Objects.requireNonNull(eventSink, "eventSink");
        this.failureSink = Objects.requireNonNull(failureSink, "failureSink");
        // Only the initial value comes from the request. setLiveTestObjectivesEnabled may toggle
        // it at any time, and the change is read at the next archive publication.
        this.liveTestObjectivesEnabled = request.configuration().evaluateTestObjectivesDuringSearch();
        this.startTime = context.clock().instant();
        // The thread name uses the first eight characters of the search id, so threads from
        // concurrent sessions can be told apart. Daemon threads do not keep the JVM alive.
        this.controlExecutor = Executors.newSingleThreadExecutor(
                createThreadFactory("cytenor-control-" + shortSessionId() + "-", true));
    }

    /**
     * Runs on the caller's thread and returns once runSearch has been queued. Validation failures
     * complete the future as FAILED without ever starting the control task.
     */
    void start() {
        try {
            // Uses the non-optional transition, so an illegal state change throws and is handled
            // by the catch below.
            announceState(SearchState.VALIDATING, "Validating CytenorEngine search");
            // Capability checks run before any configuration is built, so
            // CytenorConfiguration.from only sees requests that passed them.
            List<String> problems = new ArrayList<>(capabilities.validate(request));
            if (!problems.isEmpty()) {
                failSearch(new IllegalArgumentException(String.join("; ", problems)));
                return;
            }

            // The second validation pass needs the built configuration to check it against the
            // number of input columns. Its problems are appended to the same empty list.
            configuration = CytenorConfiguration.from(request.configuration(), capabilities);
            problems.addAll(configuration.validateForInputCount(request.configuration().inputColumnIds().size()));
            if (!problems.isEmpty()) {
                failSearch(new IllegalArgumentException(String.join("; ", problems)));
                return;
            }
            // The deadline is measured from construction time, so time spent validating already
            // counts against the limit.
            deadlineNanos = deadlineAfter(startNanos, configuration.timeLimit());
            // Must run before restoreCheckpointState, which compares the saved checkpoint against
            // this digest.
            contextDigest = computeContextDigest(request, configuration);
            checkpointState = restoreCheckpointState();
            // The counters continue from the checkpoint, so the candidate budget and generation
            // numbers carry on across resumes instead of starting at zero.
            evaluatedCandidates = checkpointState.evaluatedCandidates();
            initialEvaluatedCandidates = evaluatedCandidates;
            generation = checkpointState.generation();

            announceState(SearchState.STARTING, "Starting CytenorEngine");
            controlExecutor.execute(this::runSearch);
        } catch (RuntimeException error) {
            log.error("CytenorEngine failed before search startup", error);
            reportError(error);
            failSearch(error);
        }
    }

    /**
     * Returns a fresh state seeded with the configured random seed in three cases: there is no
     * checkpoint, the checkpoint's context digest does not match, or the checkpoint already spent
     * more than the budget. Otherwise it returns the decoded state.
     */
    private CheckpointCodec.State restoreCheckpointState() {
        CheckpointCodec.State fresh = CheckpointCodec.State.empty(configuration.randomSeed());
        Optional<SearchCheckpoint> checkpoint = request.checkpoint();
        if (checkpoint.isEmpty()) {
            return fresh;
        }
        Optional<CheckpointCodec.State> restored =
                CheckpointCodec.restore(checkpoint.orElseThrow(), contextDigest);
        if (restored.isEmpty()) {
            logMessage(
                    SearchLogLevel.WARNING,
                    "The saved checkpoint belongs to a different dataset or " +
                            "search configuration; CytenorEngine is starting a fresh search.");
            return fresh;
        }
        CheckpointCodec.State state = restored.orElseThrow();
        // For example, with a budget of 10,000 candidates, a checkpoint that recorded 12,000 is
        // discarded, because resuming it could not evaluate anything within the budget.
        if (state.evaluatedCandidates() > configuration.candidateBudget()) {
            logMessage(
                    SearchLogLevel.WARNING,
                    "The saved checkpoint has already evaluated more candidates " +
                            "than the current budget; CytenorEngine is starting a fresh search.");
            return fresh;
        }
        return state;
    }

    @Override
    public UUID id() {
        return request.searchId();
    }

    @Override
    public SearchState state() {
        return stateMachine.getCurrent();
    }

    @Override
    public CompletionStage<SearchSummary> completion() {
        return completionFuture;
    }

    /**
     * Graceful stop, callable from any thread. The internal token is cancelled first so every
     * shouldAbort check sees the stop before the executors are shut down.
     */
    @Override
    public void requestStop() {
        stopSignal.cancel();
        // Closing the explorer here stops new opportunistic work. Results it already completed can
        // still be drained by later merges.
        ParetoNeighborhoodExplorer explorer = neighborhoodExplorer;
        if (explorer != null) {
            explorer.close();
        }
        SearchState current = stateMachine.getCurrent();
        // During VALIDATING no control task is running yet, so this thread finishes the search as
        // CANCELLED itself.
        if (current == SearchState.VALIDATING) {
            finishSearch(SearchState.CANCELLED, "Search cancelled", "Search cancelled");
        } else if (current == SearchState.STARTING || current == SearchState.RUNNING) {
            transitionIfAllowed(SearchState.STOPPING, "Stopping CytenorEngine");
        }
        ExecutorService workers = workerExecutor;
        // shutdown lets running tasks finish but rejects new ones. validateBatch and
        // fillLiveObjectives see isShutdown and drop to serial or no parallel work.
        if (workers != null) {
            workers.shutdown();
        }
        ExecutorService coefficients = coefficientExecutor;
        if (coefficients != null) {
            coefficients.shutdown();
        }
    }

    /**
     * Hard stop. forcedStop is set before anything else so shouldStopNow aborts even during
     * finalization and cancelSearch skips the checkpoint. Then every executor is interrupted and
     * the search is cancelled from this thread, which makes the control thread's own later finish
     * attempt fail its transition.
     */
    @Override
    public void forceStop() {
        forcedStop = true;
        requestStop();
        ExecutorService workers = workerExecutor;
        if (workers != null) {
            workers.shutdownNow();
        }
        ExecutorService coefficients = coefficientExecutor;
        if (coefficients != null) {
            coefficients.shutdownNow();
        }
        controlExecutor.shutdownNow();
        cancelSearch();
    }

    @Override
    public void setLiveTestObjectivesEnabled(boolean enabled) {
        liveTestObjectivesEnabled = enabled;
    }

    @Override
    public Optional<SearchCheckpoint> checkpoint() {
        return Optional.ofNullable(latestCheckpoint.get());
    }

    /**
     * Body of the control task. It builds the whole search pipeline, blocks in the evolution loop,
     * and always ends through finishSearch by one of the completion, time-limit, cancellation or
     * failure paths.
     */
    private void runSearch() {
        // A stop may have arrived between start() queuing this task and the task running.
        if (isCancellationRequested()) {
            cancelSearch();
            controlExecutor.shutdown();
            return;
        }
        // If the state machine refuses RUNNING, the session is treated as cancelled rather than
        // failed.
        if (!stateMachine.tryTransition(SearchState.RUNNING)) {
            cancelSearch();
            controlExecutor.shutdown();
            return;
        }
        // tryTransition does not emit an event, so the STARTING to RUNNING change is announced
        // here by hand.
        emitEvent(new SearchStateChangedEvent(id(), now(), SearchState.STARTING,
                SearchState.RUNNING, "CytenorEngine is running"));

        // The deadline counts from construction, so it may already have passed before any data is
        // loaded.
        if (isTimeLimitExceeded()) {
            completeAtTimeLimit();
            controlExecutor.shutdown();
            return;
        }

        // The priority executor is also stored as the general worker executor. validateBatch uses
        // it to submit required work, and the explorer shares it for lower-priority work.
        prioritySearchExecutor = new PrioritySearchExecutor(
                configuration.cpuThreads(),
                createThreadFactory("cytenor-worker-" + shortSessionId() + "-", true));
        workerExecutor = prioritySearchExecutor;
        // A separate coefficient pool exists only when constant optimization is on and more than
        // one CPU thread is configured. Otherwise null is passed on as the coefficient executor.
        if (configuration.constantOptimization().enabled() && configuration.cpuThreads() > 1) {
            coefficientExecutor = Executors.newFixedThreadPool(
                    configuration.cpuThreads(),
                    createThreadFactory("cytenor-coefficient-" + shortSessionId() + "-", true));
        }
        try {
            PreparedData data = prepareData();
            // The normalization model is fitted on the raw training rows only. data.fullTraining()
            // keeps the raw rows for the raw-space evaluator, while fullTraining becomes the
            // normalized copy the search runs on.
            NormalizationModel model = configuration.normalizeDataset()
                    ? NormalizationModel.fit(data.fullTraining(), true, interruptSignal())
                    : null;
            RegressionDataset fullTraining = model == null
                    ? data.fullTraining()
                    : model.normalize(data.fullTraining(), interruptSignal());
            // Progressive evaluation is chosen from the training row count. When it is off, the
            // progressive and full datasets are the same object.
            boolean progressive = configuration.useProgressiveEvaluation(fullTraining.rowCount());
            ProgressiveEvaluationSettings progressiveSettings =
                    configuration.progressiveEvaluationSettings();
            ProgressiveRowSampler rowSampler = progressive
                    ? new ProgressiveRowSampler(fullTraining, progressiveSettings, interruptSignal())
                    : null;
            // The sampler's first level dataset for the restored generation is the screening set.
            // A resumed search therefore starts at the sampling level that matches its generation.
            RegressionDataset progressiveTraining = progressive
                    ? rowSampler.levelDatasets(checkpointState.generation()).getFirst()
                    : fullTraining;
            progressiveRows = progressiveTraining.rowCount();
            // Counted from the raw training set. It has the same row count as the normalized copy,
            // and is only used for progress reporting.
            fullTrainingRows = data.fullTraining().rowCount();
            logMessage(SearchLogLevel.INFO,
                    "Compiled postfix search on " + progressiveRows +
                    (progressive
                            ? " stratified screening rows; selected candidates are rescored on all " +
                              fullTraining.rowCount() + " training rows before survival"
                            : " full training rows") +
                    " across " + configuration.islandCount() + " deterministic islands");

            // One set of structural constraints is shared by all constrained evaluators, so
            // admissibility means the same thing during screening, full validation and testing.
            StructuralConstraints constraints = createStructuralConstraints();
            FitnessEvaluator progressiveEvaluator = new FitnessEvaluator(
                    progressiveTraining,
                    configuration.metric(),
                    configuration.functionComplexities(),
                    configuration.enabledFunctions(),
                    constraints,
                    interruptSignal());
            // Scores expressions on the raw training rows. With a model, it only receives the
            // dataset, metric and signal, without the complexity, function and constraint
            // arguments given in the other branch, and it scores denormalized expressions.
            FitnessEvaluator rawTrainingEvaluator = model == null
                    ? new FitnessEvaluator(
                            data.fullTraining(),
                            configuration.metric(),
                            configuration.functionComplexities(),
                            configuration.enabledFunctions(),
                            constraints,
                            interruptSignal())
                    : new FitnessEvaluator(
                            data.fullTraining(),
                            configuration.metric(),
                            interruptSignal());
            // Without progressive evaluation, the screening evaluator already covers every
            // training row, so it is reused here.
            FitnessEvaluator fullTrainingEvaluator = progressive
                    ? new FitnessEvaluator(
                            fullTraining,
                            configuration.metric(),
                            configuration.functionComplexities(),
                            configuration.enabledFunctions(),
                            constraints,
                            interruptSignal())
                    : progressiveEvaluator;
            // The test evaluator uses shouldStopNow instead of interruptSignal. Because of that,
            // it keeps working while finalizingArchive is set, even after a graceful stop or once
            // the deadline has passed.
            testEvaluator = data.test() == null
                    ? null
                    : model == null
                    ? new FitnessEvaluator(
                            data.test(),
                            configuration.metric(),
                            configuration.functionComplexities(),
                            configuration.enabledFunctions(),
                            constraints,
                            this::shouldStopNow)
                    : new FitnessEvaluator(data.test(), configuration.metric(), this::shouldStopNow);

            // Rebuilds the archive from checkpoint seeds before evolution starts. It must come
            // before initialComplexityCeiling, which reads fullArchive.
            archiveSeeds(checkpointState.seedExpressions(), model, progressiveEvaluator, rawTrainingEvaluator);
            // From here on saveCheckpoint stores the live archive instead of re-saving the
            // restored seeds.
            searchReady = true;
            int currentComplexityCeiling = initialComplexityCeiling();
            List<Expression> seeds = collectSeedExpressions(progressiveTraining, model, progressiveEvaluator);
            // Shared by every optimizer built below. Coefficient statistics therefore accumulate
            // into one snapshot, which logCoefficientStatistics reads.
            ConstantOptimizer.SharedOptimizerState sharedOptimizerState =
                    new ConstantOptimizer.SharedOptimizerState(
                            configuration.constantOptimization(),
                            fullTraining,
                            configuration.metric());
            // Optimizes on the full (normalized when a model exists) training set. It is only used
            // when archive candidates are validated.
            ConstantOptimizer fullOptimizer = new ConstantOptimizer(
                    fullTraining,
                    configuration.metric(),
                    configuration.constantOptimization(),
                    interruptSignal(),
                    sharedOptimizerState,
                    coefficientExecutor,
                    configuration.cpuThreads(),
                    configuration.integerConstantsOnly());
            ProgressiveCandidateScorer scorer = progressive
                    ? new ProgressiveCandidateScorer(
                            rowSampler,
                            configuration.metric(),
                            configuration.functionComplexities(),
                            configuration.enabledFunctions(),
                            constraints,
                            interruptSignal(),
                            workerExecutor,
                            configuration.cpuThreads(),
                            progressiveSettings,
                            configuration.constantOptimization(),
                            sharedOptimizerState,
                            coefficientExecutor,
                            configuration.cpuThreads(),
                            checkpointState.generation(),
                            configuration.searchAcceleration())
                    : null;
            // The cache wrapper sits around either the progressive scorer or the plain scorer. In
            // the plain branch the optimizer's dataset is progressiveTraining, which in that case
            // is the full training set.
            CandidateProposer candidateProposer = CandidateScorerCache.wrap(progressive
                    ? scorer
                    : createCandidateScorer(
                            progressiveEvaluator,
                            new ConstantOptimizer(
                                    progressiveTraining,
                                    configuration.metric(),
                                    configuration.constantOptimization(),
                                    interruptSignal(),
                                    sharedOptimizerState,
                                    coefficientExecutor,
                                    configuration.cpuThreads(),
                                    configuration.integerConstantsOnly())));

            if (configuration.useOpportunisticSearch()) {
                // Only created for opportunistic search. It receives both the normalized and the
                // raw training sets together with the model, and submits to the priority executor.
                neighborhoodExplorer = new ParetoNeighborhoodExplorer(
                        prioritySearchExecutor,
                        fullTraining,
                        data.fullTraining(),
                        model,
                        configuration.metric(),
                        configuration.functionComplexities(),
                        configuration.enabledFunctions(),
                        constraints,
                        configuration.constantOptimization(),
                        configuration.integerConstantsOnly(),
                        configuration.searchAcceleration(),
                        configuration.randomSeed(),
                        configuration.maximumDepth(),
                        configuration.maximumHistorySize(),
                        interruptSignal());
            }
            EvolutionCoordinator coordinator = new EvolutionCoordinator(
                    candidateProposer,
                    configuration.evolutionSettings(remainingTimeout()),
                    configuration.enabledFunctions(),
                    progressiveTraining.getVariableNames(),
                    configuration.integerConstantsOnly(),
                    configuration.constantOptimization().decimalPrecisionEnabled(),
                    configuration.constantOptimization().decimalPlaces(),
                    configuration.maximumHistorySize(),
                    workerExecutor,
                    interruptSignal(),
                    new EvolutionCoordinator.Listener() {
                        @Override
                        public void onComplexityBound(int complexity, int maximum) {
                            complexityCeiling = complexity;
                            String message = configuration.prioritizeLowComplexityFormulas()
                                    ? "Adaptive complexity ceiling is " + complexity +
                                    " of the configured maximum " + maximum
                                    : "Formula complexity ceiling is the configured maximum " + maximum;
                            logMessage(SearchLogLevel.INFO, message);
                        }

                        @Override
                        public void onBatch(List<EvolutionCoordinator.EvaluatedCandidate> batch) {
                            if (!batch.isEmpty()) {
                                evaluatedCandidates = batch.getLast().evaluatedCount();
                            }
                            archiveChanged |= archiveCandidates(
                                    batch,
                                    model,
                                    rawTrainingEvaluator,
                                    fullTrainingEvaluator,
                                    fullOptimizer,
                                    model != null);
                            archiveChanged |= mergeCompletedCandidates();
                        }

                        @Override
                        public void onProgress(long completedGenerations, long totalEvaluated) {
                            generation = checkpointState.generation() + completedGenerations;
                            evaluatedCandidates = totalEvaluated;
                            archiveChanged |= mergeCompletedCandidates();
                            // The explorer is reseeded only after the archive changed, and
                            // otherwise just repositioned. The flag stays set when there is no
                            // explorer or the union archive is empty.
                            if (archiveChanged) {
                                archiveChanged = !exploreNeighborhood();
                            } else {
                                refreshNeighborhood();
                            }
                            publishArchiveUpdate(true);
                            publishProgress();
                            if (configuration.checkpointInterval() > 0L
                                    && completedGenerations % configuration.checkpointInterval() == 0L) {
                                saveCheckpoint();
                            }
                        }
                    });
            // Blocks the control thread until the coordinator stops, whether because the budget is
            // spent, a stop was requested, or the deadline passed.
            EvolutionCoordinator.Result result = coordinator.evolveWithComplexity(
                    seeds, evaluatedCandidates, currentComplexityCeiling);
            logCoefficientStatistics(sharedOptimizerState, scorer);
            evaluatedCandidates = result.evaluatedCandidates();
            generation = checkpointState.generation() + result.generations();
            // Closes the explorer and merges its last results before the final publication, so
            // they appear in the final archive update.
            finishOpportunisticSearch();
            // Turns a stop or an expired deadline into a CancellationException. A deadline-ended
            // run then completes through completeAtTimeLimit instead of reporting a normal
            // completion.
            interruptSignal().throwIfCancelled();

            publishArchiveUpdate(true);
            publishProgress();
            saveCheckpoint();
            finishSearch(SearchState.COMPLETED,
                    "CytenorEngine search completed", "Search completed");
        } catch (CancellationException error) {
            recoverFromFailure();
            finishAfterTimeLimitCheck();
        } catch (Throwable error) {
            // Failures that happen while a stop or deadline is already in effect are treated as
            // consequences of stopping, not as search failures.
            if (shouldAbort()) {
                recoverFromFailure();
                finishAfterTimeLimitCheck();
                return;
            }
            log.error("CytenorEngine search failed", error);
            reportError(error);
            recoverFromFailure();
            finishSearch(SearchState.FAILED,
                    describeError(error), describeError(error));
        } finally {
            // Runs on every path. The explorer is closed and the worker pools are stopped so no
            // session threads outlive the search.
            ParetoNeighborhoodExplorer explorer = neighborhoodExplorer;
            if (explorer != null) {
                explorer.close();
            }
            shutdownWorkers();
        }
    }

    /**
     * Splits the requested dataset into training and test rows, builds lag history when history
     * functions are enabled, and fails when fewer than two usable training rows remain. A test
     * split with fewer than two rows is dropped.
     */
    private PreparedData prepareData() {
        // Inputs come first and the target last. The splitter filters rows by these columns.
        List<UUID> variables = new ArrayList<>(request.configuration().inputColumnIds());
        variables.add(request.configuration().targetColumnId());
        int historySize = configuration.usesHistoryFunctions()
                ? configuration.maximumHistorySize()
                : 0;
        // Input column data is only loaded when history is in use, because it is only read by the
        // finite-history row filter.
        List<ColumnData> inputColumns = historySize == 0 ? List.of() : request.configuration().inputColumnIds()
                .stream()
                .map(request.dataset()::columnData)
                .toList();
        TrainTestSplit split = new TrainTestSplitter().split(
                request.dataset(),
                variables,
                request.configuration().trainTest(),
                request.limits().maximumRows(),
                row -> hasFiniteHistory(row, inputColumns, historySize),
                progress -> {
                },
                this::shouldAbort);
        long[] training = split.trainingRows().toArray();
        long[] test = split.testRows().toArray();
        // A split with fewer than two finite training rows fails the search with this message.
        if (training.length < 2) {
            throw new IllegalArgumentException(
                    "The selected columns and split provide fewer than two finite training rows");
        }
        // History is built over the whole dataset, not only the selected rows, so lag values can
        // reach rows outside the split.
        ColumnarHistory history = historySize == 0
                ? null
                : ColumnarHistory.create(
                        request.dataset(),
                        request.configuration().inputColumnIds(),
                        historySize);
        RegressionDataset fullTraining = RegressionDataset.createWithHistory(
                request.dataset(),
                request.configuration().inputColumnIds(),
                request.configuration().targetColumnId(),
                training,
                Map.of(),
                history,
                interruptSignal());
        // A test split with fewer than two rows becomes null. Test objectives are then disabled
        // for both live and final reporting.
        RegressionDataset testDataset = test.length < 2
                ? null
                : RegressionDataset.createWithHistory(
                        request.dataset(),
                        request.configuration().inputColumnIds(),
                        request.configuration().targetColumnId(),
                        test,
                        Map.of(),
                        history,
                        interruptSignal());
        return new PreparedData(fullTraining, testDataset);
    }

    /**
     * Keeps a row only when every input column has finite values in each of the historySize rows
     * before it. For example, with a size of 3, row 2 is rejected because its lags would reach row
     * -1, and row 10 needs rows 9, 8 and 7 finite in every input. The target column is not checked
     * here.
     */
    private static boolean hasFiniteHistory(
            long row, List<ColumnData> inputColumns, int historySize) {
        if (historySize == 0) {
            return true;
        }
        if (row < historySize) {
            return false;
        }
        for (ColumnData column : inputColumns) {
            for (int lag = 1; lag <= historySize; lag++) {
                if (!Double.isFinite(column.valueAt(row - lag))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The distinct-variable maximum is capped at the number of inputs. For example, a configured 5
     * with 3 input columns becomes 3.
     */
    private StructuralConstraints createStructuralConstraints() {
        return new StructuralConstraints(
                configuration.maximumComplexity(),
                configuration.maximumDepth(),
                configuration.minimumDistinctVariables(),
                Math.min(configuration.maximumDistinctVariables(),
                        request.configuration().inputColumnIds().size()),
                configuration.minimumConstants(),
                configuration.maximumConstants(),
                configuration.maximumOccurrencesPerVariable(),
                configuration.forceAllVariables(),
                configuration.integerConstantsOnly());
    }

    /**
     * Builds the proposer used when progressive evaluation is off. It scores on a single evaluator
     * and keeps its own complexity limit, which starts at the configured maximum and is lowered by
     * onComplexityCeiling.
     */
    private CandidateProposer createCandidateScorer(
            FitnessEvaluator evaluator, ConstantOptimizer optimizer) {
        return new CandidateProposer() {
            private volatile int complexityLimit = configuration.maximumComplexity();

            @Override
            public int complexityOf(Expression expression) {
                return evaluator.complexityIfValid(expression);
            }

            @Override
            public void onComplexityCeiling(int selectedComplexityCeiling) {
                // Rejects ceilings below 1 or above the configured maximum. For example, with a
                // maximum of 30, a ceiling of 0 or 31 throws.
                if (selectedComplexityCeiling < 1
                        || selectedComplexityCeiling
                        > configuration.maximumComplexity()) {
                    throw new IllegalArgumentException(
                            "Active maximum complexity is outside the configured range");
                }
                complexityLimit = selectedComplexityCeiling;
            }

            @Override
            public Optional<Candidate> propose(Expression expression) {
                return propose(expression, expression.canonicalForm());
            }

            @Override
            public Optional<Candidate> propose(
                    Expression expression, String canonicalForm) {
                // Without constant processing, the expression is scored as it is. An empty
                // evaluation yields an empty Optional, so the expression never becomes a
                // candidate.
                if (!configuration.constantOptimization().requiresProcessing()) {
                    return evaluator.evaluateAttempt(expression).evaluation()
                            .map(evaluation -> buildCandidate(
                                    expression,
                                    canonicalForm,
                                    evaluation,
                                    evaluator.complexityOf(expression)));
                }
                // The fast LIGHTNING tier runs on every proposal. The optimized form is only kept
                // if it is admissible and within the current limit, and otherwise the original
                // expression is used.
                ConstantOptimizer.Result optimized =
                        optimizer.optimize(
                                expression,
                                ConstantOptimizationSettings.Tier.LIGHTNING);
                Expression chosen = admissibleOrFallback(
                        optimized.expression(),
                        expression,
                        evaluator,
                        complexityLimit);
                // Reference equality detects the fallback, so the caller's canonical form is
                // reused instead of being recomputed.
                String chosenForm = chosen == expression
                        ? canonicalForm
                        : chosen.canonicalForm();
                // A kept optimization is scored through the optimizer, which gets its full result.
                // A fallback is scored by the plain evaluator.
                return (chosen == optimized.expression()
                                ? optimizer.evaluateAttempt(
                                        optimized,
                                        evaluator,
                                        OptionalDouble.empty())
                                : evaluator.evaluateAttempt(chosen))
                        .evaluation()
                        .map(evaluation -> buildCandidate(
                                chosen,
                                chosenForm,
                                evaluation,
                                evaluator.complexityOf(chosen)));
            }

            @Override
            public Expression normalize(Expression expression) {
                ConstantOptimizer.Result optimized =
                        optimizer.optimize(
                                expression,
                                ConstantOptimizationSettings.Tier.POLISH);
                return admissibleOrFallback(
                        optimized.expression(),
                        expression,
                        evaluator,
                        complexityLimit);
            }
        };
    }

    /**
     * Returns candidate only when it is admissible and its complexity is at most
     * maximumComplexity; otherwise it returns fallback. Any RuntimeException from those checks
     * also leads to the fallback.
     */
    private static Expression admissibleOrFallback(
            Expression candidate,
            Expression fallback,
            FitnessEvaluator evaluator,
            int maximumComplexity) {
        try {
            return evaluator.isAdmissible(candidate)
                    && evaluator.complexityOf(candidate) <= maximumComplexity
                    ? candidate
                    : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Logs only when optimizer metrics are enabled. The progressive screening and full-rate
     * figures are added only when a progressive scorer exists.
     */
    private void logCoefficientStatistics(
            ConstantOptimizer.SharedOptimizerState sharedState,
            ProgressiveCandidateScorer progressiveScorer) {
        if (!configuration.constantOptimization().metricsEnabled()) {
            return;
        }
        ConstantOptimizationStatistics.Snapshot statistics =
                sharedState.getStatistics().snapshot();
        long[] tierCandidates = statistics.tierCandidates();
        String progressiveText = "";
        if (progressiveScorer != null) {
            ProgressiveCandidateScorer.Statistics progressive =
                    progressiveScorer.getStatistics();
            progressiveText = "; screening/full attempts=" +
                    progressive.levelCandidateAttempts() +
                    ", full-rate=" + progressive.fullEvaluationRate();
        }
        logMessage(SearchLogLevel.INFO,
                "Coefficient optimization: candidates=" + statistics.candidates() +
                ", tiers=" + Arrays.toString(tierCandidates) +
                ", linear-systems=" + statistics.linearSystems() +
                ", semantic-proposal-rows=" + statistics.semanticProposalRows() +
                ", LM-iterations=" + statistics.lmIterations() +
                ", accepted/rejected=" + statistics.acceptedSteps() +
                "/" + statistics.rejectedSteps() +
                ", cache-hits/misses=" + statistics.cacheHits() +
                "/" + statistics.cacheMisses() +
                ", numerical-failures=" + statistics.numericalFailures() +
                progressiveText);
    }

    /**
     * Gathers seeds in three sources: checkpoint seeds, caller-supplied seeds, then analytic
     * seeds. All are keyed by canonical form and added with putIfAbsent, so a formula from an
     * earlier source wins on duplicates and the result keeps insertion order.
     */
    private List<Expression> collectSeedExpressions(
            RegressionDataset dataset, NormalizationModel model, FitnessEvaluator evaluator) {
        Map<String, Expression> canonical = new LinkedHashMap<>();
        for (Expression expression : checkpointState.seedExpressions()) {
            // Checkpoint seeds are stored in raw units, so they are normalized before use when a
            // model exists. Unlike the other two sources, they are not checked for admissibility
            // here.
            addCanonicalSeed(canonical, model == null ? expression : model.normalizeExpression(expression));
        }
        for (Expression expression : request.seedExpressions()) {
            addHistorySeed(
                    canonical,
                    expression,
                    model,
                    evaluator,
                    configuration.maximumHistorySize());
        }
        for (Expression expression : AnalyticSeeder.seedAllExpressions(
                dataset, configuration.enabledFunctions(), interruptSignal(),
                configuration.searchAcceleration(), configuration.integerConstantsOnly())) {
            addVerifiedSeed(canonical, expression, evaluator);
        }
        return List.copyOf(canonical.values());
    }

    /**
     * Adds an analytic seed and, when admissible, its affine fit as a second seed.
     * CancellationException is caught and rethrown first, because it is a RuntimeException and the
     * general catch would otherwise swallow it.
     */
    private static void addVerifiedSeed(
            Map<String, Expression> canonical,
            Expression expression,
            FitnessEvaluator evaluator) {
        try {
            if (!evaluator.isAdmissible(expression)) {
                return;
            }
            addCanonicalSeed(canonical, expression);
            Expression affine = evaluator.fitAffine(expression);
            if (evaluator.isAdmissible(affine)) {
                addCanonicalSeed(canonical, affine);
            }
        } catch (CancellationException error) {
            throw error;
        } catch (RuntimeException ignored) {
            // Analytic seeds are optional; failing ones are skipped.
        }
    }

    /**
     * Requires the caller's seed to be admissible both before and after its history windows are
     * widened to the maximum. The seed is normalized only after both checks.
     */
    private static void addHistorySeed(
            Map<String, Expression> canonical,
            Expression expression,
            NormalizationModel model,
            FitnessEvaluator evaluator,
            int maximumHistorySize) {
        try {
            if (!evaluator.isAdmissible(expression)) {
                return;
            }
            Expression windowedExpression = withHistoryWindow(expression, maximumHistorySize);
            if (!evaluator.isAdmissible(windowedExpression)) {
                return;
            }
            Expression seed = model == null
                    ? windowedExpression
                    : model.normalizeExpression(windowedExpression);
            addCanonicalSeed(canonical, seed);
        } catch (RuntimeException ignored) {
            // Caller-provided seeds that fail validation are skipped.
        }
    }

    /**
     * Rebuilds the expression tree so every HistoryFunctionExpression gets maximumHistorySize as
     * its fourth constructor argument, while keeping its function, source subtree and parameter.
     * Nodes other than unary, binary, function and history nodes are returned unchanged.
     */
    private static Expression withHistoryWindow(
            Expression expression, int maximumHistorySize) {
        return switch (expression) {
            case UnaryExpression unary -> new UnaryExpression(
                    unary.operator(),
                    withHistoryWindow(unary.operand(), maximumHistorySize));
            case BinaryExpression binary -> new BinaryExpression(
                    binary.operator(),
                    withHistoryWindow(binary.left(), maximumHistorySize),
                    withHistoryWindow(binary.right(), maximumHistorySize));
            case FunctionExpression function -> new FunctionExpression(
                    function.functionName(),
                    function.arguments().stream()
                            .map(argument -> withHistoryWindow(argument, maximumHistorySize))
                            .toList());
            case HistoryFunctionExpression history -> new HistoryFunctionExpression(
                    history.function(),
                    withHistoryWindow(history.source(), maximumHistorySize),
                    history.parameter(),
                    maximumHistorySize);
            default -> expression;
        };
    }

    private static void addCanonicalSeed(
            Map<String, Expression> canonical, Expression seed) {
        try {
            // The canonicalized expression is both the map key and the stored value, so seeds that
            // differ only in form collapse into one entry.
            Expression stable = seed.canonicalize();
            canonical.putIfAbsent(stable.canonicalForm(), stable);
        } catch (RuntimeException ignored) {
            // Seeds that cannot be canonicalized are skipped.
        }
    }

    /**
     * Rescores checkpoint seeds into fullArchive before evolution. Each seed is rounded, screened
     * in normalized form, then scored on raw rows, and it keeps the complexity measured in
     * normalized form.
     */
    private void archiveSeeds(
            List<Expression> seeds, NormalizationModel model,
            FitnessEvaluator progressiveEvaluator, FitnessEvaluator fullEvaluator) {
        // Discovery indices end at the restored candidate count. For example, 1,000 evaluated
        // candidates and 20 seeds give indices 981 to 1,000, and a count below the seed count
        // starts at 1.
        long index = Math.max(0L, checkpointState.evaluatedCandidates() - seeds.size());
        for (Expression seed : seeds) {
            interruptSignal().throwIfCancelled();
            Expression rounded = roundToDecimals(seed);
            Expression normalized = model == null
                    ? rounded : model.normalizeExpression(rounded);
            // A seed that fails screening is skipped even if it would score on raw rows.
            if (progressiveEvaluator.evaluate(normalized).isEmpty()) {
                continue;
            }
            Optional<FitnessEvaluation> fullEvaluation = fullEvaluator.evaluate(rounded);
            if (fullEvaluation.isPresent()) {
                archiveCandidate(
                        candidateWithComplexity(
                                rounded,
                                fullEvaluation.orElseThrow(),
                                progressiveEvaluator.complexityOf(normalized)),
                        ++index);
            }
        }
        // One forced publication after seeding makes the restored front visible at once, instead
        // of leaving it throttled behind the individual offers.
        if (!fullArchive.snapshot().isEmpty()) {
            publishArchiveUpdate(true);
        }
    }

    /**
     * Without low-complexity prioritization the ceiling is the maximum, and a fresh search starts
     * at 1. A resumed search starts at the highest restored complexity inside the valid range; for
     * example, complexities 3, 7 and 12 with a maximum of 10 give 7.
     */
    private int initialComplexityCeiling() {
        if (!configuration.prioritizeLowComplexityFormulas()) {
            return configuration.maximumComplexity();
        }
        if (checkpointState.evaluatedCandidates() == 0L) {
            return 1;
        }
        return fullArchive.snapshot().stream()
                .mapToInt(ParetoArchive.Entry::complexity)
                .filter(complexity -> complexity >= 1
                        && complexity <= configuration.maximumComplexity())
                .max()
                .orElse(1);
    }

    /**
     * Validates a batch in rounds. Each round takes at most cpuThreads candidates that the primary
     * archive would accept, all with different complexities, and defers the rest. Candidates the
     * archive rejects are dropped, and the loop ends when a round selects none. For example, with
     * 4 threads and complexities 5, 5, 7, 9, 11 and 13, the first round can take 5, 7, 9 and 11,
     * and the second 5 and 13 are rechecked against the updated archive.
     */
    private boolean archiveCandidates(
            List<EvolutionCoordinator.EvaluatedCandidate> batch,
            NormalizationModel model,
            FitnessEvaluator rawTrainingEvaluator,
            FitnessEvaluator fullTrainingEvaluator,
            ConstantOptimizer fullOptimizer,
            boolean normalized) {
        if (batch.isEmpty()) {
            return false;
        }
        boolean changed = false;
        ParetoArchive primaryArchive = normalized ? normalizedArchive : fullArchive;
        // The batch is not empty here, so the width is at least 1.
        int validationWidth = Math.min(configuration.cpuThreads(), batch.size());
        List<EvolutionCoordinator.EvaluatedCandidate> remaining = new ArrayList<>(batch);
        while (!remaining.isEmpty()) {
            List<PendingArchiveCandidate> archiveCandidates =
                    new ArrayList<>(validationWidth);
            List<EvolutionCoordinator.EvaluatedCandidate> deferred = new ArrayList<>();
            HashSet<Integer> complexitiesInBatch = new HashSet<>();
            for (EvolutionCoordinator.EvaluatedCandidate evaluated : remaining) {
                int complexity = evaluated.candidate().complexity();
                // A candidate is deferred, not rejected, when the round is full or its complexity
                // is already taken in this round.
                if (archiveCandidates.size() >= validationWidth
                        || complexitiesInBatch.contains(complexity)) {
                    deferred.add(evaluated);
                    continue;
                }
                // The provisional entry carries the objectives from screening. It is tagged
                // PROGRESSIVE_SAMPLE only in normalized mode, where those objectives are not raw
                // full-data scores.
                ParetoArchive.Entry provisional = toArchiveEntry(
                        evaluated.candidate(),
                        evaluated.evaluatedCount(),
                        normalized
                                ? ParetoArchive.EvaluationScope.PROGRESSIVE_SAMPLE
                                : ParetoArchive.EvaluationScope.FULL_DATASET);
                if (primaryArchive.wouldAccept(provisional)) {
                    archiveCandidates.add(
                            new PendingArchiveCandidate(evaluated, provisional));
                    complexitiesInBatch.add(complexity);
                }
            }
            remaining = deferred;
            if (archiveCandidates.isEmpty()) {
                break;
            }

            List<ValidatedArchiveCandidate> validatedCandidates = validateBatch(
                    archiveCandidates,
                    model,
                    rawTrainingEvaluator,
                    fullTrainingEvaluator,
                    fullOptimizer,
                    normalized);
            for (ValidatedArchiveCandidate validated : validatedCandidates) {
                if (validated == null) {
                    continue;
                }
                // In this method, normalized is the caller's model != null. Objectives here are
                // in normalized space and are tracked in normalizedArchive, while fullArchive
                // only ever receives the denormalized entry rescored on raw rows.
                if (normalized) {
                    normalizedArchive.offer(validated.provisional());
                }
                // The result only reflects fullArchive, so a change that only reaches
                // normalizedArchive does not count as an archive change.
                changed |= fullArchive.offer(toArchiveEntry(
                        validated.candidate(),
                        validated.evaluatedCount(),
                        ParetoArchive.EvaluationScope.FULL_DATASET));
            }
        }
        if (changed) {
            // Not forced, so frequent batches are limited to one publication per 150 ms.
            publishArchiveUpdate(false);
        }
        return changed;
    }

    /**
     * Runs validateCandidate for each pending candidate, in parallel when the worker executor is
     * usable and more than one thread is configured. Results are written into an index-aligned
     * array, so the returned list keeps the batch order and leaves out null results.
     */
    private List<ValidatedArchiveCandidate> validateBatch(
            List<PendingArchiveCandidate> archiveCandidates,
            NormalizationModel model,
            FitnessEvaluator rawTrainingEvaluator,
            FitnessEvaluator fullTrainingEvaluator,
            ConstantOptimizer fullOptimizer,
            boolean normalized) {
        if (archiveCandidates.isEmpty()) {
            return List.of();
        }
        ExecutorService executor = workerExecutor;
        // A missing or shut-down executor, for example after requestStop, falls back to validating
        // serially on the calling thread.
        int width = executor == null || executor.isShutdown()
                ? 1 : Math.min(configuration.cpuThreads(), archiveCandidates.size());
        AtomicReferenceArray<ValidatedArchiveCandidate> results =
                new AtomicReferenceArray<>(archiveCandidates.size());
        if (width == 1) {
            for (int index = 0; index < archiveCandidates.size(); index++) {
                results.set(index, validateCandidate(
                        archiveCandidates.get(index),
                        model,
                        rawTrainingEvaluator,
                        fullTrainingEvaluator,
                        fullOptimizer,
                        normalized));
            }
        } else {
            // Workers pull the next index from a shared counter, so a slow candidate does not hold
            // up work assigned to other workers.
            AtomicInteger next = new AtomicInteger();
            List<Future<?>> futures = new ArrayList<>(width);
            try {
                for (int worker = 0; worker < width; worker++) {
                    Runnable runnable = () -> {
                        int index;
                        while ((index = next.getAndIncrement())
                                < archiveCandidates.size()) {
                            results.set(index, validateCandidate(
                                    archiveCandidates.get(index),
                                    model,
                                    rawTrainingEvaluator,
                                    fullTrainingEvaluator,
                                    fullOptimizer,
                                    normalized));
                        }
                    };
                    // With the priority executor, this work is submitted as required work, not
                    // through the plain submit path.
                    futures.add(executor instanceof PrioritySearchExecutor priorityExecutor
                            ? priorityExecutor.submitRequired(runnable)
                            : executor.submit(runnable));
                }
                for (Future<?> future : futures) {
                    future.get();
                }
            } catch (InterruptedException error) {
                futures.forEach(future -> future.cancel(true));
                Thread.currentThread().interrupt();
                throw new CancellationException("Full-data validation interrupted");
            } catch (ExecutionException error) {
                futures.forEach(future -> future.cancel(true));
                throw unwrapWorkerFailure(error.getCause());
            } catch (RuntimeException error) {
                futures.forEach(future -> future.cancel(true));
                throw error;
            }
        }
        List<ValidatedArchiveCandidate> validated =
                new ArrayList<>(archiveCandidates.size());
        for (int index = 0; index < archiveCandidates.size(); index++) {
            ValidatedArchiveCandidate result = results.get(index);
            if (result != null) {
                validated.add(result);
            }
        }
        return List.copyOf(validated);
    }

    /**
     * Optimizes the candidate on the full training set. In raw mode that result is final. In
     * normalized mode it is denormalized, rounded and rescored on raw rows, and the method returns
     * null when raw scoring yields nothing.
     */
    private ValidatedArchiveCandidate validateCandidate(
            PendingArchiveCandidate pending,
            NormalizationModel model,
            FitnessEvaluator rawTrainingEvaluator,
            FitnessEvaluator fullTrainingEvaluator,
            ConstantOptimizer fullOptimizer,
            boolean normalized) {
        EvolutionCoordinator.EvaluatedCandidate evaluated = pending.evaluated();
        Candidate optimized = optimizeCandidate(
                evaluated.candidate(), fullTrainingEvaluator, fullOptimizer);
        if (!normalized) {
            return new ValidatedArchiveCandidate(
                    optimized,
                    evaluated.evaluatedCount(),
                    pending.provisional());
        }

        // The normalized path cannot run without a model, so a missing model throws instead of
        // archiving unconverted expressions.
        if (model == null) {
            throw new IllegalStateException(
                    "Normalized archive validation requires a normalization model");
        }
        Expression expression = roundToDecimals(
                model.denormalizeExpression(optimized.expression()));
        Optional<FitnessEvaluation> evaluation = rawTrainingEvaluator.evaluate(expression);
        if (evaluation.isEmpty()) {
            return null;
        }
        // The complexity comes from the normalized-space candidate, not from the denormalized
        // expression.
        Candidate validated = candidateWithComplexity(
                expression,
                evaluation.orElseThrow(),
                optimized.complexity());
        return new ValidatedArchiveCandidate(
                validated,
                evaluated.evaluatedCount(),
                pending.provisional());
    }

    /**
     * Refines constants on full data. With acceleration, LIGHTNING runs first, and a result with
     * zero nonlinear parameters is returned without POLISH. Each tier's output is kept only if
     * admissible within the current ceiling. If the polished form fails to rescore but LIGHTNING
     * changed the expression, the LIGHTNING form is rescored instead of returning the original
     * candidate.
     */
    private Candidate optimizeCandidate(
            Candidate candidate,
            FitnessEvaluator fullEvaluator,
            ConstantOptimizer fullOptimizer) {
        if (!configuration.constantOptimization().enabled()) {
            return candidate;
        }
        Expression current = candidate.expression();
        if (configuration.searchAcceleration()) {
            ConstantOptimizer.Result lightning = fullOptimizer.optimize(
                    current, ConstantOptimizationSettings.Tier.LIGHTNING);
            Expression accepted = admissibleOrFallback(
                    lightning.expression(), current, fullEvaluator, complexityCeiling);
            if (lightning.nonlinearParameters() == 0) {
                return reevaluatedOrFallback(accepted, candidate, fullEvaluator);
            }
            current = accepted;
        }
        ConstantOptimizer.Result polished = fullOptimizer.optimize(
                current, ConstantOptimizationSettings.Tier.POLISH);
        Expression accepted = admissibleOrFallback(
                polished.expression(), current, fullEvaluator, complexityCeiling);
        Candidate best = reevaluatedOrFallback(accepted, candidate, fullEvaluator);
        // Reference checks: best equals candidate only when rescoring failed, and current differs
        // from the original only when LIGHTNING produced a kept change.
        if (best == candidate && current != candidate.expression()) {
            return reevaluatedOrFallback(current, candidate, fullEvaluator);
        }
        return best;
    }

    /**
     * Rescores with the given evaluator and recomputes complexity. If evaluation is empty, the
     * original candidate is returned unchanged.
     */
    private Candidate reevaluatedOrFallback(
            Expression expression, Candidate fallback, FitnessEvaluator evaluator) {
        Optional<FitnessEvaluation> evaluation = evaluator.evaluate(expression);
        if (evaluation.isEmpty()) {
            return fallback;
        }
        return candidateWithComplexity(
                expression, evaluation.orElseThrow(), evaluator.complexityOf(expression));
    }

    /**
     * Rounds constants to the configured number of decimal places only when decimal precision is
     * enabled.
     */
    private Expression roundToDecimals(Expression expression) {
        ConstantOptimizationSettings settings = configuration.constantOptimization();
        return settings.decimalPrecisionEnabled()
                ? DecimalRounder.round(expression, settings.decimalPlaces())
                : expression;
    }

    /**
     * Used for seed rescoring. A successful offer triggers a throttled publication.
     */
    private void archiveCandidate(Candidate candidate, long index) {
        if (fullArchive.offer(
                toArchiveEntry(candidate, index, ParetoArchive.EvaluationScope.FULL_DATASET))) {
            publishArchiveUpdate(false);
        }
    }

    /**
     * Seeds the explorer from the union of fullArchive and neighborhoodArchive. It returns true
     * only when an explorer exists and the union is non-empty, which is what allows onProgress to
     * clear its change flag.
     */
    private boolean exploreNeighborhood() {
        ParetoNeighborhoodExplorer explorer = neighborhoodExplorer;
        if (explorer == null) {
            return false;
        }
        List<ParetoArchive.Entry> entries = combinedEntries();
        if (entries.isEmpty()) {
            return false;
        }
        explorer.seedFrom(entries, generation, evaluatedCandidates, complexityCeiling);
        return true;
    }

    private void refreshNeighborhood() {
        ParetoNeighborhoodExplorer explorer = neighborhoodExplorer;
        if (explorer != null) {
            explorer.reposition(generation, evaluatedCandidates, complexityCeiling);
        }
    }

    /**
     * Drains the explorer's finished candidates. An entry is kept only if it would join the union
     * front and neighborhoodArchive accepts it. Kept entries are also added to the temporary
     * union, so later candidates in the same drain compete against them.
     */
    private boolean mergeCompletedCandidates() {
        ParetoNeighborhoodExplorer explorer = neighborhoodExplorer;
        if (explorer == null) {
            return false;
        }
        boolean changed = false;
        ParetoArchive combined = combinedArchive();
        List<ParetoNeighborhoodExplorer.CompletedCandidate> completed =
                explorer.drainCompleted();
        for (ParetoNeighborhoodExplorer.CompletedCandidate completedCandidate : completed) {
            // The discovery index is the primary evaluation count the explorer reports for this
            // candidate, not the session's current count.
            ParetoArchive.Entry entry = toArchiveEntry(
                    completedCandidate.candidate(),
                    completedCandidate.primaryEvaluatedCandidate(),
                    ParetoArchive.EvaluationScope.FULL_DATASET);
            if (combined.wouldAccept(entry) && neighborhoodArchive.offer(entry)) {
                combined.offer(entry);
                explorer.recordRetained();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Closes the explorer, then merges what it has completed. The statistics line combines
     * explorer and priority-executor counters and is logged once per session.
     */
    private void finishOpportunisticSearch() {
        ParetoNeighborhoodExplorer explorer = neighborhoodExplorer;
        if (explorer == null) {
            return;
        }
        explorer.close();
        mergeCompletedCandidates();
        if (statisticsLogged.compareAndSet(false, true)) {
            ParetoNeighborhoodExplorer.Statistics statistics =
                    explorer.statistics();
            PrioritySearchExecutor.Statistics priorityStatistics =
                    prioritySearchExecutor.getStatistics();
            logMessage(SearchLogLevel.INFO,
                    "Opportunistic Pareto search: submitted/completed/cancelled/failed=" +
                    statistics.submitted() + "/" + statistics.completed() + "/" +
                    statistics.cancelled() + "/" + statistics.failed() +
                    ", duplicates/rejected=" + statistics.duplicate() +
                    "/" + statistics.rejected() +
                    ", polish-attempts=" + statistics.polishAttempts() +
                    ", retained=" + statistics.retained() +
                    ", primary/required/bonus-dispatches=" +
                    priorityStatistics.primarySubmitted() + "/" +
                    priorityStatistics.requiredSubmitted() + "/" +
                    priorityStatistics.bonusSubmitted());
        }
    }

    /**
     * Builds a new union archive from the two long-lived archives without changing either of them.
     * normalizedArchive is never part of it.
     */
    private ParetoArchive combinedArchive() {
        ParetoArchive combined = new ParetoArchive(archiveCapacity);
        ArrayList<ParetoArchive.Entry> entries = new ArrayList<>(fullArchive.snapshot());
        entries.addAll(neighborhoodArchive.snapshot());
        combined.replaceEntries(entries);
        return combined;
    }

    private List<ParetoArchive.Entry> combinedEntries() {
        return combinedArchive().snapshot();
    }

    /**
     * Copies the candidate's fields into an entry stamped with the current clock time. Negative
     * discovery indices are clamped to zero.
     */
    private ParetoArchive.Entry toArchiveEntry(
            Candidate candidate,
            long discoveredCandidate,
            ParetoArchive.EvaluationScope evaluationScope) {
        return new ParetoArchive.Entry(
                candidate.expression(),
                candidate.canonicalForm(),
                candidate.complexity(),
                candidate.objective(),
                candidate.displayValue(),
                candidate.diagnostics(),
                candidate.semanticHash(),
                Math.max(0L, discoveredCandidate),
                now(),
                evaluationScope);
    }

    private static Candidate candidateFromEvaluation(
            Expression expression, FitnessEvaluation evaluation, FitnessEvaluator evaluator) {
        return candidateWithComplexity(
                expression,
                evaluation,
                evaluator.complexityOf(expression));
    }

    private static Candidate candidateWithComplexity(
            Expression expression, FitnessEvaluation evaluation, int complexity) {
        return buildCandidate(
                expression,
                expression.canonicalForm(),
                evaluation,
                complexity);
    }

    /**
     * Diagnostics are reduced to five named metrics. Case errors and the semantic hash are passed
     * through from the evaluation.
     */
    private static Candidate buildCandidate(
            Expression expression,
            String canonicalForm,
            FitnessEvaluation evaluation,
            int complexity) {
        return new Candidate(
                expression,
                canonicalForm,
                evaluation.objectiveValue(),
                complexity,
                evaluation.displayValue(),
                diagnosticsMetrics(evaluation.diagnostics()),
                evaluation.caseErrors(),
                evaluation.semanticHash());
    }

    /**
     * Sends the union front to listeners. Non-forced calls within 150 ms of the previous
     * publication are dropped. Test objectives are attached only while live reporting is enabled
     * and a test evaluator exists.
     */
    private void publishArchiveUpdate(boolean force) {
        long now = System.nanoTime();
        if (!force && now - lastArchiveUpdateNanos < archiveUpdateIntervalNanos) {
            return;
        }
        lastArchiveUpdateNanos = now;
        FitnessEvaluator liveEvaluator = liveTestObjectivesEnabled ? testEvaluator : null;
        // Explorer results are merged first so the published front includes work finished since
        // the last merge.
        mergeCompletedCandidates();
        List<ParetoArchive.Entry> entries = combinedEntries();
        fillLiveObjectives(entries, liveEvaluator);
        List<SearchSolution> solutions = entries.stream()
                .map(entry -> toSearchSolution(entry, liveEvaluator))
                .toList();
        emitEvent(new ParetoUpdateEvent(id(), now(), solutions, true));
    }

    /**
     * Pre-computes test objectives in parallel for union entries that are not cached yet. With
     * fewer than two missing entries or a single thread, it does nothing, and toSearchSolution
     * fills the cache serially instead.
     */
    private void fillLiveObjectives(
            List<ParetoArchive.Entry> entries, FitnessEvaluator liveEvaluator) {
        ExecutorService executor = workerExecutor;
        if (liveEvaluator == null || executor == null || executor.isShutdown()) {
            return;
        }
        List<ParetoArchive.Entry> missing = entries.stream()
                .filter(entry -> !liveObjectiveCache.containsKey(entry.canonicalFormula()))
                .toList();
        int width = Math.min(configuration.cpuThreads(), missing.size());
        if (width < 2) {
            return;
        }
        AtomicInteger next = new AtomicInteger();
        List<Future<?>> futures = new ArrayList<>(width);
        try {
            for (int worker = 0; worker < width; worker++) {
                futures.add(executor.submit(() -> {
                    int index;
                    while ((index = next.getAndIncrement()) < missing.size()) {
                        cacheLiveObjective(missing.get(index), liveEvaluator);
                    }
                }));
            }
            for (Future<?> future : futures) {
                future.get();
            }
        } catch (InterruptedException error) {
            futures.forEach(future -> future.cancel(true));
            Thread.currentThread().interrupt();
            throw new CancellationException("Live test evaluation interrupted");
        } catch (ExecutionException error) {
            futures.forEach(future -> future.cancel(true));
            throw unwrapWorkerFailure(error.getCause());
        } catch (RuntimeException error) {
            futures.forEach(future -> future.cancel(true));
            throw error;
        }
    }

    /**
     * A formula whose test evaluation is empty is stored as NaN, so it is not evaluated again.
     * toSearchSolution then reports no live objective for it.
     */
    private void cacheLiveObjective(
            ParetoArchive.Entry entry, FitnessEvaluator liveEvaluator) {
        if (liveObjectiveCache.containsKey(entry.canonicalFormula())) {
            return;
        }
        Optional<FitnessEvaluation> evaluation = liveEvaluator.evaluate(entry.expression());
        liveObjectiveCache.put(
                entry.canonicalFormula(),
                evaluation.map(FitnessEvaluation::objectiveValue).orElse(Double.NaN));
    }

    /**
     * Converts an archive entry into the public solution. Its id is a name-based UUID built from
     * the search id and canonical formula, so the same formula keeps the same id across every
     * update of this search.
     */
    private SearchSolution toSearchSolution(
            ParetoArchive.Entry entry, FitnessEvaluator liveEvaluator) {
        Optional<Double> liveObjective = Optional.empty();
        if (liveEvaluator != null) {
            Double cached = liveObjectiveCache.get(entry.canonicalFormula());
            if (cached == null) {
                cacheLiveObjective(entry, liveEvaluator);
                cached = liveObjectiveCache.get(entry.canonicalFormula());
            }
            // Only finite cached values become live objectives, so NaN markers and infinite scores
            // are hidden.
            if (cached != null && Double.isFinite(cached)) {
                liveObjective = Optional.of(cached);
            }
        }
        LinkedHashMap<String, Object> diagnostics =
                new LinkedHashMap<>(entry.diagnostics());
        // Adds the entry's display value to a copy of its diagnostics. The archive's own map is
        // not modified.
        diagnostics.put("selected_metric_value", entry.displayValue());
        String explanation = entry.canonicalFormula();
        return new SearchSolution(
                UUID.nameUUIDFromBytes(
                        (id() + ":" + entry.canonicalFormula())
                                .getBytes(StandardCharsets.UTF_8)),
                CytenorEngine.NAME,
                CytenorEngine.VERSION,
                entry.expression(),
                entry.canonicalFormula(),
                explanation,
                entry.complexity(),
                entry.objective(),
                liveObjective,
                Map.copyOf(diagnostics),
                entry.discoveredAt(),
                entry.evaluatedCandidate(),
                SearchSolution.EvaluationScope.FULL_DATASET,
                List.of(),
                Optional.empty());
    }

    /**
     * Cancellations and Errors are thrown directly. Other runtime exceptions are returned for the
     * caller to throw, and checked failures are wrapped in IllegalStateException.
     */
    private static RuntimeException unwrapWorkerFailure(Throwable failure) {
        if (failure instanceof CancellationException cancellation) {
            throw cancellation;
        }
        if (failure instanceof RuntimeException runtimeException) {
            return runtimeException;
        }
        if (failure instanceof Error error) {
            throw error;
        }
        return new IllegalStateException("Live test evaluation worker failed", failure);
    }

    private static Map<String, Double> diagnosticsMetrics(FitnessDiagnostics diagnostics) {
        return Map.of(
                "rmse", diagnostics.rmse(),
                "mae", diagnostics.mae(),
                "r_squared", diagnostics.rSquared(),
                "pearson_correlation", diagnostics.pearsonCorrelation(),
                "maximum_absolute_error", diagnostics.maximumAbsoluteError());
    }

    /**
     * Publishes counters, throughput, row counts and the lowest objective on the union front. The
     * front's size is its public solution count, and an empty front gives an empty best value.
     */
    private void publishProgress() {
        // Elapsed time is floored at one nanosecond so the division cannot be by zero.
        double elapsedSeconds = Math.max(
                1.0e-9, (System.nanoTime() - startNanos) / 1_000_000_000.0);
        // Only this run's work counts. For example, resuming at 10,000 candidates and reaching
        // 13,000 after 30 seconds gives 100 candidates per second.
        double throughput = Math.max(0L, evaluatedCandidates - initialEvaluatedCandidates)
                / elapsedSeconds;
        List<ParetoArchive.Entry> publicEntries = combinedEntries();
        OptionalDouble best = publicEntries.stream()
                .mapToDouble(ParetoArchive.Entry::objective)
                .min();
        emitEvent(new SearchProgressEvent(
                id(), now(), generation, evaluatedCandidates, throughput,
                progressiveRows, fullTrainingRows, best, publicEntries.size()));
    }

    /**
     * Stores the expressions of fullArchive with the counters and the context digest. Before the
     * search is ready, it re-saves the restored seeds so an early checkpoint, for example on
     * cancellation, does not replace them with an empty archive.
     */
    private void saveCheckpoint() {
        List<Expression> seeds = !searchReady && checkpointState != null
                ? checkpointState.seedExpressions()
                : fullArchive.snapshot().stream()
                        .map(ParetoArchive.Entry::expression)
                        .toList();
        SearchCheckpoint checkpoint = CheckpointCodec.create(
                now(),
                configuration.randomSeed(),
                evaluatedCandidates,
                generation,
                seeds,
                contextDigest);
        latestCheckpoint.set(checkpoint);
        emitEvent(new SearchCheckpointEvent(id(), now(), checkpoint));
    }

    /**
     * Hashes every setting that changes what a checkpoint means. Column order and numeric settings
     * are included as written, doubles use exact hex forms, and function lists and complexity maps
     * are sorted so set and map iteration order cannot change the digest. Values not fed here,
     * such as cpuThreads, timeLimit and candidateBudget, can change without invalidating a
     * checkpoint.
     */
    private static String computeContextDigest(
            SearchRequest request, CytenorConfiguration configuration) {
        MessageDigest digest = newSha256Digest();
        // The schema label and the strategy name below are fixed strings. Changing either one
        // makes every earlier checkpoint fail to match.
        updateWithNamedValue(digest, "signature_schema", "cytenor-search-context-v4");
        updateWithNamedValue(
                digest,
                "dataset_content_sha256",
                request.dataset().fingerprint().contentSha256());
        updateWithNamedValue(digest, "dataset_row_count",
                Long.toString(request.dataset().rowCount()));
        updateWithNamedValue(digest, "effective_search_row_count",
                Long.toString(request.limits().effectiveRowCount(
                        request.dataset().rowCount())));
        updateWithNamedValue(digest, "target_column_id",
                request.configuration().targetColumnId().toString());
        List<UUID> inputs = request.configuration().inputColumnIds();
        updateWithNamedValue(digest, "input_column_count",
                Integer.toString(inputs.size()));
        for (int index = 0; index < inputs.size(); index++) {
            updateWithNamedValue(digest, "input_column_" + index, inputs.get(index).toString());
        }
        updateWithNamedValue(digest, "metric", configuration.metricId());

        TrainTestConfiguration split = request.configuration().trainTest();
        updateWithNamedValue(digest, "split_mode", split.mode().name());
        updateWithNamedValue(digest, "split_training_fraction",
                Double.toHexString(split.trainingFraction()));
        updateWithNamedValue(digest, "split_fixed_training_rows",
                Long.toString(split.fixedTrainingRows()));
        updateWithNamedValue(digest, "split_sample_method", split.sampleMethod().name());
        updateWithNamedValue(digest, "split_random_seed", Long.toString(split.randomSeed()));
        updateWithNamedValue(digest, "normalize_dataset",
                Boolean.toString(configuration.normalizeDataset()));
        updateWithNamedValue(digest, "maximum_history_size",
                Integer.toString(configuration.maximumHistorySize()));
        updateWithNamedValue(digest, "island_catalog_strategy", "diversified_v1");

        updateWithNamedValue(digest, "maximum_complexity",
                Integer.toString(configuration.maximumComplexity()));
        updateWithNamedValue(digest, "maximum_depth",
                Integer.toString(configuration.maximumDepth()));
        updateWithNamedValue(digest, "maximum_occurrences_per_variable",
                Integer.toString(configuration.maximumOccurrencesPerVariable()));
        updateWithNamedValue(digest, "minimum_distinct_variables",
                Integer.toString(configuration.minimumDistinctVariables()));
        updateWithNamedValue(digest, "maximum_distinct_variables",
                Integer.toString(configuration.maximumDistinctVariables()));
        updateWithNamedValue(digest, "minimum_constants",
                Integer.toString(configuration.minimumConstants()));
        updateWithNamedValue(digest, "maximum_constants",
                Integer.toString(configuration.maximumConstants()));
        updateWithNamedValue(digest, "force_all_variables",
                Boolean.toString(configuration.forceAllVariables()));
        updateWithNamedValue(digest, "integer_constants_only",
                Boolean.toString(configuration.integerConstantsOnly()));

        updateWithNamedValue(digest, "random_seed",
                Long.toString(configuration.randomSeed()));
        updateWithNamedValue(digest, "evaluation_strategy",
                configuration.evaluationStrategy().optionValue());
        updateWithNamedValue(digest, "initial_sample_fraction",
                Double.toHexString(configuration.initialSampleFraction()));
        updateWithNamedValue(digest, "minimum_sample_size",
                Integer.toString(configuration.minimumSampleSize()));
        updateWithNamedValue(digest, "maximum_sample_size",
                Integer.toString(configuration.sampleSize()));
        updateWithNamedValue(digest, "screening_margin",
                Double.toHexString(configuration.screeningMargin()));
        updateWithNamedValue(digest, "search_acceleration",
                Boolean.toString(configuration.searchAcceleration()));
        ConstantOptimizationSettings constant = configuration.constantOptimization();
        updateWithNamedValue(digest, "constant_optimization",
                Boolean.toString(constant.enabled()));
        updateWithNamedValue(digest, "constant_linear_scaling",
                Boolean.toString(constant.linearScaling()));
        updateWithNamedValue(digest, "constant_variable_projection",
                Boolean.toString(constant.variableProjection()));
        updateWithNamedValue(digest, "constant_automatic_differentiation",
                Boolean.toString(constant.automaticDifferentiation()));
        updateWithNamedValue(digest, "constant_multi_fidelity",
                Boolean.toString(constant.multiFidelity()));
        updateWithNamedValue(digest, "constant_sample_s0",
                Integer.toString(constant.sampleRows0()));
        updateWithNamedValue(digest, "constant_sample_s1",
                Integer.toString(constant.sampleRows1()));
        updateWithNamedValue(digest, "constant_sample_s2",
                Integer.toString(constant.sampleRows2()));
        updateWithNamedValue(digest, "constant_lm_short",
                Integer.toString(constant.shortIterations()));
        updateWithNamedValue(digest, "constant_lm_deep",
                Integer.toString(constant.deepIterations()));
        updateWithNamedValue(digest, "constant_lm_polish",
                Integer.toString(constant.polishIterations()));
        updateWithNamedValue(digest, "constant_advanced_fraction",
                Double.toHexString(constant.advancedPromotionFraction()));
        updateWithNamedValue(digest, "constant_semantic_proposals",
                Integer.toString(constant.semanticProposals()));
        updateWithNamedValue(digest, "constant_search_starts",
                Integer.toString(constant.searchStarts()));
        updateWithNamedValue(digest, "constant_polish_starts",
                Integer.toString(constant.polishStarts()));
        updateWithNamedValue(digest, "constant_gradient_tolerance",
                Double.toHexString(constant.gradientTolerance()));
        updateWithNamedValue(digest, "constant_step_tolerance",
                Double.toHexString(constant.stepTolerance()));
        updateWithNamedValue(digest, "constant_rank_tolerance",
                Double.toHexString(constant.rankTolerance()));
        updateWithNamedValue(digest, "constant_regularization",
                Double.toHexString(constant.regularization()));
        updateWithNamedValue(digest, "constant_maximum_coefficient",
                Double.toHexString(constant.maximumCoefficient()));
        updateWithNamedValue(digest, "constant_maximum_condition",
                Double.toHexString(constant.maximumConditionEstimate()));
        updateWithNamedValue(digest, "constant_maximum_step",
                Double.toHexString(constant.maximumStepNorm()));
        updateWithNamedValue(digest, "constant_maximum_nonlinear",
                Integer.toString(constant.maximumNonlinearParameters()));
        updateWithNamedValue(digest, "constant_maximum_rejected_steps",
                Integer.toString(constant.maximumRejectedSteps()));
        updateWithNamedValue(digest, "constant_maximum_numerical_failures",
                Integer.toString(constant.maximumNumericalFailures()));
        updateWithNamedValue(digest, "constant_cache_enabled",
                Boolean.toString(constant.cacheEnabled()));
        updateWithNamedValue(digest, "constant_cache_size",
                Integer.toString(constant.cacheSize()));
        updateWithNamedValue(digest, "constant_derivative_fallback",
                Boolean.toString(constant.derivativeFreeFallback()));
        updateWithNamedValue(digest, "constant_final_simplification",
                Boolean.toString(constant.finalSimplification()));
        updateWithNamedValue(digest, "constant_simplification_tolerance",
                Double.toHexString(constant.simplificationTolerance()));
        updateWithNamedValue(digest, "constant_decimal_precision_enabled",
                Boolean.toString(constant.decimalPrecisionEnabled()));
        updateWithNamedValue(digest, "constant_decimal_places",
                Integer.toString(constant.decimalPlaces()));

        // Sorted by name so the digest does not depend on the configuration's collection order.
        List<String> functions = configuration.enabledFunctions().stream().sorted().toList();
        updateWithNamedValue(digest, "enabled_function_count",
                Integer.toString(functions.size()));
        for (int index = 0; index < functions.size(); index++) {
            updateWithNamedValue(digest, "enabled_function_" + index, functions.get(index));
        }
        List<Map.Entry<String, Integer>> complexities = configuration.functionComplexities()
                .entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .toList();
        updateWithNamedValue(digest, "function_complexity_count",
                Integer.toString(complexities.size()));
        for (int index = 0; index < complexities.size(); index++) {
            Map.Entry<String, Integer> complexity = complexities.get(index);
            updateWithNamedValue(digest, "function_complexity_id_" + index, complexity.getKey());
            updateWithNamedValue(digest, "function_complexity_value_" + index,
                    Integer.toString(complexity.getValue()));
        }
        // Lowercase hex string of the SHA-256 result.
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The catch only runs if the runtime lacks SHA-256. It turns that case into an unchecked
     * exception.
     */
    private static MessageDigest newSha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(
                    "The Java runtime does not provide SHA-256", error);
        }
    }

    /**
     * Hashes the name and then the value, each with a length prefix, so different splits between
     * names and values cannot produce the same byte stream.
     */
    private static void updateWithNamedValue(MessageDigest digest, String name, String value) {
        updateWithValue(digest, name);
        updateWithValue(digest, value);
    }

    /**
     * Writes a four-byte big-endian length, then the UTF-8 bytes. For example, "ab" then "c"
     * hashes 00 00 00 02 61 62 00 00 00 01 63, which differs from "a" then "bc". A null value
     * throws.
     */
    private static void updateWithValue(MessageDigest digest, String value) {
        byte[] bytes = Objects.requireNonNull(value, "checkpoint context value")
                .getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }

    /**
     * Does nothing once the search is terminal. A graceful cancellation writes a checkpoint first,
     * but only after validation has produced a configuration and digest.
     */
    private void cancelSearch() {
        if (stateMachine.getCurrent().isTerminal()) {
            return;
        }
        if (!forcedStop && contextDigest != null && configuration != null) {
            runBestEffort("write the cancellation checkpoint", this::saveCheckpoint);
        }
        finishSearch(SearchState.CANCELLED, "Search cancelled", "Search cancelled");
    }

    /**
     * Finishes a deadline-ended search as COMPLETED after a final archive publication, progress
     * event and checkpoint, each attempted independently. An explicit stop detected between those
     * steps switches the outcome to CANCELLED.
     */
    private void completeAtTimeLimit() {
        if (stateMachine.getCurrent().isTerminal()) {
            return;
        }
        runBestEffort("publish the time-limit archive", () -> {
            // Finalization mode lets the test evaluator run past the deadline while this
            // publication happens.
            finalizingArchive = true;
            try {
                publishArchiveUpdate(true);
            } finally {
                finalizingArchive = false;
            }
        });
        if (isCancellationRequested()) {
            cancelSearch();
            return;
        }
        runBestEffort("publish final time-limit progress", this::publishProgress);
        runBestEffort("write the time-limit checkpoint", this::saveCheckpoint);
        if (isCancellationRequested()) {
            cancelSearch();
            return;
        }
        finishSearch(
                SearchState.COMPLETED,
                "Search time limit reached", "Search time limit reached");
    }

    /**
     * An explicit stop takes priority over the deadline. Any other cancellation that happens
     * before the deadline also ends as CANCELLED.
     */
    private void finishAfterTimeLimitCheck() {
        if (isCancellationRequested()) {
            cancelSearch();
        } else if (isTimeLimitExceeded()) {
            completeAtTimeLimit();
        } else {
            cancelSearch();
        }
    }

    /**
     * Called from start() on the caller's thread. shutdownNow also discards the control task if it
     * was already queued.
     */
    private void failSearch(RuntimeException error) {
        finishSearch(SearchState.FAILED, describeError(error), describeError(error));
        controlExecutor.shutdownNow();
    }

    private void announceState(SearchState target, String message) {
        SearchState previous = stateMachine.transition(target);
        emitEvent(new SearchStateChangedEvent(id(), now(), previous, target, message));
    }

    /**
     * Moves the state only when the machine allows it, emits the change only in that case, and
     * reports whether it happened.
     */
    private boolean transitionIfAllowed(SearchState target, String message) {
        Optional<SearchState> previous = stateMachine.transitionOptional(target);
        previous.ifPresent(state -> emitEvent(
                new SearchStateChangedEvent(id(), now(), state, target, message)));
        return previous.isPresent();
    }

    /**
     * Ends the search with a given terminal state. A refused transition returns false and
     * publishes nothing, so concurrent terminal paths such as forceStop and the control thread
     * produce one summary.
     */
    private boolean finishSearch(SearchState target, String eventMessage, String summaryMessage) {
        Optional<SearchState> previous = stateMachine.transitionOptional(target);
        if (previous.isEmpty()) {
            return false;
        }
        emitEvent(new SearchStateChangedEvent(
                id(), now(), previous.orElseThrow(), target, eventMessage));
        List<SearchSolution> solutions = finalSolutionList(target);
        Instant completedAt = now();
        // The context clock could read earlier than at start, so the completion time is clamped to
        // the start time.
        if (completedAt.isBefore(startTime)) {
            completedAt = startTime;
        }
        completionFuture.complete(new SearchSummary(
                id(),
                target,
                startTime,
                completedAt,
                evaluatedCandidates,
                solutions,
                checkpoint(),
                summaryMessage));
        return true;
    }

    /**
     * Builds the final solutions from the union front after a last explorer merge. Test objectives
     * are only included for COMPLETED or gracefully CANCELLED searches. If conversion fails, it
     * retries without test objectives, and if that also fails it returns an empty list.
     */
    private List<SearchSolution> finalSolutionList(SearchState target) {
        ParetoNeighborhoodExplorer explorer = neighborhoodExplorer;
        if (explorer != null) {
            explorer.close();
            mergeCompletedCandidates();
        }
        boolean completeAndReportTestObjectives = testEvaluator != null
                && (target == SearchState.COMPLETED
                || (target == SearchState.CANCELLED && !forcedStop));
        FitnessEvaluator finalTestEvaluator = completeAndReportTestObjectives
                ? testEvaluator : null;
        // Lets the shouldStopNow-based test evaluator run to completion, even though the stop
        // token or deadline would otherwise abort it.
        finalizingArchive = completeAndReportTestObjectives;
        try {
            return combinedEntries().stream()
                    .map(entry -> toSearchSolution(entry, finalTestEvaluator))
                    .toList();
        } catch (RuntimeException error) {
            if (!(error instanceof CancellationException)) {
                log.warn("Final test-objective reporting failed; completing with training objectives",
                        error);
            }
            try {
                return combinedEntries().stream()
                        .map(entry -> toSearchSolution(entry, null))
                        .toList();
            } catch (RuntimeException fallbackError) {
                log.warn("Final archive conversion failed; completing with an empty solution list",
                        fallbackError);
                return List.of();
            }
        } finally {
            finalizingArchive = false;
        }
    }

    /**
     * Runs a finishing step whose runtime failure should only be logged. Errors still propagate.
     */
    private void runBestEffort(String operation, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException error) {
            log.warn("Unable to {} before terminating the search", operation, error);
        }
    }

    /**
     * Forced stops and thread interrupts always count. The stop tokens and the deadline count only
     * outside finalization.
     */
    private boolean shouldStopNow() {
        return forcedStop || Thread.currentThread().isInterrupted() || (!finalizingArchive && (
                stopSignal.getToken().isCancelled()
                        || request.cancellationToken().isCancelled()
                        || isTimeLimitExceeded()));
    }

    private void logMessage(SearchLogLevel level, String message) {
        emitEvent(new SearchLogEvent(id(), now(), level, CytenorEngine.NAME, message));
    }

    /**
     * A failing listener is logged and reported but never stops the search. A broken sink
     * therefore cannot trigger the failure path.
     */
    private void emitEvent(SearchEvent event) {
        try {
            eventSink.emit(event);
        } catch (RuntimeException error) {
            log.warn("Search event sink rejected {}", event.getClass().getSimpleName(), error);
            reportError(error);
        }
    }

    /**
     * Catches even Errors from the explorer cleanup so the caller can still reach a terminal
     * state.
     */
    private void recoverFromFailure() {
        try {
            finishOpportunisticSearch();
        } catch (Throwable error) {
            log.warn("Unable to finalize opportunistic search after a failure", error);
            reportError(error);
        }
    }

    /**
     * Returns a live view rather than a snapshot. Each check calls shouldAbort again, so stops and
     * the deadline are seen as they happen.
     */
    private CancellationToken interruptSignal() {
        return this::shouldAbort;
    }

    /**
     * Includes the interrupt flag of the calling thread, so an interrupted worker or control
     * thread counts as a cancellation.
     */
    private boolean isCancellationRequested() {
        return stopSignal.getToken().isCancelled()
                || request.cancellationToken().isCancelled()
                || Thread.currentThread().isInterrupted();
    }

    private boolean shouldAbort() {
        return isCancellationRequested() || isTimeLimitExceeded();
    }

    private boolean isTimeLimitExceeded() {
        return deadlineNanos != Long.MAX_VALUE && System.nanoTime() >= deadlineNanos;
    }

    /**
     * Zero means no deadline. An expired deadline therefore returns one nanosecond instead, so it
     * is never read as unlimited.
     */
    private java.time.Duration remainingTimeout() {
        if (deadlineNanos == Long.MAX_VALUE) {
            return java.time.Duration.ZERO;
        }
        return java.time.Duration.ofNanos(Math.max(1L, deadlineNanos - System.nanoTime()));
    }

    /**
     * A zero limit, a limit too large for a long number of nanoseconds, and a deadline that
     * overflows when added to the start all mean no deadline.
     */
    private static long deadlineAfter(long startedAtNanos, java.time.Duration limit) {
        if (limit.isZero()) {
            return Long.MAX_VALUE;
        }
        long limitNanos;
        try {
            limitNanos = limit.toNanos();
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
        try {
            return Math.addExact(startedAtNanos, limitNanos);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    private Instant now() {
        return context.clock().instant();
    }

    /**
     * The first eight characters of the UUID string, which are the first eight hex digits, are
     * used in thread names.
     */
    private String shortSessionId() {
        return id().toString().substring(0, 8);
    }

    /**
     * Runs at the end of runSearch on the control thread. The pools are interrupted and given up
     * to 500 ms each, and the control executor only gets a graceful shutdown because it is running
     * this code.
     */
    private void shutdownWorkers() {
        ExecutorService coefficients = coefficientExecutor;
        if (coefficients != null) {
            coefficients.shutdownNow();
            try {
                coefficients.awaitTermination(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
        ExecutorService workers = workerExecutor;
        if (workers != null) {
            workers.shutdownNow();
            try {
                workers.awaitTermination(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
        controlExecutor.shutdown();
    }

    /**
     * Threads are numbered from 1 after the prefix. Uncaught failures are logged and forwarded to
     * the failure sink, so worker crashes are not silently lost.
     */
    private ThreadFactory createThreadFactory(String prefix, boolean daemon) {
        AtomicInteger sequence = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + sequence.incrementAndGet());
            thread.setDaemon(daemon);
            thread.setUncaughtExceptionHandler((uncaughtThread, error) -> {
                log.error("Uncaught CytenorEngine worker failure", error);
                reportError(error);
            });
            return thread;
        };
    }

    /**
     * A failure of the failure sink is swallowed so error reporting can never fail a finishing
     * path.
     */
    private void reportError(Throwable error) {
        try {
            failureSink.accept(error);
        } catch (Throwable ignored) {
            // Failures of the failure sink itself are ignored.
        }
    }

    /**
     * Uses the exception message, or the exception's simple class name when the message is null or
     * blank.
     */
    private static String describeError(Throwable error) {
        String message = error.getMessage();
        return message == null || message.isBlank()
                ? error.getClass().getSimpleName() : message;
    }

    /**
     * test is null when the split produced fewer than two test rows.
     */
    private record PreparedData(
            RegressionDataset fullTraining,
            RegressionDataset test) {
    }

    /**
     * Pairs a batch candidate with its provisional entry. The entry is what wouldAccept checked,
     * and in normalized mode it is what normalizedArchive receives.
     */
    private record PendingArchiveCandidate(
            EvolutionCoordinator.EvaluatedCandidate evaluated,
            ParetoArchive.Entry provisional) {
    }

    /**
     * candidate holds the full-data, raw-unit result that fullArchive receives, while provisional
     * still holds the screening-scope entry.
     */
    private record ValidatedArchiveCandidate(
            Candidate candidate,
            long evaluatedCount,
            ParetoArchive.Entry provisional) {
    }
}
