/*
 * Holds the tuning values for an evolutionary formula search and checks them all once in the
 * compact constructor, so any instance that exists satisfies the stated ranges. defaults() builds
 * one whose thread and island counts follow the machine's processor count.
 */
package com.cytenor.engine.cytenor.evolution;

import java.time.Duration;
import java.util.Objects;

public record EvolutionSettings(
        long seed,
        long candidateBudget,
        Duration timeLimit,
        int threads,
        int populationSize,
        int islandCount,
        int migrationInterval,
        double lexicaseProbability,
        int constantOptimizationIterations,
        int stagnationGenerations,
        boolean prioritizeLowComplexityFormulas,
        int maximumComplexity,
        int complexityPlateauGenerations,
        double complexityMinimumRelativeImprovement,
        int maximumDepth,
        boolean searchAcceleration) {
    public static final int DEFAULT_COMPLEXITY_PLATEAU_GENERATIONS = 256;
    public static final double DEFAULT_COMPLEXITY_MINIMUM_RELATIVE_IMPROVEMENT = 0.0001;

    /**
     * Checks run in declaration order and the first failure throws; a null timeLimit raises
     * NullPointerException rather than IllegalArgumentException.
     */
    public EvolutionSettings {
        if (candidateBudget < 1) {
            throw new IllegalArgumentException("candidateBudget must be positive");
        }
        Objects.requireNonNull(timeLimit, "timeLimit");
        // Duration.ZERO passes this check; only negative durations are rejected.
        if (timeLimit.isNegative()) {
            throw new IllegalArgumentException("timeLimit must not be negative");
        }
        if (threads < 1) {
            throw new IllegalArgumentException("threads must be positive");
        }
        if (populationSize < 2) {
            throw new IllegalArgumentException("populationSize must be at least 2");
        }
        // Islands are capped by population size: with populationSize 2, islandCount may be 1 or 2,
        // while 3 is rejected.
        if (islandCount < 1 || islandCount > populationSize) {
            throw new IllegalArgumentException("islandCount must be in [1, populationSize]");
        }
        if (migrationInterval < 1) {
            throw new IllegalArgumentException("migrationInterval must be positive");
        }
        // The isFinite test is needed because NaN makes both range comparisons false and would
        // otherwise slip through.
        if (!Double.isFinite(lexicaseProbability) || lexicaseProbability < 0.0 || lexicaseProbability > 1.0) {
            throw new IllegalArgumentException("lexicaseProbability must be in [0, 1]");
        }
        if (constantOptimizationIterations < 0) {
            throw new IllegalArgumentException("constantOptimizationIterations must not be negative");
		}
        if (stagnationGenerations < 1) {
            throw new IllegalArgumentException("stagnationGenerations must be positive");
        }
        if (maximumComplexity < 1) {
            throw new IllegalArgumentException("maximumComplexity must be positive");
        }
        if (complexityPlateauGenerations < 1) {
            throw new IllegalArgumentException("complexityPlateauGenerations must be positive");
        }
        // Same NaN-safe [0, 1] check as lexicaseProbability, with both ends allowed.
        if (!Double.isFinite(complexityMinimumRelativeImprovement)
                || complexityMinimumRelativeImprovement < 0.0
                || complexityMinimumRelativeImprovement > 1.0) {
            throw new IllegalArgumentException("complexityMinimumRelativeImprovement must be in [0, 1]");
        }
        if (maximumDepth < 1) {
            throw new IllegalArgumentException("maximumDepth must be positive");
        }
    }

    public static EvolutionSettings defaults() {
        // Math.max(1, ...) keeps threads valid. Islands are also capped at 64, so 8 processors
        // give 8 threads and 8 islands, while 128 processors give 128 threads and 64 islands,
        // still within populationSize 512.
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        return new EvolutionSettings(
                4994867200772363336L,
                Long.MAX_VALUE,
                Duration.ZERO,
                Math.max(1, availableProcessors),
				512,
				Math.min(64, Math.max(1, availableProcessors)),
				12,
				0.65,
				6,
				30,
				false,
				100,
				DEFAULT_COMPLEXITY_PLATEAU_GENERATIONS,
				DEFAULT_COMPLEXITY_MINIMUM_RELATIVE_IMPROVEMENT,
				12,
				true);
    }
}
