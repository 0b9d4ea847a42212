/*
 * Orders candidates by two minimised axes, objective and complexity, and selects from them.
 * Survivor selection first keeps one candidate per semantic hash, then splits the rest into
 * non-dominated fronts. Whole fronts are taken in order, and the first front that does not fit is
 * cut by crowding distance, largest first. Parent selection runs epsilon-lexicase over per-case
 * errors on a sample of at most 128 candidates. Ties are broken by CANDIDATE_ORDER and random
 * draws are made from sorted lists, so the same inputs in the same order with the same seed give
 * the same result.
 */
package com.cytenor.engine.cytenor.evolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SplittableRandom;

/**
 * Deterministic Pareto-front and lexicase selection primitives used by the evolutionary engine.
 */
final class EvolutionSelection {

    /**
     * Upper bound on the pool that lexicase filters, which limits the work done per case.
     */
    static final int MAX_SAMPLE_SIZE = 128;

    /**
     * A total order used for every tie-break. The semantic hash is compared unsigned, so -1L sorts
     * after every non-negative hash.
     */
    static final Comparator<Candidate> CANDIDATE_ORDER =
            Comparator.comparingDouble(Candidate::objective)
                    .thenComparingInt(Candidate::complexity)
                    .thenComparing(Candidate::semanticHash, Long::compareUnsigned)
                    .thenComparing(Candidate::canonicalForm);

    private EvolutionSelection() {
    }

    /**
     * Returns at most popSize candidates, best fronts first. A zero or negative popSize, or an
     * empty input, yields an empty list.
     */
    static List<Candidate> select(List<Candidate> scored, int popSize) {
        if (popSize <= 0 || scored.isEmpty()) {
            return List.of();
        }
        List<Candidate> unique = deduplicate(scored);
        Ranking ranking = rankFronts(unique);
        // When everything fits, the result is simply all unique candidates sorted by rank, then by
        // crowding (highest first), then by candidate order.
        if (unique.size() <= popSize) {
            ArrayList<Candidate> all = new ArrayList<>(unique);
            all.sort(ranking.comparator());
            return List.copyOf(all);
        }

        ArrayList<Candidate> selected = new ArrayList<>(popSize);
        for (List<Candidate> front : ranking.fronts()) {
            int remaining = popSize - selected.size();
            if (front.size() <= remaining) {
                ArrayList<Candidate> sorted = new ArrayList<>(front);
                sorted.sort(ranking.comparator());
                selected.addAll(sorted);
            } else {
                ArrayList<Candidate> sorted = new ArrayList<>(front);
                sorted.sort(Comparator.comparingDouble(
                                (Candidate candidate) -> ranking.crowding(candidate))
                        .reversed()
                        .thenComparing(CANDIDATE_ORDER));
                selected.addAll(sorted.subList(0, remaining));
                break;
            }
            // Once an exact fill is reached, later fronts are never sorted.
            if (selected.size() == popSize) {
                break;
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Merges candidates that share a semantic hash, then sorts the survivors by candidate order,
     * whatever order the input was in.
     */
    static List<Candidate> deduplicate(List<Candidate> scored) {
        LinkedHashMap<Long, Candidate> unique = new LinkedHashMap<>();
        for (Candidate candidate : scored) {
            unique.merge(candidate.semanticHash(), candidate, EvolutionSelection::mergeDuplicate);
        }
        ArrayList<Candidate> result = new ArrayList<>(unique.values());
        result.sort(CANDIDATE_ORDER);
        return List.copyOf(result);
    }

    private static Candidate mergeDuplicate(Candidate left, Candidate right) {
        // Of two candidates sharing a semantic hash, keep a dominating one; otherwise the one
        // that comes first in candidate order.
        if (dominates(left, right)) {
            return left;
        }
        if (dominates(right, left)) {
            return right;
        }
        // When neither candidate dominates, the earlier one in candidate order wins, and the left
        // one is kept on an exact tie.
        return CANDIDATE_ORDER.compare(left, right) <= 0 ? left : right;
    }

    /**
     * Sweeps the candidates in candidate order, so every group that could dominate the current one
     * has already been ranked. For example, (objective 1, complexity 3) gets rank 0, (2, 1) gets
     * 0, (2, 3) gets 1, and (3, 2) gets 1 because (2, 1) dominates it but (2, 3) does not.
     */
    static Ranking rankFronts(List<Candidate> candidates) {
        List<Candidate> all = List.copyOf(candidates);

        ArrayList<Candidate> sorted = new ArrayList<>(all);
        sorted.sort(CANDIDATE_ORDER);
        // The distinct complexities, sorted, compress to tree positions 1..n, so the tree's size
        // depends on how many distinct values there are, not on their magnitude.
        int[] complexities = sorted.stream()
                .mapToInt(Candidate::complexity)
                .distinct()
                .sorted()
                .toArray();
        FenwickMax tree = new FenwickMax(complexities.length);

        IdentityHashMap<Candidate, Integer> ranks = new IdentityHashMap<>();
        ArrayList<ArrayList<Candidate>> mutableFronts = new ArrayList<>();
        int start = 0;
        while (start < sorted.size()) {
            Candidate representative = sorted.get(start);
            int end = start + 1;
            while (end < sorted.size()
                    && Double.compare(sorted.get(end).objective(), representative.objective()) == 0
                    && sorted.get(end).complexity() == representative.complexity()) {
                end++;
            }

            // The tree holds the ranks of groups earlier in candidate order.  A group's rank is one
            // past the highest rank among earlier groups with no greater complexity; candidates
            // with equal objective and complexity share one rank.
            int complexityPosition = Arrays.binarySearch(
                    complexities, representative.complexity()) + 1;
            // The search always finds the value, because complexities contains every complexity;
            // after the +1 shift, prefixMax covers every earlier group whose complexity is no
            // greater than this one.
            int rank = tree.prefixMax(complexityPosition);
            // A rank can be at most one past the largest rank so far, so this loop adds no more
            // than one new front.
            while (mutableFronts.size() <= rank) {
                mutableFronts.add(new ArrayList<>());
            }
            for (int index = start; index < end; index++) {
                Candidate candidate = sorted.get(index);
                ranks.put(candidate, rank);
                mutableFronts.get(rank).add(candidate);
            }
            // The tree stores rank + 1 so that 0 can keep meaning "no dominating group", and a
            // later dominated group reads exactly its own rank.
            tree.update(complexityPosition, rank + 1);
            start = end;
        }

        ArrayList<List<Candidate>> fronts = new ArrayList<>(mutableFronts.size());
        mutableFronts.forEach(front -> fronts.add(List.copyOf(front)));
        IdentityHashMap<Candidate, Double> crowding = new IdentityHashMap<>();
        fronts.forEach(front -> assignCrowding(front, crowding));
        // Ranks and crowding are held in identity maps, so lookups must use the same instances; an
        // equal but different candidate falls back to the record's defaults.
        return new Ranking(List.copyOf(fronts), ranks, crowding);
    }

    private static boolean dominates(Candidate left, Candidate right) {
        // This is Pareto dominance: no worse on either axis and strictly better on at least one;
        // equal pairs dominate in neither direction.
        boolean atLeastAsGoodInBothAxes = left.objective() <= right.objective()
                && left.complexity() <= right.complexity();
        boolean strictlyBetterInOneAxis = left.objective() < right.objective()
                || left.complexity() < right.complexity();
        return atLeastAsGoodInBothAxes && strictlyBetterInOneAxis;
    }

    private static void assignCrowding(List<Candidate> front,
                                       IdentityHashMap<Candidate, Double> crowding) {
        front.forEach(candidate -> crowding.put(candidate, 0.0));
        // Fronts of one or two members have no interior points, so every member gets infinite
        // crowding.
        if (front.size() <= 2) {
            front.forEach(candidate -> crowding.put(candidate, Double.POSITIVE_INFINITY));
            return;
        }
        // Crowding is the sum of the normalised neighbour gaps on both axes; each axis adds at
        // most 1 per interior candidate.
        accumulateCrowding(front, crowding, Comparator.comparingDouble(Candidate::objective), true);
        accumulateCrowding(front, crowding, Comparator.comparingInt(Candidate::complexity), false);
    }

    private static void accumulateCrowding(List<Candidate> front,
                                           IdentityHashMap<Candidate, Double> crowding,
                                           Comparator<Candidate> axis,
                                           boolean objectiveAxis) {
        ArrayList<Candidate> sorted = new ArrayList<>(front);
        sorted.sort(axis.thenComparing(CANDIDATE_ORDER));
        double minimum = objectiveAxis
                ? sorted.getFirst().objective() : sorted.getFirst().complexity();
        double maximum = objectiveAxis
                ? sorted.getLast().objective() : sorted.getLast().complexity();
        // If every member shares this axis value, the axis adds nothing and sets no boundary
        // infinities.
        if (Double.compare(minimum, maximum) == 0) {
            return;
        }
        // The two extremes on each axis become infinite, so the boundary points of a front are
        // kept first when it is cut.
        crowding.put(sorted.getFirst(), Double.POSITIVE_INFINITY);
        crowding.put(sorted.getLast(), Double.POSITIVE_INFINITY);
        double span = maximum - minimum;
        for (int index = 1; index < sorted.size() - 1; index++) {
            Candidate candidate = sorted.get(index);
            // A candidate already at an extreme on the other axis stays infinite.
            if (Double.isInfinite(crowding.get(candidate))) {
                continue;
            }
            double before = objectiveAxis
                    ? sorted.get(index - 1).objective()
                    : sorted.get(index - 1).complexity();
            double after = objectiveAxis
                    ? sorted.get(index + 1).objective()
                    : sorted.get(index + 1).complexity();
            // The gap is measured between the neighbours and scaled by the span. For example,
            // objectives 1, 2 and 4 give a span of 3, and the middle candidate adds (4 - 1) / 3 =
            // 1.
            crowding.put(candidate, crowding.get(candidate) + (after - before) / span);
        }
    }

    /**
     * Epsilon-lexicase parent selection.  On each case, candidates whose error exceeds the minimum
     * plus the median absolute deviation of the remaining candidates are removed; the result is
     * drawn at random from the survivors in canonical candidate order.
     */
    static Candidate lexicaseSelect(List<Candidate> scored, SplittableRandom random) {
        if (scored.isEmpty()) {
            throw new IllegalArgumentException("lexicase requires at least one candidate");
        }
        List<Candidate> population = sampleCandidates(scored, random);
        if (population.size() == 1) {
            return population.get(0);
        }
        // The smallest error-array length across the pool is used, so every case index is valid
        // for every candidate.
        int caseCount = population.stream()
                .mapToInt(candidate -> candidate.caseErrorsView().length)
                .min()
                .orElse(0);
        // Without any cases to filter on, the draw is uniform over the pool sorted by candidate
        // order.
        if (caseCount == 0) {
            ArrayList<Candidate> sorted = new ArrayList<>(population);
            sorted.sort(CANDIDATE_ORDER);
            return sorted.get(random.nextInt(sorted.size()));
        }

        int[] cases = new int[caseCount];
        for (int i = 0; i < cases.length; i++) {
            cases[i] = i;
        }
        // A Fisher-Yates shuffle gives each call a random order of cases, drawn from the same
        // random source.
        for (int i = cases.length - 1; i > 0; i--) {
            int other = random.nextInt(i + 1);
            int tmp = cases[i];
            cases[i] = cases[other];
            cases[other] = tmp;
        }

        ArrayList<Candidate> survivors = new ArrayList<>(population);
        for (int caseIndex : cases) {
            double[] survivorErrors = new double[survivors.size()];
            double minimum = Double.POSITIVE_INFINITY;
            for (int index = 0; index < survivors.size(); index++) {
                double value = survivors.get(index).caseErrorsView()[caseIndex];
                survivorErrors[index] = value;
                minimum = Math.min(minimum, value);
            }
            double deviation = medianAbsoluteDeviation(survivorErrors);
            // Because the deviation is never negative, the candidate holding the minimum always
            // survives, and nextUp allows one unit of rounding. For example, errors [0, 1, 3] give
            // a median of 1 and absolute deviations [1, 0, 2], so the MAD is 1 and the threshold
            // lies just above 1, which removes the error of 3.
            double threshold = Math.nextUp(minimum + deviation);
            survivors.removeIf(candidate -> candidate.caseErrorsView()[caseIndex] > threshold);
            // The survivor list can never be empty, so the loop stops as soon as one candidate, or
            // none to separate, remains.
            if (survivors.size() <= 1) {
                break;
            }
        }
        // Sorting before the draw makes the choice depend on the seed and the survivor set rather
        // than on list order.
        survivors.sort(CANDIDATE_ORDER);
        return survivors.get(random.nextInt(survivors.size()));
    }

    static List<Candidate> sampleCandidates(List<Candidate> candidates, SplittableRandom random) {
        // Small inputs are returned as the same list, unsorted and uncopied.
        if (candidates.size() <= MAX_SAMPLE_SIZE) {
            return candidates;
        }
        // Reservoir sampling (Algorithm R) keeps a uniform subset of MAX_SAMPLE_SIZE candidates.
        ArrayList<Candidate> reservoir = new ArrayList<>(
                candidates.subList(0, MAX_SAMPLE_SIZE));
        for (int index = MAX_SAMPLE_SIZE; index < candidates.size(); index++) {
            // Item index replaces a random slot with probability 128 / (index + 1), which keeps
            // each input equally likely to end up in the sample.
            int replacement = random.nextInt(index + 1);
            if (replacement < MAX_SAMPLE_SIZE) {
                reservoir.set(replacement, candidates.get(index));
            }
        }
        // The sample is sorted so later draws do not depend on which slots were replaced.
        reservoir.sort(CANDIDATE_ORDER);
        return List.copyOf(reservoir);
    }

    /**
     * Computes the median of the absolute differences from the median. The copy serves as scratch
     * space, while the deviations are read from the original values.
     */
    private static double medianAbsoluteDeviation(double[] values) {
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        double median = median(sorted);
        for (int index = 0; index < sorted.length; index++) {
            sorted[index] = Math.abs(values[index] - median);
        }
        Arrays.sort(sorted);
        return median(sorted);
    }

    private static double median(double[] sorted) {
        int center = sorted.length / 2;
        // An even length averages the two central values; for example, [1, 3] gives 2.
        return sorted.length % 2 == 0
                ? (sorted[center - 1] + sorted[center]) * 0.5d
                : sorted[center];
    }

    /**
     * Fronts listed best first, plus per-instance ranks and crowding distances.
     */
    record Ranking(List<List<Candidate>> fronts,
                   IdentityHashMap<Candidate, Integer> ranks,
                   IdentityHashMap<Candidate, Double> crowding) {

        int rank(Candidate candidate) {
            // A candidate that was not ranked sorts after every ranked one.
            return ranks.getOrDefault(candidate, Integer.MAX_VALUE);
        }

        double crowding(Candidate candidate) {
            return crowding.getOrDefault(candidate, 0.0d);
        }

        /**
         * Orders by rank ascending, then crowding descending, with candidate order as the final
         * tie-break.
         */
        Comparator<Candidate> comparator() {
            return Comparator.comparingInt(this::rank)
                    .thenComparing(Comparator.comparingDouble(
                            (Candidate candidate) -> crowding(candidate)).reversed())
                    .thenComparing(CANDIDATE_ORDER);
        }
    }

    /**
     * A 1-based Fenwick tree over prefix maxima. Values only ever rise, and an empty prefix, such
     * as prefixMax(0), reads as 0.
     */
    private static final class FenwickMax {

        private final int[] tree;

        private FenwickMax(int size) {
            tree = new int[size + 1];
        }

        private int prefixMax(int index) {
            int maximum = 0;
            for (int position = index; position > 0; position -= position & -position) {
                maximum = Math.max(maximum, tree[position]);
            }
            return maximum;
        }

        /**
         * Raises every node that covers this position and never lowers a node, so stored maxima
         * stay valid.
         */
        private void update(int index, int value) {
            for (int position = index; position < tree.length; position += position & -position) {
                tree[position] = Math.max(tree[position], value);
            }
        }
    }
}
