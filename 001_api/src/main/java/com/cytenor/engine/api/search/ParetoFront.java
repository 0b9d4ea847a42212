package com.cytenor.engine.api.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public final class ParetoFront {

    private static final String[] STRINGS;

    // Decodes the packed message strings.
    static {
        String[] strings = new String[2];
        int count = 0;
        String packed = "\u000e\u0019q\u0016u\u0006?\u0013\u0005\u0008\u000e\u0019q\u0016u\u0006?\u0013";
        int packedLength = "\u000e\u0019q\u0016u\u0006?\u0013\u0005\u0008\u000e\u0019q\u0016u\u0006?\u0013".length();
        int chunkLength = 9;
        int index = -1;
        while (true) {
            index++;
            strings[count++] = decode(2, toChars(packed.substring(index, index + chunkLength)));
            if ((index += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(index);
        }
        STRINGS = strings;
    }

    private static final Comparator<SearchSolution> COMPARATOR =
            Comparator.<SearchSolution, Double>comparing(SearchSolution::trainingObjective, ParetoFront::compareObjectives)
                    .thenComparing(
                            s -> s.testObjective().orElse(Double.POSITIVE_INFINITY),
                            ParetoFront::compareObjectives)
                    .thenComparing(SearchSolution::canonicalFormula)
                    .thenComparing(s -> s.id().toString());

    private ParetoFront() {
    }

    public static List<SearchSolution> bestPerComplexity(final Collection<SearchSolution> candidates) {
        Objects.requireNonNull(candidates, STRINGS[0]);
        final var best = new TreeMap<Integer, SearchSolution>();
        for (final var solution : candidates) {
            final var entry = Objects.requireNonNull(solution, STRINGS[1]);
            best.merge(entry.complexity(), entry, (current, next) -> COMPARATOR.compare(current, next) <= 0 ? current : next);
        }
        return List.copyOf(best.values());
    }

    public static List<SearchSolution> trainingFront(final Collection<SearchSolution> candidates) {
        final var byComplexity = bestPerComplexity(candidates);
        final var front = new ArrayList<SearchSolution>(byComplexity.size());
        var bestTraining = Double.POSITIVE_INFINITY;
        for (final var solution : byComplexity) {
            if (solution.trainingObjective() < bestTraining) {
                front.add(solution);
                bestTraining = solution.trainingObjective();
            }
        }
        return List.copyOf(front);
    }

    private static int compareObjectives(final double left, final double right) {
        if (left == right) {
            return 0;
        }
        return Double.compare(left, right);
    }

    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x52;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 127;
                    break;
                case 1:
                    mask = 116;
                    break;
                case 2:
                    mask = 31;
                    break;
                case 3:
                    mask = 97;
                    break;
                case 4:
                    mask = 3;
                    break;
                case 5:
                    mask = 109;
                    break;
                default:
                    mask = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

}
