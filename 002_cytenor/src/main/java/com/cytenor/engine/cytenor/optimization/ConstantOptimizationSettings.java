/*
 * Holds every tuning value for refining the numeric constants of a fixed expression structure and
 * checks them once at construction. A 31-argument constructor fills the two decimal-precision
 * components with off and DEFAULT_DECIMAL_PLACES. Static factories build the fast, balanced and
 * accurate presets, plus a disabled form derived from balanced. Tier maps a refinement stage to
 * its iteration budget and retained start count through iterations and retainedStarts.
 */
package com.cytenor.engine.cytenor.optimization;

/**
 * Immutable policy for exact-structure numerical parameter refinement.
 */
public record ConstantOptimizationSettings(
    boolean enabled,
    boolean linearScaling,
    boolean variableProjection,
    boolean automaticDifferentiation,
    boolean multiFidelity,
    int sampleRows0,
    int sampleRows1,
    int sampleRows2,
    int shortIterations,
    int deepIterations,
    int polishIterations,
    double advancedPromotionFraction,
    int semanticProposals,
    int searchStarts,
    int polishStarts,
    double gradientTolerance,
    double stepTolerance,
    double rankTolerance,
    double regularization,
    double maximumCoefficient,
    double maximumConditionEstimate,
    double maximumStepNorm,
    int maximumNonlinearParameters,
    int maximumRejectedSteps,
    int maximumNumericalFailures,
    boolean cacheEnabled,
    int cacheSize,
    boolean derivativeFreeFallback,
    boolean finalSimplification,
    double simplificationTolerance,
    boolean metricsEnabled,
    boolean decimalPrecisionEnabled,
    int decimalPlaces
) {

    /**
     * Enforces these rules: 1 <= sampleRows0 <= sampleRows1 <= sampleRows2; 0 <= shortIterations
     * <= deepIterations <= polishIterations; searchStarts <= polishStarts; rankTolerance in (0,
     * 1]; regularization and simplificationTolerance finite and non-negative;
     * maximumConditionEstimate at least 1; decimalPlaces in 0..12. The checks apply even when
     * enabled is false, so disabled settings must still carry valid numbers, and NaN fails every
     * finite check.
     */
    public ConstantOptimizationSettings {
        if (
            sampleRows0 < 1
                || sampleRows1 < sampleRows0
                || sampleRows2 < sampleRows1
                || shortIterations < 0
                || deepIterations < shortIterations
                || polishIterations < deepIterations
                || !finiteInRange(advancedPromotionFraction, 0.0, 1.0)
                || semanticProposals < 1
                || searchStarts < 1
                || polishStarts < searchStarts
                || !positiveFinite(gradientTolerance)
                || !positiveFinite(stepTolerance)
                || !finiteInRange(rankTolerance, 0.0, 1.0)
                || rankTolerance == 0.0
                || !Double.isFinite(regularization)
                || regularization < 0.0
                || !positiveFinite(maximumCoefficient)
                || !Double.isFinite(maximumConditionEstimate)
                || maximumConditionEstimate < 1.0
                || !positiveFinite(maximumStepNorm)
                || maximumNonlinearParameters < 0
                || maximumRejectedSteps < 1
                || maximumNumericalFailures < 1
                || cacheSize < 1
                || !Double.isFinite(simplificationTolerance)
                || simplificationTolerance < 0.0
                || decimalPlaces < 0
                || decimalPlaces > 12
        ) {
            // One message covers every rule, so the failing component has to be found by checking
            // each condition.
            throw new IllegalArgumentException(
                "Invalid constant-optimization settings"
            );
        }
    }

    /**
     * Creates settings with decimal precision disabled and the default number
     * of decimal places.
     */
    public ConstantOptimizationSettings(
        boolean enabled,
        boolean linearScaling,
        boolean variableProjection,
        boolean automaticDifferentiation,
        boolean multiFidelity,
        int sampleRows0,
        int sampleRows1,
        int sampleRows2,
        int shortIterations,
        int deepIterations,
        int polishIterations,
        double advancedPromotionFraction,
        int semanticProposals,
        int searchStarts,
        int polishStarts,
        double gradientTolerance,
        double stepTolerance,
        double rankTolerance,
        double regularization,
        double maximumCoefficient,
        double maximumConditionEstimate,
        double maximumStepNorm,
        int maximumNonlinearParameters,
        int maximumRejectedSteps,
        int maximumNumericalFailures,
        boolean cacheEnabled,
        int cacheSize,
        boolean derivativeFreeFallback,
        boolean finalSimplification,
        double simplificationTolerance,
        boolean metricsEnabled
    ) {
        // Decimal precision stays off and decimalPlaces gets DEFAULT_DECIMAL_PLACES; both still
        // pass through the compact validation.
        this(
            enabled,
            linearScaling,
            variableProjection,
            automaticDifferentiation,
            multiFidelity,
            sampleRows0,
            sampleRows1,
            sampleRows2,
            shortIterations,
            deepIterations,
            polishIterations,
            advancedPromotionFraction,
            semanticProposals,
            searchStarts,
            polishStarts,
            gradientTolerance,
            stepTolerance,
            rankTolerance,
            regularization,
            maximumCoefficient,
            maximumConditionEstimate,
            maximumStepNorm,
            maximumNonlinearParameters,
            maximumRejectedSteps,
            maximumNumericalFailures,
            cacheEnabled,
            cacheSize,
            derivativeFreeFallback,
            finalSimplification,
            simplificationTolerance,
            metricsEnabled,
            false,
            DEFAULT_DECIMAL_PLACES
        );
    }

    /**
     * True when either constant refinement or decimal precision is on. Settings from disabled()
     * return false because both flags are false there.
     */
    public boolean requiresProcessing() {
        return enabled || decimalPrecisionEnabled;
    }

    /**
     * Option keys whose text is the snake_case form of the decimalPrecisionEnabled and
     * decimalPlaces components.
     */
    public static final String DECIMAL_PRECISION_ENABLED_OPTION =
        "constant_decimal_precision_enabled";

    public static final String DECIMAL_PLACES_OPTION =
        "constant_decimal_places";

    /**
     * Value the 31-argument constructor gives decimalPlaces; it lies within the validated range
     * 0..12.
     */
    public static final int DEFAULT_DECIMAL_PLACES = 2;

    public enum Preset {
        FAST,
        BALANCED,
        ACCURATE;

        /** Parses a preset option value. */
        public static Preset fromOptionValue(String value) {
            // Matching is exact and case-sensitive, so "Fast" is rejected. A null value makes the
            // string switch throw NullPointerException rather than IllegalArgumentException.
            return switch (value) {
                case "fast" -> FAST;
                case "balanced" -> BALANCED;
                case "accurate" -> ACCURATE;
                default -> throw new IllegalArgumentException(
                    "Unknown constant-optimization preset: " + value
                );
            };
        }
    }

    /**
     * Order matters beyond this enum: ConstantOptimizationStatistics keeps exactly four per-tier
     * counters indexed by ordinal, so reordering tiers changes that mapping and a fifth constant
     * would index past its array.
     */
    public enum Tier {
        LIGHTNING,
        SHORT,
        DEEP,
        POLISH
    }

    /**
     * LIGHTNING always gets zero iterations whatever the fields hold. The other tiers return the
     * validated non-decreasing budgets.
     */
    public int iterations(Tier tier) {
        return switch (tier) {
            case LIGHTNING -> 0;
            case SHORT -> shortIterations;
            case DEEP -> deepIterations;
            case POLISH -> polishIterations;
        };
    }

    /**
     * Only POLISH uses polishStarts. LIGHTNING, SHORT and DEEP all use searchStarts, which
     * validation keeps no larger than polishStarts.
     */
    public int retainedStarts(Tier tier) {
        return tier == Tier.POLISH ? polishStarts : searchStarts;
    }

    /**
     * Arguments are positional in component order, so swapping two of the same type would pass
     * compilation unnoticed; decimal precision stays off. From fast to accurate, sample rows,
     * iterations, proposals, cache size and step and failure limits rise or stay level, while
     * tolerances and regularization shrink tenfold per step; sampleRows0, for example, goes 16,
     * 32, 64.
     */
    public static ConstantOptimizationSettings preset(Preset preset) {
        return switch (preset) {
            // With shortIterations 0, the SHORT tier does no iterations here, and searchStarts
            // equals polishStarts at 1.
            case FAST -> new ConstantOptimizationSettings(
                true, true, true, true, true,
                16, 64, 256,
                0, 1, 6,
                0.02,
                3, 1, 1,
                1.0e-6, 1.0e-7, 1.0e-7,
                1.0e-10, 1.0e6, 1.0e7,
                2.5,
                3, 2, 1,
                true, 512, true, true,
                1.0e-8,
                false
            );
            case BALANCED -> new ConstantOptimizationSettings(
                true, true, true, true, true,
                32, 128, 512,
                0, 3, 12,
                0.04,
                6, 1, 2,
                1.0e-7, 1.0e-8, 1.0e-8,
                1.0e-11, 1.0e7, 1.0e8,
                5.0,
                4, 3, 2,
                true, 1024, true, true,
                1.0e-9,
                false
            );
            // The only preset that gives SHORT a non-zero budget, of 1 iteration.
            case ACCURATE -> new ConstantOptimizationSettings(
                true, true, true, true, true,
                64, 256, 1024,
                1, 5, 20,
                0.08,
                12, 2, 3,
                1.0e-8, 1.0e-9, 1.0e-9,
                1.0e-12, 1.0e8, 1.0e9,
                10.0,
                6, 4, 3,
                true, 2048, true, true,
                1.0e-10,
                false
            );
        };
    }

    public static ConstantOptimizationSettings balanced() {
        return preset(Preset.BALANCED);
    }

    /**
     * Copies the balanced numeric limits so that validation still passes, turns every flag off and
     * sets all three iteration budgets to 0, which meets the 0 <= short <= deep <= polish
     * ordering.
     */
    public static ConstantOptimizationSettings disabled() {
        ConstantOptimizationSettings balanced = balanced();
        return new ConstantOptimizationSettings(
            false,
            false,
            false,
            false,
            false,
            balanced.sampleRows0,
            balanced.sampleRows1,
            balanced.sampleRows2,
            0,
            0,
            0,
            balanced.advancedPromotionFraction,
            balanced.semanticProposals,
            balanced.searchStarts,
            balanced.polishStarts,
            balanced.gradientTolerance,
            balanced.stepTolerance,
            balanced.rankTolerance,
            balanced.regularization,
            balanced.maximumCoefficient,
            balanced.maximumConditionEstimate,
            balanced.maximumStepNorm,
            balanced.maximumNonlinearParameters,
            balanced.maximumRejectedSteps,
            balanced.maximumNumericalFailures,
            false,
            balanced.cacheSize,
            false,
            false,
            balanced.simplificationTolerance,
            false
        );
    }

    /**
     * Both helpers reject NaN and infinities through isFinite before any range comparison.
     */
    private static boolean positiveFinite(double value) {
        return Double.isFinite(value) && value > 0.0;
    }

    private static boolean finiteInRange(double value, double minimum, double maximum) {
        return Double.isFinite(value) && value >= minimum && value <= maximum;
    }
}
