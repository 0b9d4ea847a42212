/*
 * Keeps an archive of one best candidate per exact complexity and draws parent selections spread
 * evenly over complexities 1..activeMaximumComplexity. offer updates the archive. sampleSelection
 * draws stratified target complexities, shuffles them and pairs each with the archived parent
 * nearest in complexity that is not above the active maximum; findNearest does that lookup for a
 * single target. The TreeMap keyed by complexity is the only state and serves the floor and
 * ceiling lookups.
 */
package com.cytenor.engine.cytenor.evolution;

import com.cytenor.expression.Expression;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.SplittableRandom;
import java.util.TreeMap;

/**
 * Maintains the best observed candidate for every exact complexity and samples
 * one parent from each uniformly visited complexity class.
 */
final class UniformComplexitySearch {
    /**
     * Each value is the winner under compareCandidates among all candidates offered at that
     * complexity.
     */
    private final NavigableMap<Integer, Parent> parentsByComplexity = new TreeMap<>();

    void offer(Candidate candidate) {
        Objects.requireNonNull(candidate, "candidate");
        Parent current = parentsByComplexity.get(candidate.complexity());
        // A candidate that compares equal leaves the stored parent in place. Double.compare orders
        // NaN above every number, so a NaN objective never displaces a numeric one.
        if (current == null || compareCandidates(candidate, current) < 0) {
            parentsByComplexity.put(candidate.complexity(), Parent.from(candidate));
        }
    }

    /**
     * Empty exactly when the archive holds no complexity at or below activeMaximumComplexity; an
     * out-of-range target throws instead.
     */
    Optional<Parent> findNearest(int targetComplexity, int activeMaximumComplexity) {
        return Optional.ofNullable(nearestParent(targetComplexity, activeMaximumComplexity));
    }

    /**
     * Returns only the shuffled targets. The random draws match those of sampleSelection for the
     * same arguments and generator state.
     */
    int[] sampleComplexities(
        int count,
        int activeMaximumComplexity,
        SplittableRandom random
    ) {
        SampledSelection selection =
            sampleSelection(count, activeMaximumComplexity, random);
        int[] complexities = new int[selection.size()];
        for (int i = 0; i < complexities.length; i++) {
            complexities[i] = selection.complexityAt(i);
        }
        return complexities;
    }

    /**
     * Uses one nextDouble and count - 1 nextInt draws from random. A count of 0 returns an empty
     * selection without touching random. A parent slot is null when the archive has nothing at or
     * below the active maximum.
     */
    SampledSelection sampleSelection(
        int count,
        int activeMaximumComplexity,
        SplittableRandom random
    ) {
        if (count < 0) {
            throw new IllegalArgumentException("count must not be negative");
        }
        if (activeMaximumComplexity < 1) {
            throw new IllegalArgumentException(
                "activeMaximumComplexity must be positive"
            );
        }
        Objects.requireNonNull(random, "random");
        if (count == 0) {
            return new SampledSelection(new int[0], new Parent[0]);
        }
        int[] complexities = new int[count];
        // One shared offset puts exactly one point in each of count equal slices of [0, 1), so
        // every slice is covered while the whole set still shifts at random.
        double offset = random.nextDouble();
        for (int i = 0; i < count; i++) {
            complexities[i] = stratifiedComplexity(
                i,
                count,
                offset,
                activeMaximumComplexity
            );
        }
        // Stratified values come out in ascending order; shuffling removes that order, so a
        // position in the result says nothing about complexity.
        shuffle(complexities, random);
        return new SampledSelection(
            complexities,
            parentsFor(complexities, activeMaximumComplexity)
        );
    }

    private Parent nearestParent(int targetComplexity, int activeMaximumComplexity) {
        if (activeMaximumComplexity < 1) {
            throw new IllegalArgumentException(
                "activeMaximumComplexity must be positive"
            );
        }
        if (targetComplexity < 1 || targetComplexity > activeMaximumComplexity) {
            throw new IllegalArgumentException(
                "targetComplexity must be in [1, activeMaximumComplexity]"
            );
        }
        Map.Entry<Integer, Parent> lower =
            parentsByComplexity.floorEntry(targetComplexity);
        Map.Entry<Integer, Parent> upper =
            parentsByComplexity.ceilingEntry(targetComplexity);
        // Entries above the active maximum are not eligible. lower needs no check, because its key
        // is at most targetComplexity, which was validated to be at most the active maximum.
        if (upper != null && upper.getKey() > activeMaximumComplexity) {
            upper = null;
        }
        if (lower == null) {
            return upper == null ? null : upper.getValue();
        }
        if (upper == null) {
            return lower.getValue();
        }
        // Long arithmetic keeps the differences from overflowing when stored complexities lie near
        // the int limits.
        long lowerDistance = (long) targetComplexity - lower.getKey();
        long upperDistance = (long) upper.getKey() - targetComplexity;
        if (lowerDistance < upperDistance) {
            return lower.getValue();
        }
        if (upperDistance < lowerDistance) {
            return upper.getValue();
        }
        // Equal distances, such as target 5 with entries at 3 and 7, go to the parent first in
        // STABLE_ORDER. An exact hit returns the same entry as both lower and upper, which
        // compares equal, so lower is returned.
        return Parent.STABLE_ORDER.compare(lower.getValue(), upper.getValue()) <= 0
            ? lower.getValue()
            : upper.getValue();
    }

    private Parent[] parentsFor(
        int[] complexities,
        int activeMaximumComplexity
    ) {
        Parent[] parents = new Parent[complexities.length];
        for (int i = 0; i < parents.length; i++) {
            parents[i] = nearestParent(complexities[i], activeMaximumComplexity);
        }
        return parents;
    }

    /**
     * A lower objective wins; ties go to the smaller semantic hash read as unsigned, then to the
     * lexicographically smaller canonical form. Complexity is not compared because both sides
     * share one map key.
     */
    private static int compareCandidates(Candidate candidate, Parent parent) {
        int objectiveComparison =
            Double.compare(candidate.objective(), parent.objective());
        if (objectiveComparison != 0) {
            return objectiveComparison;
        }
        int hashComparison = Long.compareUnsigned(
            candidate.semanticHash(),
            parent.semanticHash()
        );
        if (hashComparison != 0) {
            return hashComparison;
        }
        return candidate.canonicalForm().compareTo(parent.canonicalForm());
    }

    /**
     * Maps a slice index to a complexity in [1, maximum]. With count 4, maximum 10 and offset 0.5,
     * the fractions 0.125, 0.375, 0.625 and 0.875 give floors 1, 3, 6 and 8, so complexities 2, 4,
     * 7 and 9. The min with maximum - 1 caps the result at maximum.
     */
    private static int stratifiedComplexity(
        int index,
        int count,
        double offset,
        int maximum
    ) {
        return (int) (1L + Math.min(
            maximum - 1L,
            (long) Math.floor(((index + offset) / count) * maximum)
        ));
    }

    /**
     * Fisher–Yates: each position, from the end down, swaps with a uniformly chosen index at or
     * before it.
     */
    private static void shuffle(int[] values, SplittableRandom random) {
        for (int i = values.length - 1; i > 0; i--) {
            int swapIndex = random.nextInt(i + 1);
            int temporary = values[i];
            values[i] = values[swapIndex];
            values[swapIndex] = temporary;
        }
    }

    /**
     * Parallel arrays: parentAt(i) is the parent chosen for complexityAt(i).
     */
    static final class SampledSelection {
        private final int[] complexities;
        private final Parent[] parents;

        private SampledSelection(int[] complexities, Parent[] parents) {
            this.complexities = complexities;
            this.parents = parents;
        }

        int size() {
            return complexities.length;
        }

        int complexityAt(int index) {
            return complexities[index];
        }

        Parent parentAt(int index) {
            return parents[index];
        }
    }

    record Parent(
        Expression expression,
        String canonicalForm,
        double objective,
        int complexity,
        long semanticHash
    ) {
        /**
         * Used only to break equal-distance ties in nearestParent. Unlike compareCandidates it
         * includes complexity, since the two parents sit at different complexities.
         */
        private static final Comparator<Parent> STABLE_ORDER =
            Comparator.comparingDouble(Parent::objective)
                .thenComparingInt(Parent::complexity)
                .thenComparing(
                    Parent::semanticHash,
                    Long::compareUnsigned
                )
                .thenComparing(Parent::canonicalForm);

        private static Parent from(Candidate candidate) {
            return new Parent(
                candidate.expression(),
                candidate.canonicalForm(),
                candidate.objective(),
                candidate.complexity(),
                candidate.semanticHash()
            );
        }
    }
}
