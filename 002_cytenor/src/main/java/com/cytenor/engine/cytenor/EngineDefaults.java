/*
 * Builds the fixed description a regression engine publishes about itself: its metrics, its
 * catalogue of expression functions, three sections of search options, and parallelism and dataset
 * limits sized from the JVM heap. capabilities is the entry point that puts it together. It clamps
 * the worker count, passes that count and the heap limit to computeRowBudget, and then hands the
 * metric, function and option builders to one EngineSpec builder. defaultComplexities and
 * defaultEnabledFunctionIds each read a fresh call to buildFunctionDescriptors, so the descriptor
 * list is the only place those defaults are written. Options name each other by string id in their
 * conditions, so an id and every condition naming it must change together.
 */
package com.cytenor.engine.cytenor;

import com.cytenor.engine.api.CommonConstraint;
import com.cytenor.engine.api.DatasetConstraints;
import com.cytenor.engine.api.EngineSpec;
import com.cytenor.engine.api.EngineFeature;
import com.cytenor.engine.api.FunctionDescriptor;
import com.cytenor.engine.api.FunctionParameterRestriction;
import com.cytenor.engine.api.LearningTask;
import com.cytenor.engine.api.MetricDescriptor;
import com.cytenor.engine.api.ValueFormatter;
import com.cytenor.engine.api.ObjectiveDirection;
import com.cytenor.engine.api.ParallelismLimits;
import com.cytenor.engine.api.TargetRequirement;
import com.cytenor.engine.api.option.BooleanOptionDescriptor;
import com.cytenor.engine.api.option.ChoiceItem;
import com.cytenor.engine.api.option.ChoiceOptionDescriptor;
import com.cytenor.engine.api.option.DoubleOptionDescriptor;
import com.cytenor.engine.api.option.IntegerOptionDescriptor;
import com.cytenor.engine.api.option.OptionCondition;
import com.cytenor.engine.api.option.OptionMetadata;
import com.cytenor.engine.api.option.OptionRegistry;
import com.cytenor.engine.api.option.OptionVisibility;
import com.cytenor.engine.api.option.SectionDescriptor;
import com.cytenor.engine.cytenor.eval.ProgressiveEvaluationSettings;
import com.cytenor.expression.export.ExportLanguage;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/// Engine defaults and static metadata: capabilities, metrics, functions and the option sections the engine offers.
final class EngineDefaults {

    /**
     * The private constructor with an empty body keeps the class from being instantiated, since
     * every member is static.
     */
    private EngineDefaults() {
    }

    /// Describes the engine for the given worker count; the dataset row budget follows the maximum heap size.
    static EngineSpec capabilities(int workerThreads) {
        // Any worker count below 1, including zero or a negative value, becomes 1.
        // computeRowBudget therefore never sees an invalid thread count from this path, and
        // ParallelismLimits receives at least 1 as its second and third arguments.
        int threads = Math.max(1, workerThreads);
        // Runtime.maxMemory returns Long.MAX_VALUE when the JVM has no heap ceiling. The budget
        // formula then yields a huge quotient, which the clamp in computeRowBudget lowers to
        // 50,000,000 rows.
        long rowBudget = computeRowBudget(Runtime.getRuntime().maxMemory(), threads);
        // This is half the row budget, capped at ten million, which keeps the value inside int
        // range before the cast. With 4 workers and a 4 GiB heap the budget is 26,843,545 and half
        // of it is 13,421,772, so the cap wins and 10,000,000 is used. With the minimum budget of
        // 6 the result is 3. The value never exceeds half of rowBudget.
        int maxTrainingRows = (int) Math.min(10_000_000L, rowBudget / 2L);
        // The learning tasks contain only REGRESSION, matching the task set that buildMetrics
        // gives every metric. The dataset constraints receive both maxTrainingRows and the full
        // rowBudget computed above. The option registry and both descriptor lists are rebuilt on
        // every call rather than cached.
        return EngineSpec.newBuilder()
                .setMetrics(buildMetrics())
                .setFunctions(buildFunctionDescriptors())
                .setLearningTasks(EnumSet.of(LearningTask.REGRESSION))
                .setEngineFeatures(EnumSet.of(EngineFeature.TRAIN_TEST, EngineFeature.NORMALIZATION, EngineFeature.SEED_FORMULAS,
                        EngineFeature.CHECKPOINT_RESUME, EngineFeature.HISTORY_FUNCTIONS,
                        EngineFeature.EDITABLE_FUNCTION_COMPLEXITY))
                .setCommonConstraints(allowedConstraints())
                .setParallelismLimits(new ParallelismLimits(1, threads, threads))
                .setDatasetConstraints(new DatasetConstraints(3L, maxTrainingRows, 2, 1025, rowBudget, true, true))
                .setSearchOptions(buildOptionGroups())
                .build();
    }

    /**
     * Starting from EnumSet.allOf means any constant later added to CommonConstraint is offered
     * automatically unless it is also removed here.
     */
    private static Set<CommonConstraint> allowedConstraints() {
        // The CPU thread count is not offered as a common constraint.
        EnumSet<CommonConstraint> constraints = EnumSet.allOf(CommonConstraint.class);
        constraints.remove(CommonConstraint.CPU_THREADS);
        // Set.copyOf produces an unmodifiable set, so the spec does not share the mutable EnumSet
        // built above.
        return Set.copyOf(constraints);
    }

    /// Returns the regression metrics the engine offers.
    static List<MetricDescriptor> buildMetrics() {
        // One set instance is passed to every metric, so all metrics report exactly the same
        // learning tasks.
        Set<LearningTask> regression = Set.of(LearningTask.REGRESSION);
        // Eight significant digits are used by every metric except sse, which is given six fixed
        // decimal places instead.
        ValueFormatter fitnessPrecision = ValueFormatter.significantDigits(8);
        // List.of keeps the order written here: error metrics first, then correlation metrics,
        // then the hybrid. Each entry's direction comes from its own ObjectiveDirection argument,
        // not from the group it sits in. hybrid follows the MAXIMIZE group yet is MINIMIZE, so a
        // new metric must set its direction explicitly.
        return List.of(
                // --- error family: lower is better ---
                metricDescriptor("rmse", "Root mean squared error",
                        "Square root of the mean squared residual. Lower is better.", ObjectiveDirection.MINIMIZE, regression, fitnessPrecision),
                metricDescriptor("mse", "Mean squared error",
                        "Mean squared residual. Lower is better.", ObjectiveDirection.MINIMIZE, regression, fitnessPrecision),
                metricDescriptor("mae", "Mean absolute error",
                        "Mean absolute residual. Lower is better.", ObjectiveDirection.MINIMIZE, regression, fitnessPrecision),
                metricDescriptor("nmse", "Normalized mean squared error",
                        "Mean squared error normalized by target variance. Lower is better.", ObjectiveDirection.MINIMIZE,
                        regression, fitnessPrecision),
                metricDescriptor("sse", "Residual sum of squares",
                        "Sum of squared residuals. Lower is better.", ObjectiveDirection.MINIMIZE,
                        regression, ValueFormatter.decimals(6)),
                // --- similarity family: higher is better ---
                metricDescriptor("r_squared", "Coefficient of determination (R\u00b2)",
                        "One minus residual variance relative to target variance. Higher is better. For a constant target, exact predictions score 1 and every other prediction scores 0.",
                        ObjectiveDirection.MAXIMIZE, regression, fitnessPrecision),
                metricDescriptor("squared_correlation", "Squared correlation (C\u00b2)",
                        "Squared Pearson correlation between predictions and target. Higher is better.", ObjectiveDirection.MAXIMIZE,
                        regression, fitnessPrecision),
                metricDescriptor("pearson", "Pearson correlation",
                        "Linear correlation between predictions and targets. Higher is better. When either series is constant, an exact prediction scores 1 and every non-exact prediction scores 0.",
                        ObjectiveDirection.MAXIMIZE, regression, fitnessPrecision),
                // --- composite: lower is better ---
                metricDescriptor("hybrid", "Correlation/RMSE hybrid",
                        "Scale-normalized RMSE plus one minus Pearson correlation. Lower is better.", ObjectiveDirection.MINIMIZE,
                        regression, fitnessPrecision));
    }

    /// Returns descriptors for every supported function, with labels, categories, default complexity and domain notes.
    static List<FunctionDescriptor> buildFunctionDescriptors() {
        // Each entry's default complexity and enabled flag feed defaultComplexities and
        // defaultEnabledFunctionIds, so editing a number here changes those results too. Most
        // entries go through functionDescriptor. pow and the history functions bypass it and set
        // their category label and texts themselves, so a change to the label switch does not
        // reach them. The 1000.0 upper bound on the window-length history functions equals the
        // maximum of the maximum_history_size option, whose display name their messages cite, so
        // the two limits must move together.
        return List.of(
                functionDescriptor("add", "Addition", "+", "arithmetic", 2, 1, true,
                        "All finite operands"),
                functionDescriptor("subtract", "Subtraction", "\u2212", "arithmetic", 2, 1, true,
                        "All finite operands"),
                functionDescriptor("multiply", "Multiplication", "\u00d7", "arithmetic", 2, 1, true,
                        "Finite result required"),
                functionDescriptor("divide", "Division", "\u00f7", "arithmetic", 2, 2, false,
                        "Denominator magnitude must exceed 1e-12"),
                functionDescriptor("safe_div", "Safe division", "safe \u00f7", "arithmetic", 2, 3, true,
                        "Returns the numerator when |denominator| <= 1e-12"),
                functionDescriptor("aq", "Analytic quotient", "aq", "arithmetic", 2, 4, false,
                        "Defined as a / sqrt(1 + b\u00b2); finite operands have no singularity"),
                functionDescriptor("square", "Square", "x\u00b2", "powers", 1, 2, true,
                        "Finite result required"),
                functionDescriptor("cube", "Cube", "x\u00b3", "powers", 1, 3, true,
                        "Finite result required"),
                functionDescriptor("inv", "Inverse", "1/x", "powers", 1, 2, false,
                        "Input must be non-zero"),
                new FunctionDescriptor("pow", "Constrained power", "pow", "powers", "Powers",
                        "Real-valued power with a search exponent restricted to [-3, 3].", 2, 4, false, "Inputs must produce a finite real value",
                        List.of(new FunctionParameterRestriction(1, -3.0, 3.0, true, true,
                                "Search-generated exponents are restricted to [-3, 3].")),
                        exportNames("pow")),
                functionDescriptor("sin", "Sine", "sin", "trigonometric", 1, 2, true,
                        "All finite inputs"),
                functionDescriptor("cos", "Cosine", "cos", "trigonometric", 1, 2, true,
                        "All finite inputs"),
                functionDescriptor("asin", "Inverse sine", "asin", "trigonometric", 1, 3, false,
                        "Input must be in [-1, 1]"),
                functionDescriptor("acos", "Inverse cosine", "acos", "trigonometric", 1, 3, false,
                        "Input must be in [-1, 1]"),
                functionDescriptor("atan", "Inverse tangent", "atan", "trigonometric", 1, 3, false,
                        "All finite inputs"),
                functionDescriptor("atan2", "Quadrant-aware angle", "atan2", "trigonometric", 2, 3, false,
                        "All finite inputs"),
                functionDescriptor("sinc", "Cardinal sine", "sinc", "trigonometric", 1, 4, false,
                        "sin(x)/x, with sinc(0)=1"),
                functionDescriptor("sinh", "Hyperbolic sine", "sinh", "hyperbolic", 1, 3, false,
                        "Finite result required"),
                functionDescriptor("cosh", "Hyperbolic cosine", "cosh", "hyperbolic", 1, 3, false,
                        "Finite result required"),
                functionDescriptor("tanh", "Hyperbolic tangent", "tanh", "hyperbolic", 1, 3, false,
                        "All finite inputs"),
                functionDescriptor("asinh", "Inverse hyperbolic sine", "asinh", "hyperbolic", 1, 4, false,
                        "All finite inputs"),
                functionDescriptor("acosh", "Inverse hyperbolic cosine", "acosh", "hyperbolic", 1, 4, false,
                        "Input must be at least 1"),
                functionDescriptor("atanh", "Inverse hyperbolic tangent", "atanh", "hyperbolic", 1, 4, false,
                        "Input must be in (-1, 1)"),
                functionDescriptor("tan", "Tangent", "tan", "trigonometric", 1, 3, false,
                        "Candidates producing non-finite values are rejected"),
                functionDescriptor("exp", "Exponential", "exp", "exponential", 1, 3, false,
                        "Overflow rejects the candidate"),
                functionDescriptor("expm1", "Exponential minus one", "expm1", "exponential", 1, 3, false,
                        "Accurate exp(x)-1; overflow rejects the candidate"),
                functionDescriptor("safe_exp", "Safe exponential", "safe exp", "exponential", 1, 4, false,
                        "Input is clamped to [-60, 60]"),
                functionDescriptor("log", "Natural logarithm", "ln", "exponential", 1, 3, false,
                        "Input must be greater than zero"),
                functionDescriptor("log2", "Base-2 logarithm", "log\u2082", "exponential", 1, 4, false,
                        "Input must be greater than zero"),
                functionDescriptor("log10", "Base-10 logarithm", "log\u2081\u2080", "exponential", 1, 4, false,
                        "Input must be greater than zero"),
                functionDescriptor("log1p", "Log one plus", "log1p", "exponential", 1, 3, false,
                        "Input must exceed -1"),
                functionDescriptor("safe_log", "Safe logarithm", "safe ln", "exponential", 1, 4, true,
                        "Defined as log(abs(x)+1e-12)"),
                functionDescriptor("sqrt", "Square root", "\u221a", "exponential", 1, 3, false,
                        "Input must be non-negative"),
                functionDescriptor("cbrt", "Cube root", "cbrt", "exponential", 1, 3, false,
                        "All finite inputs"),
                functionDescriptor("safe_sqrt", "Safe square root", "safe \u221a", "exponential", 1, 4, true,
                        "Defined as sqrt(abs(x))"),
                functionDescriptor("abs", "Absolute value", "abs", "shape", 1, 2, true,
                        "All finite inputs"),
                functionDescriptor("relu", "Rectified linear unit", "relu", "shape", 1, 2, false,
                        "Defined as max(0,x)"),
                functionDescriptor("sigmoid", "Logistic sigmoid", "sigmoid", "shape", 1, 4, false,
                        "Stable logistic transition in [0,1]"),
                functionDescriptor("softplus", "Softplus", "softplus", "shape", 1, 4, false,
                        "Stable log(1+exp(x))"),
                functionDescriptor("gaussian", "Gaussian radial basis", "gaussian", "shape", 1, 4, false,
                        "Defined as exp(-x\u00b2)"),
                functionDescriptor("ceil", "Ceiling", "ceil", "shape", 1, 2, false,
                        "All finite inputs"),
                functionDescriptor("floor", "Floor", "floor", "shape", 1, 2, false,
                        "All finite inputs"),
                functionDescriptor("round", "Round", "round", "shape", 1, 3, false,
                        "Halfway cases round away from zero"),
                functionDescriptor("sign", "Sign", "sign", "shape", 1, 2, false,
                        "All finite inputs"),
                functionDescriptor("min", "Minimum", "min", "shape", 2, 2, false,
                        "All finite inputs"),
                functionDescriptor("max", "Maximum", "max", "shape", 2, 2, false,
                        "All finite inputs"),
                functionDescriptor("hypot", "Euclidean norm", "hypot", "shape", 2, 3, false,
                        "Overflow-resistant sqrt(a\u00b2+b\u00b2)"),
                functionDescriptor("clamp", "Clamp", "clamp", "shape", 3, 3, false,
                        "Lower bound must not exceed upper bound"),
                functionDescriptor("fmod", "Floating-point remainder", "fmod", "special", 2, 4, false,
                        "Second input must be non-zero"),
                functionDescriptor("tgamma", "Gamma", "\u0393", "special", 1, 4, false,
                        "Poles and overflow reject the candidate"),
                functionDescriptor("lgamma", "Log gamma", "ln|\u0393|", "special", 1, 4, false,
                        "Gamma poles reject the candidate"),
                functionDescriptor("erf", "Error function", "erf", "special", 1, 4, false,
                        "All finite inputs"),
                functionDescriptor("erfc", "Complementary error function", "erfc", "special", 1, 4, false,
                        "Stable Gaussian tail function for all finite inputs"),
                functionDescriptor("smaller", "Smaller than", "<", "logical", 2, 4, false,
                        "Returns 0 or 1"),
                functionDescriptor("greater", "Greater than", ">", "logical", 2, 4, false,
                        "Returns 0 or 1"),
                functionDescriptor("equal", "Equal", "=", "logical", 2, 4, false,
                        "Uses exact numeric equality and returns 0 or 1"),
                functionDescriptor("different", "Different", "\u2260", "logical", 2, 4, false,
                        "Uses exact numeric inequality and returns 0 or 1"),
                functionDescriptor("logical_or", "Logical OR", "or", "logical", 2, 4, false,
                        "Zero is false; non-zero is true"),
                functionDescriptor("logical_and", "Logical AND", "and", "logical", 2, 4, false,
                        "Zero is false; non-zero is true"),
                functionDescriptor("if_else", "Conditional selection", "if", "logical", 3, 5, false,
                        "Returns the second operand when the first is non-zero, otherwise the third"),
                historyFunctionDescriptor("delay", "Delay", "delay",
                        "Value of an expression N original rows before the current row.",
                        new FunctionParameterRestriction(1, 1.0, 1000.0, true, true,
                                "N must be an integer within Maximum history size.")),
                historyFunctionDescriptor("moving_average", "Moving average", "moving avg",
                        "Average over the N original rows before the current row (the current row is excluded).",
                        new FunctionParameterRestriction(1, 1.0, 1000.0, true, true,
                                "N must be an integer within Maximum history size.")),
                historyFunctionDescriptor("decay", "Exponential decay", "decay",
                        "Exponentially weighted sum of the current and preceding values, truncated at Maximum history size.",
                        new FunctionParameterRestriction(1, 0.0, 1.0, false, false,
                                "The decay rate must be strictly between 0 and 1.")),
                historyFunctionDescriptor("difference", "Lagged difference", "difference",
                        "Current value minus the value N original rows earlier.",
                        new FunctionParameterRestriction(1, 1.0, 1000.0, true, true,
                                "N must be an integer within Maximum history size.")),
                historyFunctionDescriptor("ema", "Exponential moving average", "ema",
                        "Normalized exponentially weighted average of the current and preceding values.",
                        new FunctionParameterRestriction(1, 0.0, 1.0, false, false,
                                "The smoothing rate must be strictly between 0 and 1.")),
                historyFunctionDescriptor("rolling_std", "Rolling standard deviation", "rolling std",
                        "Population standard deviation over the N preceding original rows.",
                        new FunctionParameterRestriction(1, 1.0, 1000.0, true, true,
                                "N must be an integer within Maximum history size.")),
                historyFunctionDescriptor("rolling_min", "Rolling minimum", "rolling min",
                        "Minimum over the N preceding original rows.",
                        new FunctionParameterRestriction(1, 1.0, 1000.0, true, true,
                                "N must be an integer within Maximum history size.")),
                historyFunctionDescriptor("rolling_max", "Rolling maximum", "rolling max",
                        "Maximum over the N preceding original rows.",
                        new FunctionParameterRestriction(1, 1.0, 1000.0, true, true,
                                "N must be an integer within Maximum history size.")),
                historyFunctionDescriptor("rolling_slope", "Rolling slope", "rolling slope",
                        "Least-squares slope over the N preceding original rows.",
                        new FunctionParameterRestriction(1, 2.0, 1000.0, true, true,
                                "N must be an integer of at least 2 within Maximum history size.")));
    }

    /**
     * Rebuilds the whole descriptor list on each call and maps each id to its default complexity.
     * For example, add maps to 1, aq to 4, if_else to 5, and every history function to 4.
     */
    static Map<String, Integer> defaultComplexities() {
        // The LinkedHashMap fills in list order. A repeated id would be overwritten by put,
        // leaving the later entry's complexity.
        LinkedHashMap<String, Integer> complexities = new LinkedHashMap<>();
        buildFunctionDescriptors().forEach(f -> complexities.put(f.id(), f.defaultComplexity()));
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // insertion order above does not reach callers. It would also reject a null key or value.
        return Map.copyOf(complexities);
    }

    /**
     * Only entries built with defaultEnabled true pass the filter: add, subtract, multiply,
     * safe_div, square, cube, sin, cos, safe_log, safe_sqrt and abs. pow and all history functions
     * are left out. The result is an unmodifiable set built from a fresh descriptor list on every
     * call.
     */
    static Set<String> defaultEnabledFunctionIds() {
        return buildFunctionDescriptors().stream().filter(FunctionDescriptor::defaultEnabled).map(FunctionDescriptor::id)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * This constant is used both by the boolean option that declares the id and by
     * complexityGatedMetadata's condition, so the two stay matched. The other cross-references, to
     * constant_decimal_precision_enabled and search_acceleration, are literal strings repeated in
     * their metadata helpers.
     */
    private static final String LOW_COMPLEXITY_OPTION_ID = "prioritize_low_complexity_formulas";

    /**
     * Builds three sections in this order: evaluation, coefficient_optimization and evolution.
     * Numeric descriptors take default, minimum, maximum and step in that order. For example,
     * population_size defaults to 512 within 64 to 8192 in steps of 64, and
     * initial_sample_percentage defaults to 1.0 within 0.01 to 100.0 in steps of 0.01. Three
     * sampling defaults come from ProgressiveEvaluationSettings constants, so those values live in
     * that class while their ranges stay here.
     */
    private static OptionRegistry buildOptionGroups() {
        // The choice defaults "auto" and "balanced" match item ids in their own lists, so renaming
        // an item means renaming its default too. In coefficient_optimization, the entries built
        // by hiddenBoolean, hiddenInteger, hiddenDouble and legacyCoefficientIterations keep their
        // ids, defaults and ranges in the registry alongside the advanced tuning entries.
        // checkpoint_interval and island_count both allow 0 with a meaning stated in their
        // descriptions, so raising either minimum above 0 removes that mode.
        return new OptionRegistry(List.of(
                new SectionDescriptor(
                        OptionMetadata.basic(
                                "evaluation", "Evaluation", "Small-sample screening for large datasets."),
                        List.of(
                                new ChoiceOptionDescriptor(
                                        OptionMetadata.basic("evaluation_strategy", "Evaluation strategy",
                                                "Auto selects direct or screened evaluation from dataset size."),
                                        "auto",
                                        List.of(
                                                new ChoiceItem("auto", "Auto",
                                                        "Enable small-sample screening only when the dataset is large enough."),
                                                new ChoiceItem("full", "Disabled",
                                                        "Evaluate every eligible training row for every candidate."),
                                                new ChoiceItem("progressive", "Enabled",
                                                        "Screen on a small rotating stratified sample, then fully score only promising candidates."))),
                                new DoubleOptionDescriptor(
                                        OptionMetadata.advanced("initial_sample_percentage", "Initial sample",
                                                "Percentage of training rows used to screen every candidate."),
                                        1.0, 0.01, 100.0, 0.01),
                                new IntegerOptionDescriptor(
                                        OptionMetadata.advanced("minimum_sample_size", "Minimum sample rows",
                                                "Lower bound for the small screening dataset."),
                                        ProgressiveEvaluationSettings.DEFAULT_MINIMUM_SAMPLE_ROWS, 10, 1_000_000, 1),
                                new IntegerOptionDescriptor(
                                        OptionMetadata.advanced("sample_size", "Maximum sample rows",
                                                "Upper bound for the small screening dataset."),
                                        ProgressiveEvaluationSettings.DEFAULT_MAXIMUM_SAMPLE_ROWS, 10, 10_000_000, 1),
                                new DoubleOptionDescriptor(
                                        OptionMetadata.advanced("screening_margin", "Promotion margin",
                                                "Extra candidates retained around the small-sample cutoff."),
                                        ProgressiveEvaluationSettings.DEFAULT_PROMOTION_MARGIN, 0.0, 2.0, 0.01),
                                new IntegerOptionDescriptor(
                                        OptionMetadata.advanced("checkpoint_interval", "Checkpoint interval",
                                                "Generations between resumable checkpoint events; zero writes only when stopped."),
                                        5, 0, 10_000, 1),
                                new IntegerOptionDescriptor(
                                        OptionMetadata.advanced("maximum_history_size", "Maximum history size",
                                                "Maximum original-row lookback used by delay, moving average and decay. The first rows in this window are excluded before train/test splitting."),
                                        20, 1, 1000, 1),
                                new BooleanOptionDescriptor(
                                        OptionMetadata.advanced("search_acceleration", "Search acceleration",
                                                "Geometric-semantic variation, sample Pareto screening, richer analytic seeds and interpreter peep-holes. Disable only for A/B measurement."),
                                        true),
                                new BooleanOptionDescriptor(opportunisticSearchMetadata(), true))),
                new SectionDescriptor(
                        OptionMetadata.basic("coefficient_optimization", "Coefficient optimization",
                                "Adaptive affine solving, Variable Projection and nonlinear polishing."),
                        List.of(
                                new ChoiceOptionDescriptor(
                                        OptionMetadata.basic("constant_optimization_preset", "Optimization preset",
                                                "Selects coherent structural-throughput and coefficient-polishing budgets."),
                                        "balanced",
                                        List.of(
                                                new ChoiceItem("fast", "Fast",
                                                        "Minimize nonlinear polishing to maximize structural exploration."),
                                                new ChoiceItem("balanced", "Balanced",
                                                        "Keep lightweight polishing while favoring search throughput."),
                                                new ChoiceItem("accurate", "Accurate",
                                                        "Use more starts, tighter tolerances and deeper polishing."))),
                                new BooleanOptionDescriptor(
                                        OptionMetadata.basic("constant_optimization_enabled", "Optimize coefficients (LM)",
                                                "Fit real-valued coefficients continuously; integer-only searches use LM relaxation followed by exact integer projection and discrete refinement."),
                                        true),
                                new BooleanOptionDescriptor(
                                        OptionMetadata.basic("constant_decimal_precision_enabled", "Limit decimal places",
                                                "Constrain formula coefficients to a decimal grid and calculate errors from the constrained formula."),
                                        false),
                                new IntegerOptionDescriptor(decimalPlacesMetadata(), 2, 0, 12, 1),
                                new BooleanOptionDescriptor(
                                        OptionMetadata.advanced("constant_linear_scaling", "Linear scaling",
                                                "Fit an external output scale and bias analytically."),
                                        true),
                                new BooleanOptionDescriptor(
                                        OptionMetadata.advanced("constant_variable_projection", "Variable Projection",
                                                "Re-solve jointly affine parameters at every nonlinear step."),
                                        true),
                                new BooleanOptionDescriptor(
                                        OptionMetadata.advanced("constant_automatic_differentiation", "Automatic differentiation",
                                                "Differentiate the compiled postfix program with respect to active parameters."),
                                        true),
                                hiddenBoolean("constant_multi_fidelity", "Multi-fidelity coefficient polishing",
                                        "Screen periodic proposals on S0 and deepen only the strongest starts.", true),
                                hiddenInteger("constant_sample_s0", "Proposal screening rows",
                                        "Maximum deterministic sample size used to rank periodic proposals.", 32, 16, 1_000_000),
                                hiddenInteger("constant_sample_s1", "Legacy short rows", "Compatibility value.", 128, 16, 2_000_000),
                                hiddenInteger("constant_sample_s2", "Legacy deep rows", "Compatibility value.", 512, 16, 10_000_000),
                                hiddenInteger("constant_lm_short_iterations", "Legacy short LM iterations", "Compatibility value.", 0, 0, 50),
                                advancedInteger("constant_lm_deep_iterations", "Deep LM iterations",
                                        "Maximum reduced-space iterations for promising candidates.", 3, 0, 100),
                                advancedInteger("constant_lm_polish_iterations", "Polish LM iterations",
                                        "Maximum full-training iterations for Pareto and island elites.", 12, 0, 256),
                                hiddenDouble("constant_advanced_fraction", "Legacy advanced promotion fraction", "Compatibility value.", 0.04, 0.0, 1.0, 0.01),
                                advancedInteger("constant_semantic_proposals", "Semantic proposals",
                                        "Periodic/nonlinear start proposals before semantic selection.", 6, 1, 256),
                                advancedInteger("constant_search_starts", "Search starts",
                                        "Retained starts for deep search optimization.", 1, 1, 32),
                                advancedInteger("constant_polish_starts", "Polish starts",
                                        "Retained starts for final polishing.", 2, 1, 64),
                                advancedDouble("constant_gradient_tolerance", "Gradient tolerance",
                                        "LM termination threshold for the infinity norm of J\u1d40r.", 1e-7, 1e-15, 1e-3, 1e-15),
                                advancedDouble("constant_step_tolerance", "Step tolerance",
                                        "LM termination threshold for the parameter step norm.", 1e-8, 1e-15, 1e-3, 1e-15),
                                advancedDouble("constant_rank_tolerance", "Rank tolerance",
                                        "Relative pivot threshold used for numerical rank detection.", 1e-8, 1e-15, 0.01, 1e-15),
                                advancedDouble("constant_regularization", "Regularization",
                                        "Tikhonov stabilization for small least-squares systems.", 1e-11, 0.0, 1.0, 1e-12),
                                advancedDouble("constant_maximum_coefficient", "Maximum coefficient",
                                        "Reject fitted coefficients whose absolute value exceeds this bound.", 1e7, 1.0, 1e15, 1.0),
                                advancedDouble("constant_maximum_condition", "Maximum condition estimate",
                                        "Reduce rank or reject affine systems beyond this numerical condition estimate.", 1e8, 1.0, 1e15, 1.0),
                                advancedDouble("constant_maximum_step", "Maximum step norm",
                                        "Trust-region bound for one nonlinear parameter update.", 5.0, 0.01, 1e6, 0.01),
                                advancedInteger("constant_maximum_nonlinear", "Maximum nonlinear parameters",
                                        "Penalize rather than deeply optimize larger reduced spaces.", 4, 0, 64),
                                advancedInteger("constant_maximum_rejected_steps", "Maximum rejected LM steps",
                                        "Stop one LM run after this many consecutive rejected trust-region steps.", 3, 1, 64),
                                advancedInteger("constant_maximum_numerical_failures", "Maximum numerical failures",
                                        "Route to the bounded fallback after this many invalid solves or parameter trials.", 2, 1, 64),
                                new BooleanOptionDescriptor(
                                        OptionMetadata.advanced("constant_cache_enabled", "Coefficient cache",
                                                "Reuse fitted values by value-independent structural hash."),
                                        true),
                                advancedInteger("constant_cache_size", "Coefficient cache size",
                                        "Maximum bounded cache entries per search.", 1024, 16, 1_000_000),
                                new BooleanOptionDescriptor(
                                        OptionMetadata.advanced("constant_fallback_enabled", "Derivative-free fallback",
                                                "Use bounded coordinate search after invalid or non-smooth LM."),
                                        true),
                                new BooleanOptionDescriptor(
                                        OptionMetadata.advanced("constant_final_simplification", "Simplify polished coefficients",
                                                "Validate nearby integers, fractions and notable constants on elites."),
                                        true),
                                advancedDouble("constant_simplification_tolerance", "Simplification tolerance",
                                        "Allowed relative SSE degradation when coefficient simplification reduces complexity.",
                                        1e-9, 0.0, 1e-3, 1e-12),
                                new BooleanOptionDescriptor(
                                        OptionMetadata.advanced("constant_metrics_enabled", "Optimization telemetry",
                                                "Collect low-contention solver counters and timings."),
                                        false),
                                legacyCoefficientIterations())),
                new SectionDescriptor(
                        OptionMetadata.basic("evolution", "Evolution", "Island-model population and diversity controls."),
                        List.of(
                                new IntegerOptionDescriptor(
                                        OptionMetadata.basic("population_size", "Population size", "Total candidates retained across all islands."),
                                        512, 64, 8192, 64),
                                new IntegerOptionDescriptor(
                                        OptionMetadata.advanced("island_count", "Island count",
                                                "Independent populations. Zero (default) creates one island per worker (capped at 32); a positive value is honored as-is."),
                                        0, 0, 64, 1),
                                new IntegerOptionDescriptor(
                                        OptionMetadata.advanced("migration_interval", "Migration interval",
                                                "Generations between deterministic ring migrations."),
                                        10, 1, 10_000, 1),
                                new DoubleOptionDescriptor(
                                        OptionMetadata.advanced("lexicase_probability", "Lexicase probability",
                                                "Probability that parent selection uses epsilon lexicase."),
                                        0.65, 0.0, 1.0, 0.01),
                                new IntegerOptionDescriptor(
                                        OptionMetadata.advanced("stagnation_generations", "Stagnation generations",
                                                "Generations without improvement before diversity restart."),
                                        75, 5, 10_000, 5),
                                new BooleanOptionDescriptor(
                                        OptionMetadata.advanced(
                                                LOW_COMPLEXITY_OPTION_ID,
                                                "Prioritise low-complexity formulas",
                                                "Start at complexity 1 and raise the active ceiling only after error improvement stalls."),
                                        false),
                                new IntegerOptionDescriptor(
                                        complexityGatedMetadata("complexity_plateau_generations",
                                                "Complexity plateau window",
                                                "Generations observed before deciding whether to raise the active complexity ceiling."),
                                        256, 1, 10_000, 1),
                                new DoubleOptionDescriptor(
                                        complexityGatedMetadata("complexity_minimum_relative_improvement",
                                                "Complexity improvement threshold",
                                                "Minimum relative best-error reduction required to remain at the current complexity ceiling."),
                                        1.0e-4, 0.0, 1.0, 1.0e-4)))));
    }

    /**
     * Used for the two complexity options in the evolution section. Visibility is ADVANCED and the
     * first condition is always(). The second condition ties the option to
     * prioritize_low_complexity_formulas being TRUE through LOW_COMPLEXITY_OPTION_ID, so the id
     * cannot drift from the toggle's.
     */
    private static OptionMetadata complexityGatedMetadata(
            String identifier,
            String displayName,
            String description
    ) {
        // The arguments run id, display name, description, visibility, first condition, second
        // condition, flag. decimalPlacesMetadata, opportunisticSearchMetadata and hiddenMetadata
        // use the same order.
        return new OptionMetadata(
                identifier,
                displayName,
                description,
                OptionVisibility.ADVANCED,
                OptionCondition.always(),
                OptionCondition.equalTo(LOW_COMPLEXITY_OPTION_ID, Boolean.TRUE),
                false);
    }

    /**
     * Metadata for the decimal-places option, whose descriptor sets default 2, range 0 to 12 and
     * step 1. At the default of 2 the grid holds a hundred coefficient values per unit (steps of
     * 0.01), and at 0 coefficients fall on whole numbers. Visibility is BASIC like its controlling
     * toggle. The second condition names constant_decimal_precision_enabled by literal string,
     * which must match that toggle's id exactly.
     */
    private static OptionMetadata decimalPlacesMetadata() {
        return new OptionMetadata(
                "constant_decimal_places",
                "Decimal places",
                "Number of digits after the decimal point; one decimal creates ten coefficient values per unit.",
                OptionVisibility.BASIC,
                OptionCondition.always(),
                OptionCondition.equalTo("constant_decimal_precision_enabled", Boolean.TRUE),
                false);
    }

    /**
     * The second condition gates this option on search_acceleration being TRUE. Both options
     * default to true, so with defaults the condition holds. The search_acceleration id is
     * repeated as a literal here and in its own descriptor.
     */
    private static OptionMetadata opportunisticSearchMetadata() {
        return new OptionMetadata(
                "opportunistic_search",
                "Opportunistic Pareto search",
                "Use otherwise-idle search workers to refine the Pareto neighbourhood. The main candidate budget and checkpoint remain unchanged.",
                OptionVisibility.ADVANCED,
                OptionCondition.always(),
                OptionCondition.equalTo("search_acceleration", Boolean.TRUE),
                false);
    }

    /**
     * Fixes the step at 1 for every advanced integer option. For example, constant_cache_size
     * accepts 16 to 1,000,000 with a default of 1024, and constant_search_starts accepts 1 to 32
     * with a default of 1.
     */
    private static IntegerOptionDescriptor advancedInteger(
            String id, String displayName, String description, int defaultValue, int minimum, int maximum) {
        return new IntegerOptionDescriptor(
                OptionMetadata.advanced(id, displayName, description), defaultValue, minimum, maximum, 1);
    }

    /**
     * The boolean counterpart of hiddenInteger, also built on hiddenMetadata. Its only caller is
     * constant_multi_fidelity, which defaults to true.
     */
    private static BooleanOptionDescriptor hiddenBoolean(
            String id, String displayName, String description, boolean defaultValue) {
        return new BooleanOptionDescriptor(hiddenMetadata(id, displayName, description), defaultValue);
    }

    /**
     * Same as advancedInteger except that its metadata comes from hiddenMetadata. Choosing one
     * over the other changes only the conditions, not the range or the step of 1.
     */
    private static IntegerOptionDescriptor hiddenInteger(
            String id, String displayName, String description, int defaultValue, int minimum, int maximum) {
        return new IntegerOptionDescriptor(
                hiddenMetadata(id, displayName, description), defaultValue, minimum, maximum, 1);
    }

    /**
     * Double counterpart of hiddenInteger, again with metadata from hiddenMetadata. The
     * caller supplies the step.
     */
    private static DoubleOptionDescriptor hiddenDouble(
            String id, String displayName, String description,
            double defaultValue, double minimum, double maximum, double step) {
        return new DoubleOptionDescriptor(
                hiddenMetadata(id, displayName, description), defaultValue, minimum, maximum, step);
    }

    /**
     * Shared by hiddenBoolean, hiddenInteger and hiddenDouble, so a change to these conditions or
     * to the ADVANCED visibility reaches all six options built through them. It does not reach
     * legacyCoefficientIterations, which writes the same arguments inline and would need the same
     * edit.
     */
    private static OptionMetadata hiddenMetadata(String id, String displayName, String description) {
        // The last argument is false, as in every OptionMetadata constructed directly in this
        // class.
        return new OptionMetadata(id, displayName, description, OptionVisibility.ADVANCED,
                OptionCondition.not(OptionCondition.always()), OptionCondition.always(), false);
    }

    /**
     * Accepts 0 to 256 with a default of 16. It carries the same never-holding first condition as
     * hiddenMetadata, written out inline.
     */
    private static IntegerOptionDescriptor legacyCoefficientIterations() {
        // Registered last in coefficient_optimization under the id
        // constant_optimization_iterations, after the telemetry toggle.
        return new IntegerOptionDescriptor(
                new OptionMetadata("constant_optimization_iterations", "Legacy coefficient iterations",
                        "Compatibility alias for searches saved before the adaptive optimizer was introduced.",
                        OptionVisibility.ADVANCED, OptionCondition.not(OptionCondition.always()), OptionCondition.always(), false),
                16, 0, 256, 1);
    }

    /**
     * Unlike advancedInteger, each caller supplies the step. The three tolerance options pass
     * 1e-15 as both minimum and step, while constant_regularization allows 0.0 with a step of
     * 1e-12.
     */
    private static DoubleOptionDescriptor advancedDouble(
            String id, String displayName, String description,
            double defaultValue, double minimum, double maximum, double step) {
        return new DoubleOptionDescriptor(
                OptionMetadata.advanced(id, displayName, description), defaultValue, minimum, maximum, step);
    }

    /**
     * Every metric gets TargetRequirement.ANY_NUMERIC and an empty OptionRegistry, so no metric
     * declares options of its own. Only the id, texts, direction, tasks and formatter differ
     * between entries.
     */
    private static MetricDescriptor metricDescriptor(
            String id,
            String displayName,
            String description,
            ObjectiveDirection direction,
            Set<LearningTask> learningTasks,
            ValueFormatter precision) {
        return new MetricDescriptor(
                id,
                displayName,
                description,
                direction,
                learningTasks,
                TargetRequirement.ANY_NUMERIC,
                OptionRegistry.empty(),
                precision);
    }

    /**
     * The budget is maxHeapBytes / 2 / (48 + 8 × threads), truncated and clamped to 6 through
     * 50,000,000. A 4 GiB heap (4,294,967,296 bytes) with 4 threads gives 2,147,483,648 / 80 =
     * 26,843,545 rows, and with 1 thread the divisor is 56 and the result 38,347,922. The method
     * takes the heap size as an argument instead of reading Runtime itself.
     */
    static long computeRowBudget(long maxHeapBytes, int threads) {
        // A zero or negative heap raises IllegalArgumentException rather than being clamped.
        // capabilities passes Runtime.maxMemory unchanged, so this check applies to that value as
        // well.
        if (maxHeapBytes < 1L) {
            throw new IllegalArgumentException("Maximum heap must be positive");
        }

        // capabilities raises low counts to 1 before calling, but a direct caller passing 0 or
        // less gets this exception.
        if (threads < 1) {
            throw new IllegalArgumentException("Worker thread count must be positive");
        }

        // Widening to long first makes the exact multiplication below run in long arithmetic.
        long threadCount = threads;
        // Both variables are declared without initialisers. Each is assigned inside a try whose
        // catch returns, so both are definitely assigned before the clamp reads them.
        long workerBytes;
        long bytesPerRow;

        try {
            // Multiplies 8 bytes per worker by the thread count. If the product overflowed a long,
            // the smallest budget would be returned instead of the exception propagating.
            workerBytes = Math.multiplyExact(BYTES_PER_WORKER, threadCount);
        } catch (ArithmeticException e) {
            return MIN_ROW_BUDGET;
        }

        try {
            // Adds the fixed 48-byte base cost, so 16 threads give 128 + 48 = 176 bytes per row.
            // Overflow here also falls back to MIN_ROW_BUDGET.
            bytesPerRow = Math.addExact(BASE_OVERHEAD_BYTES, workerBytes);
        } catch (ArithmeticException e) {
            return MIN_ROW_BUDGET;
        }

        // Halving the heap and then dividing by the per-row cost truncates toward zero twice. The
        // clamp then guarantees at least 6 rows on any heap. A 1,000-byte heap with 16 threads
        // gives 500 / 176 = 2, raised to 6. A heap of Long.MAX_VALUE with 1 thread gives far more
        // than 50,000,000 and is lowered to that cap.
        return Math.clamp(
                maxHeapBytes / 2L / bytesPerRow,
                MIN_ROW_BUDGET,
                MAX_ROW_BUDGET
        );
    }

    /**
     * This floor is also the value returned when an intermediate product overflows. capabilities
     * halves it to 3 training rows.
     */
    private static final long MIN_ROW_BUDGET = 6L;
    /**
     * The ceiling applied by the clamp, reached when there is no heap limit or when the heap is
     * very large for the thread count.
     */
    private static final long MAX_ROW_BUDGET = 50_000_000L;
    /**
     * The fixed part of the per-row cost, added once regardless of thread count.
     */
    private static final long BASE_OVERHEAD_BYTES = 48L;
    /**
     * The per-thread part of the per-row cost. More workers raise the cost per row and so lower
     * the row budget for the same heap.
     */
    private static final long BYTES_PER_WORKER = 8L;

    /// Builds a descriptor for a plain function, labelling its category for display.
    private static FunctionDescriptor functionDescriptor(
            String id, String displayName, String symbol, String category, int arity, int defaultComplexity,
            boolean defaultEnabled, String description) {
        // Maps a category id to its display label. An unrecognised id is used as its own label, so
        // a misspelt category shows that raw string instead of failing. The "history" case gives
        // the same label that historyFunctionDescriptor writes out itself.
        String categoryLabel = switch (category) {
            case "arithmetic" -> "Arithmetic";
            case "powers" -> "Powers";
            case "trigonometric" -> "Trigonometric";
            case "hyperbolic" -> "Hyperbolic";
            // This category also holds the logarithms and the square and cube roots, hence the
            // wider label.
            case "exponential" -> "Exponential and logarithmic";
            case "shape" -> "Shape";
            case "special" -> "Special functions";
            case "logical" -> "Logical and comparisons";
            case "history" -> "History";
            default -> category;
        };
        // The long description is built as display name, period, domain note, period, so divide
        // yields "Division. Denominator magnitude must exceed 1e-12." The note is also passed on
        // its own, and the restriction list is empty. A note ending in a period would produce two
        // periods in the built text.
        return new FunctionDescriptor(
                id,
                displayName,
                symbol,
                category,
                categoryLabel,
                displayName + ". " + description + '.',
                arity,
                defaultComplexity,
                defaultEnabled,
                description,
                List.of(),
                exportNames(id));
    }

    /**
     * Every history function gets arity 2, default complexity 4, defaultEnabled false and category
     * "history", whatever the caller passes. The restriction becomes the single-element
     * restriction list, and its description becomes the domain note. The function description is
     * passed unchanged, without the display-name prefix that functionDescriptor adds.
     */
    private static FunctionDescriptor historyFunctionDescriptor(
            String id, String displayName, String symbol, String description, FunctionParameterRestriction restriction) {
        return new FunctionDescriptor(id, displayName, symbol, "history", "History", description, 2, 4, false,
                restriction.description(), List.of(restriction), exportNames(id));
    }

    /// Maps every export language to the function id, upper-cased for Excel.
    private static Map<ExportLanguage, String> exportNames(String id) {
        // Map.of gives an unmodifiable map with eight entries: seven use the id as written and
        // EXCEL uses the upper-cased id, so safe_div exports as SAFE_DIV and log10 as LOG10.
        // Locale.ROOT keeps the casing independent of the default locale, so an id containing i,
        // such as if_else, always becomes IF_ELSE. A language not listed here has no entry.
        return Map.of(
                ExportLanguage.ASCII, id,
                ExportLanguage.UNICODE, id,
                ExportLanguage.LATEX, id,
                ExportLanguage.PYTHON, id,
                ExportLanguage.JAVA, id,
                ExportLanguage.CPP, id,
                ExportLanguage.JAVASCRIPT, id,
                ExportLanguage.EXCEL, id.toUpperCase(Locale.ROOT));
    }
}
