/*
 * Builds engine specs that offer one rmse metric, a population_size option, fixed parallelism and
 * dataset limits, and a chosen set of features and common constraints. A request that uses only
 * what the spec offers must validate to an empty list. Each thing the spec does not offer must add
 * one message to the list. Two further tests cover the dotted snake-case id rule of
 * Validation.requireId and the host values read by EngineEnvironment.current.
 */
package com.cytenor.engine.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenor.domain.dataset.ColumnMetadata;
import com.cytenor.domain.dataset.DatasetSnapshot;
import com.cytenor.domain.dataset.SampleMethod;
import com.cytenor.domain.dataset.SplitMode;
import com.cytenor.domain.dataset.TrainTestConfiguration;
import com.cytenor.engine.api.option.IntegerOptionDescriptor;
import com.cytenor.engine.api.option.OptionDescriptor;
import com.cytenor.engine.api.option.OptionMetadata;
import com.cytenor.engine.api.option.OptionRegistry;
import com.cytenor.engine.api.option.OptionValues;
import com.cytenor.engine.api.search.CancellationToken;
import com.cytenor.engine.api.search.SearchConfiguration;
import com.cytenor.engine.api.search.SearchLimits;
import com.cytenor.engine.api.search.SearchRequest;
import com.cytenor.expression.Expression;
import com.cytenor.expression.VariableExpression;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class EngineSpecTest {
    /**
     * Random ids are enough because requests refer to columns only through these same constants.
     */
    private static final UUID Y = UUID.randomUUID();
    private static final UUID X1 = UUID.randomUUID();
    private static final UUID X2 = UUID.randomUUID();
    /**
     * Four rows with target y and inputs x1 and x2; they must satisfy the spec's dataset limits,
     * since the accepting test expects no errors.
     */
    private static final DatasetSnapshot DATA = new DatasetSnapshot(
            List.of(new ColumnMetadata(Y, "y"), new ColumnMetadata(X1, "x1"), new ColumnMetadata(X2, "x2")),
            List.of(new double[] {1, 2, 3, 4}, new double[] {0, 1, 2, 3}, new double[] {5, 6, 7, 8}));
    /**
     * A split with held-out rows; the bare spec rejects it, so it needs TRAIN_TEST.
     */
    private static final TrainTestConfiguration SPLIT =
            new TrainTestConfiguration(SplitMode.TRAINING_FRACTION, 0.75, 0, SampleMethod.SEQUENTIAL, 0);

    private static EngineSpec spec(Set<EngineFeature> features, Set<CommonConstraint> constraints) {
        List<OptionDescriptor<?>> options = List.of(new IntegerOptionDescriptor(
                OptionMetadata.basic("population_size", "Population", "Candidates per generation"), 100, 10, 1000, 10));
        return EngineSpec.newBuilder()
                .setMetrics(List.of(new MetricDescriptor("rmse", "RMSE", "Root mean squared error",
                        ObjectiveDirection.MINIMIZE, Set.of(LearningTask.REGRESSION), TargetRequirement.ANY_NUMERIC)))
                .setEngineFeatures(features)
                .setCommonConstraints(constraints)
                .setParallelismLimits(new ParallelismLimits(1, 4, 2))
                .setDatasetConstraints(new DatasetConstraints(2, 1000, 2, 10, 10_000, false, false))
                .setSearchOptions(new OptionRegistry(options))
                .build();
    }

    private static SearchRequest request(String metric, CommonConstraints constraints, OptionValues options,
            TrainTestConfiguration split, List<Expression> seeds) {
        SearchConfiguration configuration = SearchConfiguration.builder(Y, metric)
                .withInputColumnIds(List.of(X1, X2)).withConstraints(constraints)
                .withSearchOptions(options).withTrainTest(split).build();
        // An empty optional, unrestricted limits and a never-cancelled token keep these arguments
        // from causing errors, so only the varied arguments are tested.
        return new SearchRequest(UUID.randomUUID(), DATA, configuration, seeds, Optional.empty(),
                SearchLimits.unrestricted(), CancellationToken.NONE);
    }

    private static final CommonConstraints THREADS = CommonConstraints.builder().setCpuThreads(2).build();
    private static final OptionValues POPULATION = OptionValues.of("population_size", 200);
    private static final List<Expression> SEEDS = List.of(new VariableExpression("x1"));
    private static final Set<EngineFeature> FEATURES = EnumSet.of(EngineFeature.TRAIN_TEST, EngineFeature.SEED_FORMULAS);
    /**
     * FULL offers every common constraint plus the two features the accepting request uses.
     */
    private static final EngineSpec FULL = spec(FEATURES, EnumSet.allOf(CommonConstraint.class));

    @Test
    void acceptsRequestUsingOnlyWhatTheEngineOffers() {
        assertEquals(List.of(), FULL.validate(request("rmse", THREADS, POPULATION, SPLIT, SEEDS)));
    }

    @Test
    void reportsUnknownMetricAsError() {
        // "mae" is not among the spec's metrics; the single message must name it.
        List<String> errors = FULL.validate(request("mae", THREADS, POPULATION, SPLIT, SEEDS));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("mae"), errors.get(0));
    }

    @Test
    void reportsConstraintTheEngineDoesNotOffer() {
        // THREADS sets CPU_THREADS, which this spec does not offer; the message names the enum
        // constant.
        EngineSpec noThreads = spec(FEATURES, EnumSet.of(CommonConstraint.MAXIMUM_FORMULA_COMPLEXITY));
        List<String> errors = noThreads.validate(request("rmse", THREADS, POPULATION, SPLIT, SEEDS));
        assertEquals(1, errors.size(), errors::toString);
        assertTrue(errors.get(0).contains("CPU_THREADS"), errors.get(0));
    }

    @Test
    void reportsThreadCountOutsideParallelismLimits() {
        // Eight threads fall outside the limits; only a non-blank message is required.
        List<String> errors = FULL.validate(request("rmse", CommonConstraints.builder().setCpuThreads(8).build(),
                POPULATION, SPLIT, SEEDS));
        assertEquals(1, errors.size());
        assertFalse(errors.get(0).isBlank());
    }

    @Test
    void reportsSearchOptionsOutOfRangeOrUnknown() {
        // Both problems are reported in one pass: 5000 is out of range for population_size, and
        // mutation_rate is unknown. Validation must collect every error rather than stop at the
        // first.
        List<String> errors = FULL.validate(request("rmse", THREADS, POPULATION.with("population_size", 5000)
                .with("mutation_rate", 0.5), SPLIT, SEEDS));
        assertEquals(2, errors.size(), errors::toString);
        assertTrue(errors.stream().anyMatch(error -> error.contains("population_size")), errors::toString);
        assertTrue(errors.stream().anyMatch(error -> error.contains("mutation_rate")), errors::toString);
    }

    @Test
    void reportsEachFeatureTheEngineLacks() {
        EngineSpec bare = spec(EnumSet.noneOf(EngineFeature.class), EnumSet.allOf(CommonConstraint.class));
        TrainTestConfiguration noTest = TrainTestConfiguration.noTest();
        // Each request uses exactly one feature the bare spec lacks: the held-out split needs
        // TRAIN_TEST and the seed list needs SEED_FORMULAS.
        for (SearchRequest request : List.of(request("rmse", THREADS, POPULATION, SPLIT, List.of()),
                request("rmse", THREADS, POPULATION, noTest, SEEDS))) {
            List<String> errors = bare.validate(request);
            assertEquals(1, errors.size(), errors::toString);
            assertFalse(errors.get(0).isBlank());
        }
        // With no held-out rows and an empty seed list, nothing needs a feature, so even the bare
        // spec accepts.
        assertEquals(List.of(), bare.validate(request("rmse", THREADS, POPULATION, noTest, List.of())));
    }

    @Test
    void requireIdAcceptsDottedSnakeCaseAndRejectsOthers() {
        // Surrounding whitespace is trimmed, and dot-separated lowercase segments with underscores
        // pass.
        assertEquals("search.max_depth", Validation.requireId(" search.max_depth ", "id"));
        // Rejected inputs: empty, blank, uppercase, a space, a hyphen, a leading digit and an
        // empty segment; each message must quote the input.
        for (String bad : List.of("", "   ", "Max_depth", "max depth", "max-depth", "1st", "a..b")) {
            IllegalArgumentException error =
                    assertThrows(IllegalArgumentException.class, () -> Validation.requireId(bad, "id"), bad);
            assertTrue(error.getMessage().contains(bad), error.getMessage());
        }
        // null fails with a NullPointerException rather than an IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> Validation.requireId(null, "id"));
    }

    @Test
    void currentEnvironmentReadsHostValues() {
        // "data/../app" must come back as the absolute form of "app", so the directory is
        // normalized.
        EngineEnvironment environment = EngineEnvironment.current(Path.of("data", "..", "app"), Map.of("k", "v"));
        assertEquals(Runtime.getRuntime().availableProcessors(), environment.availableProcessors());
        assertTrue(environment.availableProcessors() >= 1);
        assertEquals(Path.of("app").toAbsolutePath(), environment.applicationDataDirectory());
        // The temporary directory comes from java.io.tmpdir, made absolute and normalized.
        assertEquals(Path.of(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize(),
                environment.temporaryDirectory());
        assertEquals(System.getProperty("os.name"), environment.operatingSystem());
        assertEquals(System.getProperty("java.version"), environment.javaVersion());
        assertEquals(Map.of("k", "v"), environment.configuration());
    }
}
