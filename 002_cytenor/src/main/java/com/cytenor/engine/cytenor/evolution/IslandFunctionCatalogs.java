/*
 * Builds function-id catalogs for the islands of the search. catalogsFor lowercases and sorts the
 * enabled ids, starts with a general catalog of all of them, then adds themed catalogs by
 * intersecting the enabled ids with fixed groups. addUniqueCatalog drops any catalog whose
 * function set is already present, so catalogs differ by content. If only the general catalog
 * survives, a fallback adds every second id. Islands then receive catalogs in round-robin order.
 */
package com.cytenor.engine.cytenor.evolution;

import com.cytenor.expression.HistoryFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

final class IslandFunctionCatalogs {
    static final String DIVERSIFICATION_VERSION = "diversified_v1";

    /**
     * Merged into most themed groups so those catalogs keep plain arithmetic alongside their
     * specialised functions.
     */
    private static final Set<String> BASIC_OPERATIONS = Set.of(
            "add",
            "subtract",
            "multiply",
            "divide",
            "safe_div",
            "aq",
            "square",
            "cube",
            "abs");

    private static final Set<String> ALGEBRAIC_FUNCTIONS = Set.of(
            "add",
            "subtract",
            "multiply",
            "divide",
            "safe_div",
            "aq",
            "square",
            "cube",
            "pow",
            "inv",
            "sqrt",
            "cbrt",
            "safe_sqrt",
            "abs",
            "min",
            "max",
            "hypot",
            "fmod",
            "modulo",
            "floor",
            "ceil",
            "round");

    private static final Set<String> TRIGONOMETRIC_FUNCTIONS = Set.of(
            "sin",
            "cos",
            "tan",
            "asin",
            "acos",
            "atan",
            "atan2",
            "sinc",
            "sinh",
            "cosh",
            "tanh",
            "asinh",
            "acosh",
            "atanh",
            "hypot");

    private static final Set<String> EXPONENTIAL_FUNCTIONS = Set.of(
            "exp",
            "expm1",
            "safe_exp",
            "log",
            "log2",
            "log10",
            "log1p",
            "safe_log",
            "sqrt",
            "cbrt",
            "pow");

    private static final Set<String> TRANSITION_FUNCTIONS = Set.of(
            "sigmoid",
            "softplus",
            "gaussian",
            "relu",
            "clamp",
            "if_else",
            "erf",
            "erfc",
            "tanh",
            "sign",
            "min",
            "max",
            "smaller",
            "greater",
            "equal",
            "different",
            "logical_or",
            "logical_and");

    private static final Set<String> SPECIAL_FUNCTIONS = Set.of(
            "tgamma",
            "lgamma",
            "erf",
            "erfc",
            "gaussian",
            "exp",
            "log",
            "pow",
            "sinc");

    private IslandFunctionCatalogs() {
    }

    static List<Catalog> catalogsFor(Set<String> enabledFunctions, int islandCount) {
        Objects.requireNonNull(enabledFunctions, "enabledFunctions");
        if (islandCount < 1) {
            throw new IllegalArgumentException("islandCount must be positive");
        }
        // Lowercasing with Locale.ROOT makes the result independent of the default locale. Ids
        // that differ only in case collapse into one, and a null id throws. The sorted insertion
        // order gives the fixed iteration that the every-second-id fallback depends on.
        LinkedHashSet<String> enabled = new LinkedHashSet<>();
        enabledFunctions.stream()
                .map(id -> Objects.requireNonNull(id, "function id").toLowerCase(Locale.ROOT))
                .sorted()
                .forEach(enabled::add);
        Set<String> enabledCopy = Set.copyOf(enabled);
        ArrayList<Catalog> catalogs = new ArrayList<>();
        // An empty enabled set makes the Catalog constructor throw IllegalArgumentException here,
        // so callers must pass at least one id.
        addUniqueCatalog(catalogs, new Catalog("general", enabledCopy));
        Set<String> historyFunctions = Arrays.stream(HistoryFunction.values())
                .map(HistoryFunction::id)
                .collect(Collectors.toUnmodifiableSet());
        // The temporal catalog is only considered when at least one enabled id matches an id of a
        // HistoryFunction constant.
        if (enabled.stream().anyMatch(historyFunctions::contains)) {
            addIntersectionCatalog(
                    catalogs,
                    "temporal",
                    enabled,
                    unionOf(BASIC_OPERATIONS, historyFunctions, TRANSITION_FUNCTIONS, Set.of("sin", "cos")));
        }
        // The order of these calls fixes catalog order, and so which island gets which catalog.
        // For example, with {add, multiply} every themed intersection equals the general set and
        // is skipped.
        addIntersectionCatalog(catalogs, "algebraic", enabled, ALGEBRAIC_FUNCTIONS);
        addIntersectionCatalog(catalogs, "periodic", enabled, unionOf(BASIC_OPERATIONS, TRIGONOMETRIC_FUNCTIONS));
        addIntersectionCatalog(catalogs, "transitions", enabled, unionOf(BASIC_OPERATIONS, TRANSITION_FUNCTIONS));
        addIntersectionCatalog(catalogs, "exponential", enabled, unionOf(BASIC_OPERATIONS, EXPONENTIAL_FUNCTIONS));
        addIntersectionCatalog(catalogs, "special", enabled, unionOf(BASIC_OPERATIONS, SPECIAL_FUNCTIONS));
        addIntersectionCatalog(catalogs, "core", enabled, BASIC_OPERATIONS);
        // Continuing that example, sorted [add, multiply] yields focused {add} from index 0,
        // giving catalogs [general, focused].
        if (catalogs.size() == 1 && enabledCopy.size() > 1) {
            // Only the general catalog exists: add one holding every second enabled function.
            LinkedHashSet<String> focused = new LinkedHashSet<>();
            int index = 0;
            for (String id : enabled) {
                if ((index++ & 1) == 0) {
                    focused.add(id);
                }
            }
            if (!focused.isEmpty() && focused.size() < enabledCopy.size()) {
                addUniqueCatalog(catalogs, new Catalog("focused", Set.copyOf(focused)));
            }
        }

        // Round-robin assignment: with 3 catalogs and 5 islands, the islands get catalogs 0, 1, 2,
        // 0, 1. The same Catalog instance is shared by the islands that repeat it.
        ArrayList<Catalog> islandCatalogs = new ArrayList<>(islandCount);
        for (int island = 0; island < islandCount; island++) {
            islandCatalogs.add(catalogs.get(island % catalogs.size()));
        }
        return List.copyOf(islandCatalogs);
    }

    /**
     * The empty check comes before construction because Catalog rejects empty sets with an
     * exception rather than skipping them.
     */
    private static void addIntersectionCatalog(
            List<Catalog> catalogs,
            String id,
            Set<String> enabledFunctions,
            Set<String> preferredFunctions) {
        LinkedHashSet<String> functions = new LinkedHashSet<>();
        enabledFunctions.stream()
                .filter(preferredFunctions::contains)
                .sorted()
                .forEach(functions::add);
        if (!functions.isEmpty()) {
            addUniqueCatalog(catalogs, new Catalog(id, Set.copyOf(functions)));
        }
    }

    private static void addUniqueCatalog(List<Catalog> catalogs, Catalog catalog) {
        // Duplicates are detected by comparing function sets, not ids, so the earlier catalog
        // keeps its id. A themed catalog identical to general is never added.
        if (catalog.functions().isEmpty() || catalogs.stream().anyMatch(existing -> existing.functions().equals(catalog.functions()))) {
            return;
        }
        catalogs.add(catalog);
    }

    @SafeVarargs
    private static Set<String> unionOf(Set<String>... sets) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (Set<String> set : sets) {
            result.addAll(set);
        }
        return Set.copyOf(result);
    }

    record Catalog(String id, Set<String> functions) {

        /**
         * Set.copyOf makes the set immutable and throws on null elements. A blank id or an empty
         * set is rejected, so every Catalog holds at least one function.
         */
        Catalog {
            Objects.requireNonNull(id, "id");
            Set<String> copy = Set.copyOf(Objects.requireNonNull(functions, "functions"));
            if (id.isBlank() || copy.isEmpty()) {
                throw new IllegalArgumentException("An island function catalog requires an id and functions");
            }
            functions = copy;
        }

    }
}
