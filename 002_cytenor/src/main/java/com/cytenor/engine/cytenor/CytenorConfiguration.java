/*
 * Resolves a search request into one immutable set of engine settings and derives the narrower
 * settings objects that the search components read. The static factory merges the request's
 * enabled option values over the registry defaults. It falls back to engine defaults for functions
 * and to fixed bounds for unset constraints. It builds constant optimization from a chosen preset
 * that the request overrides field by field. The instance methods check the settings against the
 * dataset's input count and build progressive evaluation and evolution settings from the stored
 * fields.
 */
package com.cytenor.engine.cytenor;

import com.cytenor.engine.api.CommonConstraints;
import com.cytenor.engine.api.EngineSpec;
import com.cytenor.engine.api.option.OptionRegistry;
import com.cytenor.engine.api.option.OptionValues;
import com.cytenor.engine.api.search.SearchConfiguration;
import com.cytenor.engine.cytenor.eval.MetricKind;
import com.cytenor.engine.cytenor.eval.ProgressiveEvaluationSettings;
import com.cytenor.engine.cytenor.evolution.EvolutionSettings;
import com.cytenor.engine.cytenor.optimization.ConstantOptimizationSettings;
import com.cytenor.expression.HistoryFunction;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The settings of one search, resolved from the request's configuration, its search options over
 * the engine's option defaults, and the engine's defaults for functions and limits.
 */
record CytenorConfiguration(
        String metricId,
        MetricKind metric,
        Map<String, Integer> functionComplexities,
        Set<String> enabledFunctions,
        int maximumComplexity,
        int maximumDepth,
        int maximumOccurrencesPerVariable,
        int minimumDistinctVariables,
        int maximumDistinctVariables,
        int minimumConstants,
        int maximumConstants,
        boolean forceAllVariables,
        boolean integerConstantsOnly,
        boolean normalizeDataset,
        long randomSeed,
        long candidateBudget,
        Duration timeLimit,
        int cpuThreads,
        EvaluationStrategy evaluationStrategy,
        double initialSampleFraction,
        int minimumSampleSize,
        int sampleSize,
        double screeningMargin,
        int checkpointInterval,
        int maximumHistorySize,
        boolean searchAcceleration,
        boolean useOpportunisticSearch,
        ConstantOptimizationSettings constantOptimization,
        int constantOptimizationIterations,
        int populationSize,
        int islandCount,
        int migrationInterval,
        double lexicaseProbability,
        int stagnationGenerations,
        boolean prioritizeLowComplexityFormulas,
        int complexityPlateauGenerations,
        double complexityMinimumRelativeImprovement) {

    /** Island count 0 means one island per worker, up to this many. */
    private static final int MAXIMUM_AUTOMATIC_ISLANDS = 32;

    /** PrioritySearchExecutor runs secondary work only from this many threads. */
    private static final int MINIMUM_OPPORTUNISTIC_THREADS = 4;

    /** The values of the evaluation_strategy option. */
    enum EvaluationStrategy {
        /**
         * Each constant maps to the exact string that the evaluation_strategy option holds.
         */
        AUTO("auto"),
        FULL("full"),
        PROGRESSIVE("progressive");

        private final String optionValue;

        EvaluationStrategy(String optionValue) {
            this.optionValue = optionValue;
        }

        String optionValue() {
            return optionValue;
        }

        /**
         * Matches case-sensitively by a linear scan; an unknown string, null included, ends in
         * IllegalArgumentException rather than a default.
         */
        static EvaluationStrategy fromOptionValue(String value) {
            return Arrays.stream(values())
                    .filter(strategy -> strategy.optionValue.equals(value))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown evaluation strategy: " + value));
        }
    }

    /**
     * Resolves a request. The thread count and the option defaults come from the engine's
     * specification; the CPU thread count cannot be requested.
     *
     * @throws IllegalArgumentException if the resolved settings break a settings rule
     */
    static CytenorConfiguration from(SearchConfiguration configuration, EngineSpec capabilities) {
        Objects.requireNonNull(configuration, "configuration");
        Objects.requireNonNull(capabilities, "capabilities");
        // As in OptionRegistry.validate, a requested value counts only while its option is enabled.
        OptionRegistry registry = capabilities.searchOptions();
        // These values only decide which options are enabled; the settings themselves are read
        // from options, built below.
        OptionValues resolved = registry.withDefaults(configuration.searchOptions());
        Map<String, Object> enabledValues = new HashMap<>(configuration.searchOptions().asMap());
        // Drops requested ids the registry does not know as well as those whose option is disabled
        // under the resolved values, so a disabled option falls back to its default.
        enabledValues.keySet().removeIf(
                id -> registry.find(id).filter(option -> option.enabledIn(resolved)).isEmpty());
        OptionValues requested = new OptionValues(enabledValues);
        OptionValues options = registry.withDefaults(requested);
        CommonConstraints constraints = configuration.constraints();
        // Unset limits and the seed fall back to the evolution defaults, so a request without a
        // seed always resolves to the same one and its checkpoints match on resume.
        EvolutionSettings fallback = EvolutionSettings.defaults();
        // The thread count is the engine's recommendation, not part of the request; it also gates
        // opportunistic search and caps automatic islands.
        int threads = capabilities.parallelismLimits().recommendedThreads();

        Map<String, Integer> complexities = new HashMap<>(EngineDefaults.defaultComplexities());
        // Requested complexities replace the defaults function by function, and functions the
        // request does not name keep their default complexity.
        complexities.putAll(configuration.functionComplexities());
        // Naming any function enables exactly the named set, so a request listing two functions
        // turns every other default function off; an empty map keeps the default set.
        Set<String> enabled = configuration.functionComplexities().isEmpty()
                ? EngineDefaults.defaultEnabledFunctionIds()
                : Set.copyOf(configuration.functionComplexities().keySet());

        boolean acceleration = options.require("search_acceleration", Boolean.class);
        // 0 asks for automatic sizing, resolved in the constructor call below.
        int islands = options.require("island_count", Integer.class);
        // Arguments follow the record's component order. Unset upper bounds become the type's
        // maximum and unset minimums become 0, so neither limits anything, and an unset time limit
        // becomes Duration.ZERO. The sample percentage becomes a fraction, so 25 gives 0.25. An
        // island count of 0 takes the thread count capped at 32, so 8 threads give 8 islands and
        // 64 give 32.
        return new CytenorConfiguration(
                configuration.metricId(),
                MetricKind.fromId(configuration.metricId()),
                Map.copyOf(complexities),
                enabled,
                constraints.maximumFormulaComplexity().orElse(fallback.maximumComplexity()),
                constraints.maximumExpressionDepth().orElse(fallback.maximumDepth()),
                constraints.maximumOccurrencesPerVariable().orElse(Integer.MAX_VALUE),
                constraints.minimumDistinctVariables().orElse(0),
                constraints.maximumDistinctVariables().orElse(Integer.MAX_VALUE),
                constraints.minimumConstants().orElse(0),
                constraints.maximumConstants().orElse(Integer.MAX_VALUE),
                constraints.forceAllInputVariables(),
                constraints.integerConstantsOnly(),
                constraints.normalizeDataset(),
                constraints.randomSeed().orElse(fallback.seed()),
                constraints.candidateBudget().orElse(Long.MAX_VALUE),
                constraints.timeLimit().orElse(Duration.ZERO),
                threads,
                EvaluationStrategy.fromOptionValue(options.require("evaluation_strategy", String.class)),
                options.require("initial_sample_percentage", Double.class) / 100.0,
                options.require("minimum_sample_size", Integer.class),
                options.require("sample_size", Integer.class),
                options.require("screening_margin", Double.class),
                options.require("checkpoint_interval", Integer.class),
                options.require("maximum_history_size", Integer.class),
                acceleration,
                // Idle workers refine the Pareto neighbourhood only where the executor has them.
                acceleration && options.require("opportunistic_search", Boolean.class)
                        && threads >= MINIMUM_OPPORTUNISTIC_THREADS,
                constantOptimization(requested, options),
                options.require("constant_optimization_iterations", Integer.class),
                options.require("population_size", Integer.class),
                islands == 0 ? Math.min(MAXIMUM_AUTOMATIC_ISLANDS, threads) : islands,
                options.require("migration_interval", Integer.class),
                options.require("lexicase_probability", Double.class),
                options.require("stagnation_generations", Integer.class),
                options.require("prioritize_low_complexity_formulas", Boolean.class),
                options.require("complexity_plateau_generations", Integer.class),
                options.require("complexity_minimum_relative_improvement", Double.class));
    }

    /**
     * The preset supplies every coefficient setting the request does not set itself. The option
     * defaults equal the balanced preset, so taking them would hide the other presets.
     */
    private static ConstantOptimizationSettings constantOptimization(OptionValues requested, OptionValues options) {
        // The preset is the one the option names, which is the option's default when the request
        // leaves it out or it is disabled.
        ConstantOptimizationSettings preset = ConstantOptimizationSettings.preset(
                ConstantOptimizationSettings.Preset.fromOptionValue(
                        options.require("constant_optimization_preset", String.class)));
        // Only values in requested override preset fields, so a preset setting survives unless the
        // caller set that option and it was enabled. The two decimal precision settings differ:
        // they are read from options, so they take the option default rather than a preset value.
        return new ConstantOptimizationSettings(
                explicit(requested, "constant_optimization_enabled", preset.enabled()),
                explicit(requested, "constant_linear_scaling", preset.linearScaling()),
                explicit(requested, "constant_variable_projection", preset.variableProjection()),
                explicit(requested, "constant_automatic_differentiation", preset.automaticDifferentiation()),
                explicit(requested, "constant_multi_fidelity", preset.multiFidelity()),
                explicit(requested, "constant_sample_s0", preset.sampleRows0()),
                explicit(requested, "constant_sample_s1", preset.sampleRows1()),
                explicit(requested, "constant_sample_s2", preset.sampleRows2()),
                explicit(requested, "constant_lm_short_iterations", preset.shortIterations()),
                explicit(requested, "constant_lm_deep_iterations", preset.deepIterations()),
                explicit(requested, "constant_lm_polish_iterations", preset.polishIterations()),
                explicit(requested, "constant_advanced_fraction", preset.advancedPromotionFraction()),
                explicit(requested, "constant_semantic_proposals", preset.semanticProposals()),
                explicit(requested, "constant_search_starts", preset.searchStarts()),
                explicit(requested, "constant_polish_starts", preset.polishStarts()),
                explicit(requested, "constant_gradient_tolerance", preset.gradientTolerance()),
                explicit(requested, "constant_step_tolerance", preset.stepTolerance()),
                explicit(requested, "constant_rank_tolerance", preset.rankTolerance()),
                explicit(requested, "constant_regularization", preset.regularization()),
                explicit(requested, "constant_maximum_coefficient", preset.maximumCoefficient()),
                explicit(requested, "constant_maximum_condition", preset.maximumConditionEstimate()),
                explicit(requested, "constant_maximum_step", preset.maximumStepNorm()),
                explicit(requested, "constant_maximum_nonlinear", preset.maximumNonlinearParameters()),
                explicit(requested, "constant_maximum_rejected_steps", preset.maximumRejectedSteps()),
                explicit(requested, "constant_maximum_numerical_failures", preset.maximumNumericalFailures()),
                explicit(requested, "constant_cache_enabled", preset.cacheEnabled()),
                explicit(requested, "constant_cache_size", preset.cacheSize()),
                explicit(requested, "constant_fallback_enabled", preset.derivativeFreeFallback()),
                explicit(requested, "constant_final_simplification", preset.finalSimplification()),
                explicit(requested, "constant_simplification_tolerance", preset.simplificationTolerance()),
                explicit(requested, "constant_metrics_enabled", preset.metricsEnabled()),
                options.require(ConstantOptimizationSettings.DECIMAL_PRECISION_ENABLED_OPTION, Boolean.class),
                options.require(ConstantOptimizationSettings.DECIMAL_PLACES_OPTION, Integer.class));
    }

    /** Returns the requested value of an option, or the preset's when the request leaves it out. */
    @SuppressWarnings("unchecked")
    private static <T> T explicit(OptionValues requested, String id, T preset) {
        // The runtime class of the preset value sets the expected type, so the preset argument
        // must not be null; since getAs gives empty on a type mismatch, a requested value of
        // another type also falls back to the preset.
        return requested.getAs(id, (Class<T>) preset.getClass()).orElse(preset);
    }

    /**
     * Reports, as messages, the settings that cannot work with this many input columns, before
     * any of them is used.
     */
    List<String> validateForInputCount(int inputCount) {
        // Collects every problem instead of stopping at the first; an empty list means the
        // settings fit the input count.
        List<String> problems = new ArrayList<>();
        // For example, a minimum of 3 distinct variables with only 2 input columns cannot be met.
        if (minimumDistinctVariables > inputCount) {
            problems.add("The minimum of " + minimumDistinctVariables
                    + " distinct variables exceeds the " + inputCount + " input columns");
        }
        // Both sizes come from separate options, so a minimum of 500 with a maximum of 200 is
        // reported here.
        if (minimumSampleSize > sampleSize) {
            problems.add("The minimum sample size " + minimumSampleSize
                    + " exceeds the maximum sample size " + sampleSize);
        }
        return problems;
    }

    /** Returns whether an enabled function reads earlier rows. */
    boolean usesHistoryFunctions() {
        // True when the enabled set contains the id of any history function, and false when none
        // of them is enabled.
        return Arrays.stream(HistoryFunction.values()).anyMatch(function -> enabledFunctions.contains(function.id()));
    }

    /** Returns whether candidates are screened on a sample of the given training rows first. */
    boolean useProgressiveEvaluation(int trainingRows) {
        // FULL and PROGRESSIVE force the choice; AUTO asks the screening settings whether sampling
        // is worthwhile for this row count.
        return switch (evaluationStrategy) {
            case AUTO -> progressiveEvaluationSettings().worthwhileForAuto(trainingRows);
            case FULL -> false;
            case PROGRESSIVE -> true;
        };
    }

    /** Returns the screening-sample settings. */
    ProgressiveEvaluationSettings progressiveEvaluationSettings() {
        // Built anew on each call from the stored fields, and it shares the search's random seed
        // so that sampling follows the same seed.
        return new ProgressiveEvaluationSettings(
                initialSampleFraction, minimumSampleSize, sampleSize, screeningMargin, randomSeed);
    }

    /** Returns the evolution settings for the given remaining time, zero meaning no limit. */
    EvolutionSettings evolutionSettings(Duration remaining) {
        // The caller's remaining time replaces the stored time limit, so one configuration can
        // yield settings with less time left; every other value comes unchanged from the fields.
        return new EvolutionSettings(
                randomSeed,
                candidateBudget,
                remaining,
                cpuThreads,
                populationSize,
                islandCount,
                migrationInterval,
                lexicaseProbability,
                constantOptimizationIterations,
                stagnationGenerations,
                prioritizeLowComplexityFormulas,
                maximumComplexity,
                complexityPlateauGenerations,
                complexityMinimumRelativeImprovement,
                maximumDepth,
                searchAcceleration);
    }
}
