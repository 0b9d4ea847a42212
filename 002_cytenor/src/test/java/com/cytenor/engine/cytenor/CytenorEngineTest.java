/*
 * Starts real searches through CytenorEngine.start, on small in-memory snapshots with an input
 * column x and a target column y, and checks each run's SearchSummary and collected events. Every
 * run uses random seed 7, the SMALL options and the rmse objective. Each run gets a fresh engine
 * on a temporary directory, and the test blocks on the handle's completion stage. The tests cover
 * the order of state changes, budgets and time limits, stopping, train/test splits, resuming from
 * a checkpoint, seeds, lagged series, normalization, constraints on the result, and requests that
 * fail validation.
 */
package com.cytenor.engine.cytenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenor.domain.dataset.ColumnMetadata;
import com.cytenor.domain.dataset.DatasetSnapshot;
import com.cytenor.domain.dataset.SampleMethod;
import com.cytenor.domain.dataset.SplitMode;
import com.cytenor.domain.dataset.TrainTestConfiguration;
import com.cytenor.engine.api.CommonConstraints;
import com.cytenor.engine.api.EngineContext;
import com.cytenor.engine.api.EngineEnvironment;
import com.cytenor.engine.api.option.OptionValues;
import com.cytenor.engine.api.search.CancellationToken;
import com.cytenor.engine.api.search.ParetoUpdateEvent;
import com.cytenor.engine.api.search.SearchCheckpoint;
import com.cytenor.engine.api.search.SearchConfiguration;
import com.cytenor.engine.api.search.SearchEvent;
import com.cytenor.engine.api.search.SearchHandle;
import com.cytenor.engine.api.search.SearchLimits;
import com.cytenor.engine.api.search.SearchLogEvent;
import com.cytenor.engine.api.search.SearchLogLevel;
import com.cytenor.engine.api.search.SearchProgressEvent;
import com.cytenor.engine.api.search.SearchRequest;
import com.cytenor.engine.api.search.SearchSolution;
import com.cytenor.engine.api.search.SearchState;
import com.cytenor.engine.api.search.SearchStateChangedEvent;
import com.cytenor.engine.api.search.SearchSummary;
import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.BinaryOperator;
import com.cytenor.expression.ConstantExpression;
import com.cytenor.expression.Expression;
import com.cytenor.expression.VariableExpression;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.LongStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Searches through CytenorEngine as a host starts them, on small data and small budgets. */
class CytenorEngineTest {
    /**
     * Random ids are drawn once per class load. Y is the target and X is the only input.
     */
    private static final UUID X = UUID.randomUUID();
    private static final UUID Y = UUID.randomUUID();
    /** A small population on two islands keeps the searches short and alike on any machine. */
    private static final Map<String, Object> SMALL = Map.of("population_size", 128, "island_count", 2);

    /**
     * JUnit supplies a fresh directory to each test, and it serves as the engine environment's
     * directory.
     */
    @TempDir
    Path directory;

    /**
     * The list is thread-safe, so the listener can append from whichever thread the engine uses
     * while the test reads it. Searches within one test share the list unless it is cleared.
     */
    private final List<SearchEvent> events = new CopyOnWriteArrayList<>();

    /** y = 2.5 x^2 - x + 1 on 40 points in [-2, 2]. */
    private static DatasetSnapshot quadratic() {
        return quadratic(2.5, -1.0, 1.0);
    }

    /** y = a x^2 + b x + c on 40 points in [-2, 2]. */
    private static DatasetSnapshot quadratic(double a, double b, double c) {
        int rows = 40;
        double[] x = new double[rows];
        double[] y = new double[rows];
        for (int row = 0; row < rows; row++) {
            // x runs evenly from -2 at row 0 to 2 at row 39, in steps of 4/39.
            x[row] = -2.0 + 4.0 * row / (rows - 1);
            y[row] = a * x[row] * x[row] + b * x[row] + c;
        }
        return snapshot(x, y);
    }

    private static DatasetSnapshot snapshot(double[] x, double[] y) {
        // The columns are stored in the order x, y, each with its data array.
        return new DatasetSnapshot(List.of(new ColumnMetadata(X, "x"), new ColumnMetadata(Y, "y")), List.of(x, y));
    }

    private static SearchConfiguration.SearchConfigurationBuilder configuration(
            Consumer<CommonConstraints.CommonConstraintsBuilder> constraints) {
        // The seed is set before the test's own constraints, so a test can add limits but keeps
        // seed 7.
        CommonConstraints.CommonConstraintsBuilder builder = CommonConstraints.builder().setRandomSeed(7L);
        constraints.accept(builder);
        return SearchConfiguration.builder(Y, "rmse").withInputColumnIds(List.of(X)).withConstraints(builder.build())
                .withSearchOptions(new OptionValues(SMALL));
    }

    private static SearchRequest request(
            DatasetSnapshot dataset, SearchConfiguration configuration, List<Expression> seeds,
            Optional<SearchCheckpoint> checkpoint) {
        // Limits are unrestricted and the token never cancels, so only the constraints or
        // requestStop end a search.
        return new SearchRequest(UUID.randomUUID(), dataset, configuration, seeds, checkpoint,
                SearchLimits.unrestricted(), CancellationToken.NONE);
    }

    private SearchHandle start(SearchRequest request) {
        CytenorEngine engine = new CytenorEngine(new EngineContext(EngineEnvironment.current(directory, Map.of())));
        return engine.start(request, events::add);
    }

    private static SearchSummary await(SearchHandle handle) throws Exception {
        // A search that takes longer than 120 seconds throws a TimeoutException and fails the
        // test.
        return handle.completion().toCompletableFuture().get(120, TimeUnit.SECONDS);
    }

    private SearchSummary run(SearchConfiguration configuration) throws Exception {
        return await(start(request(quadratic(), configuration, List.of(), Optional.empty())));
    }

    private static double best(SearchSummary summary) {
        // The best value is the smallest training objective on the Pareto front. An empty front
        // throws here.
        return summary.paretoSolutions().stream().mapToDouble(SearchSolution::trainingObjective).min().orElseThrow();
    }

    @Test
    void searchFindsTheGeneratingFormula() throws Exception {
        SearchSummary summary = run(configuration(c -> c.setCandidateBudget(8_000L)).build());

        assertEquals(SearchState.COMPLETED, summary.finalState());
        // An rmse below 1e-9 on noise-free data means the generating quadratic was recovered.
        assertTrue(best(summary) < 1e-9, summary.toString());
        List<SearchState> states = events.stream()
                .filter(SearchStateChangedEvent.class::isInstance)
                .map(event -> ((SearchStateChangedEvent) event).currentState())
                .toList();
        // The exact list also checks that no other state change happened in between.
        assertEquals(List.of(SearchState.VALIDATING, SearchState.STARTING, SearchState.RUNNING, SearchState.COMPLETED),
                states);
        assertTrue(events.stream().anyMatch(SearchProgressEvent.class::isInstance));
        assertTrue(events.stream().anyMatch(ParetoUpdateEvent.class::isInstance));
    }

    @Test
    void fourWorkersAlsoRunTheOpportunisticSearch() throws Exception {
        EngineEnvironment host = EngineEnvironment.current(directory, Map.of());
        // The host environment is copied with the worker count set to 4, the threshold at which
        // CytenorConfigurationTest enables opportunistic search.
        EngineEnvironment fourWorkers = new EngineEnvironment(host.operatingSystem(), host.operatingSystemVersion(),
                host.architecture(), host.javaVersion(), 4, directory, directory, Map.of());
        SearchHandle handle = new CytenorEngine(new EngineContext(fourWorkers)).start(
                request(quadratic(), configuration(c -> c.setCandidateBudget(3_000L)).build(), List.of(), Optional.empty()),
                events::add);
        SearchSummary summary = await(handle);

        assertEquals(SearchState.COMPLETED, summary.finalState());
        // The proof that the opportunistic search ran is its log line, matched by prefix.
        assertTrue(events.stream().anyMatch(event -> event instanceof SearchLogEvent log
                && log.message().startsWith("Opportunistic Pareto search")), events.toString());
    }

    @Test
    void requestStopCancelsWithACheckpoint() throws Exception {
        CountDownLatch progressed = new CountDownLatch(1);
        CytenorEngine engine = new CytenorEngine(new EngineContext(EngineEnvironment.current(directory, Map.of())));
        // No candidate budget is set, so the search runs until it is stopped.
        SearchHandle handle = engine.start(
                request(quadratic(), configuration(c -> { }).build(), List.of(), Optional.empty()),
                event -> {
                    if (event instanceof SearchProgressEvent) {
                        progressed.countDown();
                    }
                });
        // Waiting for the first progress event ensures the stop arrives while the search is
        // running.
        assertTrue(progressed.await(60, TimeUnit.SECONDS));
        handle.requestStop();
        SearchSummary summary = await(handle);

        assertEquals(SearchState.CANCELLED, summary.finalState());
        assertTrue(summary.checkpoint().isPresent());
    }

    @Test
    void budgetAndTimeLimitEndTheSearch() throws Exception {
        SearchSummary budgeted = run(configuration(c -> c.setCandidateBudget(300L)).build());
        assertEquals(SearchState.COMPLETED, budgeted.finalState());
        // The budget is an upper bound on the candidates evaluated, not an exact count.
        assertTrue(budgeted.candidatesEvaluated() <= 300L, budgeted.toString());

        SearchSummary timed = run(configuration(c -> c.setTimeLimit(Duration.ofSeconds(1))).build());
        assertEquals(SearchState.COMPLETED, timed.finalState());
        // The 10-second bound allows generous slack over the 1-second limit for slow machines.
        assertTrue(Duration.between(timed.startedAt(), timed.finishedAt()).toSeconds() < 10, timed.toString());
    }

    @Test
    void trainTestSplitReportsTestObjectives() throws Exception {
        SearchSummary summary = run(configuration(c -> c.setCandidateBudget(2_000L))
                .withTrainTest(new TrainTestConfiguration(SplitMode.TRAINING_FRACTION, 0.75, 0L, SampleMethod.RANDOM, 3L))
                .build());

        assertEquals(SearchState.COMPLETED, summary.finalState());
        assertFalse(summary.paretoSolutions().isEmpty());
        assertTrue(summary.paretoSolutions().stream().allMatch(solution -> solution.testObjective().isPresent()),
                summary.toString());
    }

    @Test
    void resumeContinuesFromACheckpointOfTheSameSearchOnly() throws Exception {
        SearchSummary first = run(configuration(c -> c.setCandidateBudget(500L)).build());
        SearchCheckpoint checkpoint = first.checkpoint().orElseThrow();

        // Clearing the list leaves only events of the resumed run, so the first progress event
        // found belongs to it.
        events.clear();
        SearchConfiguration longer = configuration(c -> c.setCandidateBudget(1_000L)).build();
        SearchSummary resumed = await(start(request(quadratic(), longer, List.of(), Optional.of(checkpoint))));
        assertEquals(SearchState.COMPLETED, resumed.finalState());
        SearchProgressEvent progress = events.stream()
                .filter(SearchProgressEvent.class::isInstance)
                .map(SearchProgressEvent.class::cast)
                .findFirst()
                .orElseThrow();
        // Counting continues from the checkpoint rather than from zero.
        assertTrue(progress.candidatesEvaluated() > first.candidatesEvaluated(), progress.toString());
        // Resuming on the same data, with a larger budget, raises no warning.
        assertTrue(events.stream().noneMatch(CytenorEngineTest::isWarning));

        double[] x = {1, 2, 3, 4, 5, 6, 7, 8};
        double[] y = {2, 4, 6, 8, 10, 12, 14, 16};
        // The same checkpoint on different data still completes, but a warning is logged, because
        // the checkpoint belongs to another search.
        SearchSummary other = await(start(request(snapshot(x, y), longer, List.of(), Optional.of(checkpoint))));
        assertEquals(SearchState.COMPLETED, other.finalState());
        assertTrue(events.stream().anyMatch(CytenorEngineTest::isWarning));
    }

    private static boolean isWarning(SearchEvent event) {
        return event instanceof SearchLogEvent log && log.level() == SearchLogLevel.WARNING;
    }

    @Test
    void seedFormulaReachesTheFront() throws Exception {
        Expression x = new VariableExpression("x");
        // The seed is exactly the generating formula, 2.5 * (x * x) - x + 1.
        Expression seed = new BinaryExpression(BinaryOperator.ADD,
                new BinaryExpression(BinaryOperator.SUBTRACT,
                        new BinaryExpression(BinaryOperator.MULTIPLY, new ConstantExpression(2.5),
                                new BinaryExpression(BinaryOperator.MULTIPLY, x, x)),
                        x),
                new ConstantExpression(1.0));
        SearchSummary summary = await(start(request(
                quadratic(), configuration(c -> c.setCandidateBudget(100L)).build(), List.of(seed), Optional.empty())));

        // A budget of 100 candidates is enough only because the seed reaches the front unchanged
        // in fit.
        assertTrue(best(summary) < 1e-9, summary.toString());
    }

    @Test
    void delayIsFoundOnALaggedSeries() throws Exception {
        int rows = 60;
        double[] x = new double[rows];
        double[] y = new double[rows];
        for (int row = 0; row < rows; row++) {
            x[row] = Math.sin(0.7 * row) + 0.1 * row;
            // y is three times the previous x. Row 0 has no earlier x, so its y is set to 0.0.
            y[row] = row == 0 ? 0.0 : 3.0 * x[row - 1];
        }
        SearchSummary summary = await(start(request(snapshot(x, y),
                configuration(c -> c.setCandidateBudget(4_000L))
                        .withFunctionComplexities(Map.of("add", 1, "multiply", 1, "delay", 4))
                        .withSearchOptions(new OptionValues(SMALL).with("maximum_history_size", 1))
                        .build(),
                List.of(), Optional.empty())));

        assertEquals(SearchState.COMPLETED, summary.finalState());
        assertTrue(best(summary) < 1e-9, summary.toString());
    }

    @Test
    void normalizedSearchReportsObjectivesInOriginalUnits() throws Exception {
        // The resulting data is y = 400 x^2 + 3000, whose scale is far from unit.
        DatasetSnapshot data = quadratic(400.0, 0.0, 3000.0);
        SearchSummary summary = await(start(request(data,
                configuration(c -> c.setCandidateBudget(8_000L).setNormalizeDataset(true)).build(),
                List.of(), Optional.empty())));

        assertEquals(SearchState.COMPLETED, summary.finalState());
        // At complexity 1 the error is y's population standard deviation: 1 in normalized units.
        double[] y = LongStream.range(0, data.rowCount()).mapToDouble(data.columnData(Y)::valueAt).toArray();
        double mean = Arrays.stream(y).average().orElseThrow();
        // The average divides by n, which makes this the population deviation that a constant
        // model's rmse equals.
        double deviation = Math.sqrt(
                Arrays.stream(y).map(value -> (value - mean) * (value - mean)).average().orElseThrow());
        SearchSolution simplest = summary.paretoSolutions().stream()
                .filter(solution -> solution.complexity() == 1).findFirst().orElseThrow();
        // The tolerance is relative to the deviation, since y spans thousands.
        assertEquals(deviation, simplest.trainingObjective(), 1e-9 * deviation, summary.toString());
    }

    @Test
    void everySolutionKeepsTheComplexityLimitAndIntegerConstants() throws Exception {
        SearchSummary summary = run(configuration(c -> c.setCandidateBudget(2_000L)
                .setMaximumFormulaComplexity(7).setIntegerConstantsOnly(true)).build());

        assertEquals(SearchState.COMPLETED, summary.finalState());
        assertFalse(summary.paretoSolutions().isEmpty());
        for (SearchSolution solution : summary.paretoSolutions()) {
            assertTrue(solution.complexity() <= 7, solution.canonicalFormula());
            // The pattern finds decimal literals in the canonical form, including those with an
            // exponent. Each literal must equal its rounded value, which means it is an integer.
            Matcher constant = Pattern.compile("\\d+\\.\\d+(E-?\\d+)?")
                    .matcher(solution.expression().canonicalForm());
            while (constant.find()) {
                double value = Double.parseDouble(constant.group());
                assertEquals(Math.rint(value), value, solution.canonicalFormula());
            }
        }
    }

    @Test
    void invalidRequestsFailWithTheirMessage() throws Exception {
        // One CPU thread is rejected. The failure comes back as a FAILED summary whose message
        // names the setting; no exception is thrown.
        SearchSummary threads = run(configuration(c -> c.setCpuThreads(1)).build());
        assertEquals(SearchState.FAILED, threads.finalState());
        assertTrue(threads.message().contains("CPU_THREADS"), threads.message());

        // An unknown function name also fails, with the name in the message.
        SearchSummary function = run(configuration(c -> { })
                .withFunctionComplexities(Map.of("no_such_function", 2))
                .build());
        assertEquals(SearchState.FAILED, function.finalState());
        assertTrue(function.message().contains("no_such_function"), function.message());
    }
}
