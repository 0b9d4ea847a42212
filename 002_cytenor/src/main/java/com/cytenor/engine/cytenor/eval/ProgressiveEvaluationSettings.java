package com.cytenor.engine.cytenor.eval;

import java.util.List;
import java.util.Objects;

/**
 * Progressive-row policy: candidates are first screened on a small sample
 * of the dataset before being promoted to the complete dataset.
 */
public record ProgressiveEvaluationSettings(double initialSampleFraction,
                                            int minimumSampleRows,
                                            int maximumSampleRows,
                                            double promotionMargin,
                                            long seed) {

    public static final double DEFAULT_INITIAL_SAMPLE_FRACTION = 0.01d;
    public static final int DEFAULT_MINIMUM_SAMPLE_ROWS = 512;
    public static final int DEFAULT_MAXIMUM_SAMPLE_ROWS = 8_192;
    public static final double DEFAULT_PROMOTION_MARGIN = 0.15d;

    /**
     * The AUTO constants feed only the cost estimate in worthwhileForAuto and
     * estimatedPromotionFraction.
     */
    private static final double AUTO_BASE_PROMOTION_FRACTION = 0.20d;
    private static final int AUTO_MINIMUM_PROMOTIONS = 8;
    private static final int AUTO_SIMPLE_CANDIDATE_RESERVE = 4;
    private static final int AUTO_NOVELTY_DENOMINATOR = 20;
    private static final double AUTO_MINIMUM_AVOIDED_WORK = 16_384.0d;

    public ProgressiveEvaluationSettings {
        // Requires fraction in (0, 1], 1 <= minimum <= maximum and margin in [0, 10]. The seed may
        // be any long.
        if (!Double.isFinite(initialSampleFraction)
                || initialSampleFraction <= 0.0d
                || initialSampleFraction > 1.0d
                || minimumSampleRows < 1
                || maximumSampleRows < minimumSampleRows
                || !Double.isFinite(promotionMargin)
                || promotionMargin < 0.0d
                || promotionMargin > 10.0d) {
            throw new IllegalArgumentException("Invalid progressive evaluation settings");
        }
    }

    /**
     * @return the screening sample size followed by the total row count, or
     *         only the total row count when the sample would cover every row
     */
    public List<Integer> levelSizes(final int totalRows) {
        if (totalRows < 1) {
            throw new IllegalArgumentException("totalRows must be positive");
        }
        // Capping both bounds at totalRows keeps minimum <= maximum, so the clamp below cannot
        // throw.
        final int minimum = Math.min(minimumSampleRows, totalRows);
        final int maximum = Math.min(maximumSampleRows, totalRows);
        // 100,000 rows at 0.01 give 1,000 (kept). 10,000 rows give 100, raised to 512. 2,000,000
        // rows give 20,000, lowered to 8,192.
        final int screening = Math.clamp(Math.round(totalRows * initialSampleFraction), minimum, maximum);
        // A sample that reaches every row, e.g. 400 rows against minimum 512, yields a single
        // non-progressive level.
        return screening >= totalRows
                ? List.of(totalRows)
                : List.of(screening, totalRows);
    }

    /**
     * AUTO check using the cost profile of a simple expression.
     */
    public boolean worthwhileForAuto(final int totalRows) {
        return worthwhileForAuto(totalRows, AutoCostProfile.simple());
    }

    /**
     * Cost model used by request-specific AUTO planning.
     *
     * @param representativeProgramOperations expected instruction count of an
     *        ordinary candidate
     * @param completeEvaluationPasses workload-unit multiplier for one complete
     *        dataset pass
     * @param representativeBatchSize search population evaluated concurrently
     */
    public record AutoCostProfile(int representativeProgramOperations,
                                  int completeEvaluationPasses,
                                  int representativeBatchSize) {
        public AutoCostProfile {
            if (representativeProgramOperations < 1
                    || completeEvaluationPasses < 1
                    || representativeBatchSize < 1) {
                throw new IllegalArgumentException("AUTO evaluation costs must be positive");
            }
        }

        public static AutoCostProfile simple() {
            // One operation, one pass, batch 512.
            return new AutoCostProfile(1, 1, 512);
        }
    }

    /**
     * Progressive evaluation is worthwhile when the work avoided, compared to
     * evaluating every candidate on the complete dataset, is at least
     * {@link #AUTO_MINIMUM_AVOIDED_WORK} after charging the screening sample
     * and the estimated fraction of candidates promoted to complete evaluation.
     */
    public boolean worthwhileForAuto(final int totalRows,
                                     final AutoCostProfile costProfile) {
        Objects.requireNonNull(costProfile, "costProfile");
        final var levels = levelSizes(totalRows);
        // A single level has no screening step, so nothing can be saved.
        if (levels.size() < 2) {
            return false;
        }
        final double promotedFraction = estimatedPromotionFraction(costProfile.representativeBatchSize());
        final double completeWork = (double) totalRows
                * costProfile.representativeProgramOperations()
                * costProfile.completeEvaluationPasses();
        // The sample is charged once per operation, without the completeEvaluationPasses
        // multiplier. With the simple profile, 100,000 rows give 100,000 - (1,000 + 0.291 *
        // 100,000), about 69,900, so the result is true. 10,000 rows save about 6,600, so the
        // result is false.
        final double progressiveWork = (double) levels.getFirst() * costProfile.representativeProgramOperations()
                + promotedFraction * completeWork;
        return completeWork - progressiveWork >= AUTO_MINIMUM_AVOIDED_WORK;
    }

    /**
     * For batch 512 and margin 0.15: surplus min(512, max(8, 103)) = 103, elite ceil(118.45) =
     * 119, changed 4 + 26 = 30, projected 149, fraction about 0.291. Results lie in (0, 1]. A
     * batch of 1 yields 1.0.
     */
    private double estimatedPromotionFraction(final int batchSize) {
        final int surplusSearchPromotions = Math.min(
                batchSize,
                Math.max(AUTO_MINIMUM_PROMOTIONS, (int) Math.ceil(batchSize * AUTO_BASE_PROMOTION_FRACTION)));
        final int configuredNearBestPromotions = (int) Math.ceil(
                surplusSearchPromotions * (1.0d + promotionMargin));
        final int elitePromotions = Math.min(
                batchSize,
                Math.max(configuredNearBestPromotions, surplusSearchPromotions));
        // Added on top of the elite count, then capped at the batch, so small batches promote
        // everything.
        final int changedPromotions = AUTO_SIMPLE_CANDIDATE_RESERVE
                + (int) Math.ceil(batchSize / (double) AUTO_NOVELTY_DENOMINATOR);
        final int projectedPromotions = Math.min(batchSize, elitePromotions + changedPromotions);
        return projectedPromotions / (double) batchSize;
    }
}
