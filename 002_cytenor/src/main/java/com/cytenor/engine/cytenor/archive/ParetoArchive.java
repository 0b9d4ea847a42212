/*
 * Keeps a bounded set of expression entries that trade complexity against one objective, both
 * minimized. offer is the only mutation path. It first scans the current entries to either reject
 * the candidate or mark entries it displaces. It then removes displaced and dominated entries,
 * inserts the candidate, re-sorts, and evicts by crowding until the size bound holds. wouldAccept
 * runs the same logic on a copy and replaceEntries rebuilds through offer, so every path follows
 * one set of rules under the archive's monitor.
 */
package com.cytenor.engine.cytenor.archive;

import com.cytenor.expression.Expression;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Thread-safe Pareto archive over a single objective and expression complexity.
 * An entry is admitted only when no archived entry dominates it and it is preferred over any archived
 * entry of the same complexity or duplicate formula; entries it dominates are then evicted. Admission,
 * eviction, crowding, and canonical tie-breaking are deterministic.
 */
public final class ParetoArchive {
    /**
     * Relative tolerance; toleranceFor scales it by the value's magnitude, and it is never smaller
     * than EPSILON itself.
     */
    private static final double EPSILON = 1.0e-12;
    /**
     * Sorts by ascending complexity, then objective, then formula text; crowding eviction reads
     * neighbours in this order.
     */
    private static final Comparator<Entry> ENTRY_ORDER = Comparator
            .comparingInt(Entry::complexity)
            .thenComparingDouble(Entry::objective)
            .thenComparing(Entry::canonicalFormula);

    private final int maximumSize;
    /**
     * Re-sorted by ENTRY_ORDER after every admission and holds at most one entry per complexity.
     */
    private final ArrayList<Entry> entries = new ArrayList<>();

    public ParetoArchive(int maximumSize) {
        // Crowding eviction spares the lowest- and highest-complexity entries, so the bound must
        // leave room for both.
        if (maximumSize < 2) {
            throw new IllegalArgumentException("maximumSize must be at least two");
        }
        this.maximumSize = maximumSize;
    }

    public record Entry(
            Expression expression,
            String canonicalFormula,
            int complexity,
            double objective,
            double displayValue,
            Map<String, Double> diagnostics,
            long semanticHash,
            long evaluatedCandidate,
            Instant discoveredAt,
            EvaluationScope evaluationScope) {
        public Entry {
            Objects.requireNonNull(expression, "expression");
            canonicalFormula = Objects.requireNonNull(canonicalFormula, "canonicalFormula");
            if (canonicalFormula.isBlank()) {
                throw new IllegalArgumentException("canonicalFormula must not be blank");
            }
            if (complexity < 0 || !Double.isFinite(objective) || !Double.isFinite(displayValue)
                    || evaluatedCandidate < 0) {
                throw new IllegalArgumentException("Invalid Pareto entry numeric metadata");
            }
            // Map.copyOf throws NullPointerException for a null key or value, so the loop below in
            // practice rejects blank keys and non-finite values.
            diagnostics = Map.copyOf(new LinkedHashMap<>(Objects.requireNonNull(diagnostics, "diagnostics")));
            diagnostics.forEach((key, value) -> {
                if (key == null || key.isBlank() || value == null || !Double.isFinite(value)) {
                    throw new IllegalArgumentException("Diagnostics must have non-blank keys and finite values");
                }
            });
            Objects.requireNonNull(discoveredAt, "discoveredAt");
            Objects.requireNonNull(evaluationScope, "evaluationScope");
        }
    }

    public enum EvaluationScope {
        FULL_DATASET,
        PROGRESSIVE_SAMPLE
    }

    /** Attempts to admit an entry and returns whether the entry is present after dominance filtering. */
    public synchronized boolean offer(Entry candidate) {
        Objects.requireNonNull(candidate, "candidate");
        // Entries listed here are removed only if the scan finishes; every early return false
        // leaves the archive unchanged.
        ArrayList<Entry> displaced = new ArrayList<>();
        for (Entry current : entries) {
            // With equal complexity the candidate needs a strictly lower objective, or an equal
            // one and a smaller formula. This runs before the duplicate check, so same-complexity
            // duplicates are decided here.
            if (current.complexity() == candidate.complexity()) {
                if (precedes(candidate, current)) {
                    displaced.add(current);
                    continue;
                }
                return false;
            }
            // A duplicate with a different complexity either displaces the current entry or causes
            // rejection, so it skips the dominance test.
            if (isDuplicate(current, candidate)) {
                if (isPreferred(candidate, current)) {
                    displaced.add(current);
                    continue;
                }
                return false;
            }
            if (dominates(current, candidate)) {
                return false;
            }
        }
        entries.removeAll(displaced);
        // This also drops entries the candidate dominates but did not meet in the scan's branches;
        // a candidate (3, 0.5) removes (5, 0.5).
        entries.removeIf(existing -> dominates(candidate, existing));
        entries.add(candidate);
        entries.sort(ENTRY_ORDER);
        while (entries.size() > maximumSize) {
            evictMostCrowded();
        }
        // Eviction can remove the candidate itself, so presence is checked rather than assumed.
        return entries.contains(candidate);
    }

    /** Returns whether the candidate would be admitted, without changing the archive. */
    public synchronized boolean wouldAccept(Entry candidate) {
        Objects.requireNonNull(candidate, "candidate");
        // The copy shares entry references but has its own list and lock, so offer mutates only
        // the simulation.
        ParetoArchive simulation = new ParetoArchive(maximumSize);
        simulation.entries.addAll(entries);
        return simulation.offer(candidate);
    }

    /** Replaces all entries by offering each candidate in order; dominance checks stay enforced. */
    public synchronized void replaceEntries(Collection<Entry> replacements) {
        Objects.requireNonNull(replacements, "candidates");
        entries.clear();
        // Offering in sorted order makes the rebuilt set independent of the collection's iteration
        // order, except among entries this order ranks equal; rejected replacements are dropped
        // without notice.
        replacements.stream()
                .sorted(ENTRY_ORDER)
                .forEach(this::offer);
    }

    public synchronized List<Entry> snapshot() {
        return List.copyOf(entries);
    }

    public synchronized int size() {
        return entries.size();
    }

    private static boolean isDuplicate(Entry current, Entry candidate) {
        // Canonical formulas catch structural duplicates; semantic hashes catch equivalent forms.
        return current.canonicalFormula().equals(candidate.canonicalFormula())
                || current.semanticHash() == candidate.semanticHash();
    }

    /**
     * Objectives within tolerance count as equal, and then lower complexity wins; offer only calls
     * this for entries of different complexity.
     */
    private static boolean isPreferred(Entry candidate, Entry current) {
        int objectiveComparison = compareWithTolerance(candidate.objective(), current.objective());
        return objectiveComparison < 0
                || objectiveComparison == 0 && (candidate.complexity() < current.complexity()
                || candidate.complexity() == current.complexity()
                && candidate.canonicalFormula().compareTo(current.canonicalFormula()) < 0);
    }

    /**
     * Objectives are compared exactly, so a difference of 1e-15 already decides, unlike the
     * tolerant comparison in isPreferred.
     */
    private static boolean precedes(Entry candidate, Entry current) {
        int objectiveComparison = Double.compare(candidate.objective(), current.objective());
        return objectiveComparison < 0
                || objectiveComparison == 0 && candidate.canonicalFormula()
                .compareTo(current.canonicalFormula()) < 0;
    }

    private static boolean dominates(Entry first, Entry second) {
        // Both complexity and objective are minimized.
        boolean weaklyBetter = first.complexity() <= second.complexity()
                && first.objective() <= second.objective() + toleranceFor(second.objective());
        // Lower complexity with an equal objective dominates: (3, 0.5) dominates (5, 0.5), but (3,
        // 0.6) does not dominate (5, 0.5).
        boolean strictlyBetter = first.complexity() < second.complexity()
                || first.objective() + toleranceFor(first.objective()) < second.objective();
        return weaklyBetter && strictlyBetter;
    }

    private static int compareWithTolerance(double first, double second) {
        // The tolerance comes from the larger magnitude: 1000.0 and 1000.0000000005 differ by
        // 5e-10, below 1e-9, so they compare equal.
        double tolerance = Math.max(toleranceFor(first), toleranceFor(second));
        if (Math.abs(first - second) <= tolerance) {
            return 0;
        }
        return Double.compare(first, second);
    }

    private static double toleranceFor(double value) {
        // For example 0.5 gives 1e-12 and 1000 gives 1e-9.
        return EPSILON * Math.max(1.0, Math.abs(value));
    }

    private void evictMostCrowded() {
        // Two entries have no interior entry to score, so the highest-complexity one is dropped.
        if (entries.size() <= 2) {
            entries.removeLast();
            return;
        }
        // Spreads are floored so the gap divisions never divide by zero: complexity at 1,
        // objective at 1e-15.
        double complexitySpread = Math.max(1.0, entries.getLast().complexity() - entries.getFirst().complexity());
        double minimumObjective = entries.stream().mapToDouble(Entry::objective).min().orElse(0.0);
        double maximumObjective = entries.stream().mapToDouble(Entry::objective).max().orElse(minimumObjective);
        double objectiveSpread = Math.max(1.0e-15, maximumObjective - minimumObjective);
        int bestIndex = 1;
        double bestCrowding = Double.POSITIVE_INFINITY;
        // Each interior entry scores the product of its neighbours' normalised complexity and
        // objective gaps, and the first smallest score is removed. For complexities 1,2,3,5 with
        // objectives 10,6,5,1, the spreads are 4 and 9. Index 1 scores 0.5*0.556=0.278 and index 2
        // scores 0.75*0.556=0.417, so complexity 2 is evicted.
        for (int index = 1; index < entries.size() - 1; index++) {
            Entry previous = entries.get(index - 1);
            Entry current = entries.get(index);
            Entry next = entries.get(index + 1);
            double complexityGap = (next.complexity() - previous.complexity()) / complexitySpread;
            double objectiveGap = Math.abs(previous.objective() - next.objective()) / objectiveSpread;
            double crowding = complexityGap * objectiveGap;
            if (crowding < bestCrowding) {
                bestCrowding = crowding;
                bestIndex = index;
            }
        }
        entries.remove(bestIndex);
    }
}
