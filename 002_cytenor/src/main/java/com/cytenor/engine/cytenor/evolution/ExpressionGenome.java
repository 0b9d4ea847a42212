/*
 * Generates and mutates random expression trees for an evolutionary search. The constructor turns
 * the enabled names into fixed lists of binary operators, built-in functions and history
 * functions, and those lists bound everything randomTree, wrapSubtree and the mutation operators
 * can build. When adaptive, learnWeights replaces the operator and function weights with usage
 * counts from a population, and later random picks favour common members. generate returns a fresh
 * simplified tree. generateBounded uses mutate to pick one mutation or crossover step, then
 * normalizes pow exponents, simplifies, and keeps only candidates within the depth and complexity
 * limits. Nodes are addressed by Path index lists, and replaceAt builds new nodes along a path
 * rather than changing existing ones.
 */
package com.cytenor.engine.cytenor.evolution;

import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.BinaryOperator;
import com.cytenor.expression.BuiltInFunction;
import com.cytenor.expression.ConstantExpression;
import com.cytenor.expression.Expression;
import com.cytenor.expression.FunctionExpression;
import com.cytenor.expression.HistoryFunction;
import com.cytenor.expression.HistoryFunctionExpression;
import com.cytenor.expression.UnaryExpression;
import com.cytenor.expression.UnaryOperator;
import com.cytenor.expression.VariableExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

/**
 * The operator and function lists never change after construction. Only the two weight arrays
 * change, and learnWeights swaps in new arrays rather than writing into the old ones.
 */
final class ExpressionGenome {

    private final List<BinaryOperator> binaryOperators;
    private final List<BuiltInFunction> builtInFunctions;
    private final List<HistoryFunction> historyFunctions;
    /**
     * Distinct, non-blank and sorted, so index-based random choice does not depend on the order of
     * the caller's list.
     */
    private final List<String> variableNames;
    /**
     * When true, constants stay integral, rate-parameter history functions are excluded, and
     * affine and scaled-sum coefficients are limited to plus or minus one.
     */
    private final boolean integerValued;
    /**
     * Enables learnWeights, weighted operator and function picks, and the wider mutation table in
     * mutate.
     */
    private final boolean adaptive;
    /**
     * Upper bound for history window parameters. Window functions whose minimum window is larger
     * are filtered out in the constructor.
     */
    private final int maximumHistory;

    /** Per-operator weights learned from a population; uniform until {@link #learnWeights}. */
    private volatile double[] operatorWeights;
    /** Per-built-in-function weights, index-aligned to {@link #builtInFunctions}. */
    private volatile double[] functionWeights;

    /**
     * Defaults to adaptive mode with a history limit of 20.
     */
    ExpressionGenome(Set<String> enabledFunctions, List<String> variables, boolean integerValued) {
        this(enabledFunctions, variables, integerValued, true);
    }

    ExpressionGenome(Set<String> enabledFunctions, List<String> variables, boolean integerValued,
                     boolean adaptive) {
        this(enabledFunctions, variables, integerValued, adaptive, 20);
    }

    ExpressionGenome(Set<String> enabledFunctions, List<String> variables, boolean integerValued,
                     boolean adaptive, int maximumHistory) {
        Objects.requireNonNull(enabledFunctions, "enabledFunctions");
        // Example: variables ["y", "x", " ", "x"] give ["x", "y"]. A null name throws
        // NullPointerException.
        variableNames = variables.stream()
            .map(name -> Objects.requireNonNull(name, "variable name"))
            .filter(name -> !name.isBlank())
            .distinct()
            .sorted()
            .toList();
        this.integerValued = integerValued;
        this.adaptive = adaptive;
        // The check runs after variableNames is built, so an out-of-range value still fails
        // construction.
        if (maximumHistory < 1 || maximumHistory > 1000) {
            throw new IllegalArgumentException("maximumHistory must be in [1, 1000]");
        }
        this.maximumHistory = maximumHistory;

        // Operators are added in the fixed order ADD, SUBTRACT, MULTIPLY, DIVIDE, MODULO, POWER,
        // whatever order the set iterates in. A name such as "MUL" or "*" enables MULTIPLY.
        var operators = new ArrayList<BinaryOperator>();
        addOperatorIfEnabled(enabledFunctions, operators, BinaryOperator.ADD, "add", "+");
        addOperatorIfEnabled(enabledFunctions, operators, BinaryOperator.SUBTRACT, "subtract", "sub", "-");
        addOperatorIfEnabled(enabledFunctions, operators, BinaryOperator.MULTIPLY, "multiply", "mul", "*");
        addOperatorIfEnabled(enabledFunctions, operators, BinaryOperator.DIVIDE, "divide", "div", "/");
        addOperatorIfEnabled(enabledFunctions, operators, BinaryOperator.MODULO, "modulo", "mod", "%");
        addOperatorIfEnabled(enabledFunctions, operators, BinaryOperator.POWER, "power", "^");
        binaryOperators = List.copyOf(operators);

        // Built-in and history functions match when their id() equals a lowercased enabled name,
        // so "SIN" and "sin" are treated the same.
        Set<String> lowerNames = enabledFunctions.stream()
            .map(value -> value.toLowerCase(Locale.ROOT))
            .collect(Collectors.toUnmodifiableSet());
        // Sorting by id gives a stable index order, and functionWeights is aligned to that order.
        this.builtInFunctions = Arrays.stream(BuiltInFunction.values())
            .filter(function -> lowerNames.contains(function.id()))
            .sorted(Comparator.comparing(BuiltInFunction::id))
            .toList();
        // Integer-valued genomes exclude rate-parameter history functions, and window functions
        // whose minimum window exceeds maximumHistory are never generated.
        this.historyFunctions = Arrays.stream(HistoryFunction.values())
            .filter(function -> lowerNames.contains(function.id()))
            .filter(function -> !integerValued || !function.hasRateParameter())
            .filter(function -> function.hasRateParameter() || function.minimumWindow() <= maximumHistory)
            .sorted(Comparator.comparing(HistoryFunction::id))
            .toList();
        // Both weight arrays start with one entry of 1.0 per member, so picks are uniform until
        // learnWeights runs.
        operatorWeights = uniformWeights(binaryOperators.size());
        functionWeights = uniformWeights(builtInFunctions.size());
    }

    /**
     * Counts operator and function usage in the supplied expressions, starting every count at one,
     * and uses the counts as the next construction weights. Ignored when the genome is not adaptive
     * or when no non-null expression is supplied.
     */
    void learnWeights(Iterable<Expression> expressions) {
        if (!adaptive || expressions == null) {
            return;
        }
        // Each count starts at one, so a member no expression uses keeps a nonzero chance.
        // Example: ADD used twice and MULTIPLY never gives weights 3 and 1, so ADD wins three
        // times in four between the two.
        var operatorCounts = new double[binaryOperators.size()];
        var functionCounts = new double[builtInFunctions.size()];
        Arrays.fill(operatorCounts, 1.0);
        Arrays.fill(functionCounts, 1.0);
        int population = 0;
        for (Expression expression : expressions) {
            if (expression == null) {
                continue;
            }
            population++;
            countUsage(expression, operatorCounts, functionCounts);
        }
        // When every expression is null, the previous weights stay in place.
        if (population == 0) {
            return;
        }
        // Counts are rebuilt from scratch on each call, so earlier populations leave no trace in
        // the new weights.
        operatorWeights = operatorCounts;
        functionWeights = functionCounts;
    }

    private void countUsage(Expression node, double[] operatorCounts, double[] functionCounts) {
        switch (node) {
            case BinaryExpression binary -> {
                // Operators that appear in trees but are not enabled give index -1 and are not
                // counted.
                int index = binaryOperators.indexOf(binary.operator());
                if (index >= 0) {
                    operatorCounts[index] += 1.0;
                }
                countUsage(binary.left(), operatorCounts, functionCounts);
                countUsage(binary.right(), operatorCounts, functionCounts);
            }
            case FunctionExpression function -> {
                for (int index = 0; index < builtInFunctions.size(); index++) {
                    // Matching ignores case and stops at the first built-in with that id. Unknown
                    // function names are not counted, but their arguments still are.
                    if (builtInFunctions.get(index).id().equalsIgnoreCase(function.functionName())) {
                        functionCounts[index] += 1.0;
                        break;
                    }
                }
                for (Expression argument : function.arguments()) {
                    countUsage(argument, operatorCounts, functionCounts);
                }
            }
            case UnaryExpression unary -> countUsage(unary.operand(), operatorCounts, functionCounts);
            // History nodes add no count of their own, and only their source subtree is searched.
            case HistoryFunctionExpression history -> countUsage(history.source(), operatorCounts, functionCounts);
            default -> {
                // Terminals carry no operator usage.
            }
        }
    }

    /**
     * Callers reach this only when at least one operator is enabled. With an empty list, get(0)
     * would throw.
     */
    private BinaryOperator pickOperator(SplittableRandom random) {
        int index = pickWeightedIndex(operatorWeights, binaryOperators.size(), random);
        return binaryOperators.get(index);
    }

    private BuiltInFunction pickFunction(SplittableRandom random, List<BuiltInFunction> candidates) {
        // A single candidate is returned without using a random draw, which leaves the random
        // stream unchanged.
        if (candidates.size() == 1) {
            return candidates.getFirst();
        }
        // In non-adaptive mode the pick is uniform over the candidates.
        var weights = adaptive && functionWeights != null && !builtInFunctions.isEmpty()
            ? functionWeights : null;
        if (weights == null) {
            return candidates.get(random.nextInt(candidates.size()));
        }
        double total = 0.0;
        var candidateWeights = new double[candidates.size()];
        for (int index = 0; index < candidates.size(); index++) {
            BuiltInFunction function = candidates.get(index);
            // Each candidate's weight is looked up by its position in the full builtInFunctions
            // list. A candidate missing from that list gets weight 1.0.
            int position = builtInFunctions.indexOf(function);
            double weight = position < 0 || position >= weights.length ? 1.0 : weights[position];
            candidateWeights[index] = weight;
            total += weight;
        }
        // The negated test also catches a NaN total, which then falls back to a uniform pick.
        if (!(total > 0.0)) {
            return candidates.get(random.nextInt(candidates.size()));
        }
        // Roulette selection. With weights [3, 1] and a draw of 0.8, the target is 3.2;
        // subtracting 3 leaves 0.2, then subtracting 1 gives -0.8, so index 1 is chosen.
        double target = random.nextDouble() * total;
        for (int index = 0; index < candidateWeights.length; index++) {
            target -= candidateWeights[index];
            if (target <= 0.0) {
                return candidates.get(index);
            }
        }
        // Reached only when rounding leaves a small positive remainder after the last subtraction.
        return candidates.getLast();
    }

    private static double[] uniformWeights(int size) {
        var weights = new double[size];
        Arrays.fill(weights, 1.0);
        return weights;
    }

    private static int pickWeightedIndex(double[] weights, int size, SplittableRandom random) {
        // With zero or one entry this returns 0 without a draw. Callers must make sure the list
        // they index is not empty.
        if (size <= 1) {
            return 0;
        }
        // A null or short weight array falls back to a uniform pick over size entries.
        if (weights == null || weights.length < size) {
            return random.nextInt(size);
        }
        double total = 0.0;
        for (int index = 0; index < size; index++) {
            total += weights[index];
        }
        if (!(total > 0.0)) {
            return random.nextInt(size);
        }
        // Same roulette walk as pickFunction, using only the first size weights.
        double target = random.nextDouble() * total;
        for (int index = 0; index < size; index++) {
            target -= weights[index];
            if (target <= 0.0) {
                return index;
            }
        }
        return size - 1;
    }

    private static void addOperatorIfEnabled(Set<String> enabled, List<BinaryOperator> operators,
                                             BinaryOperator operator, String... aliases) {
        // Each enabled name is lowercased and compared with the enum name and each alias. The
        // aliases are written in lowercase, so "Mod" matches "mod".
        if (enabled.stream().map(value -> value.toLowerCase(Locale.ROOT)).anyMatch(value -> {
            if (value.equals(operator.name().toLowerCase(Locale.ROOT))) {
                return true;
            }
            for (String alias : aliases) {
                if (value.equals(alias)) {
                    return true;
                }
            }
            return false;
        })) {
            operators.add(operator);
        }
    }

    Expression generate(SplittableRandom random, int maximumDepth, boolean full) {
        // A depth of zero or below is treated as 1, which yields a single leaf before simplify.
        return randomTree(random, Math.max(1, maximumDepth), full).simplify();
    }

    Expression generateBounded(Expression first, Expression second, SplittableRandom random,
                               int maximumDepth, int maximumComplexity,
                               ToIntFunction<Expression> complexityOf) {
        Objects.requireNonNull(complexityOf, "complexity");
        for (int attempt = 0; attempt < 8; attempt++) {
            // normalizeExponents runs before measuring, so pow exponents are already normalized
            // when depth and size are checked. After eight rejected candidates the unchanged first
            // parent is returned.
            Expression candidate = normalizeExponents(mutate(first, second, random, maximumDepth)).simplify();
            // A complexity below 1 or equal to Integer.MAX_VALUE rejects the candidate, as does
            // exceeding either limit.
            int complexity = complexityOf.applyAsInt(candidate);
            if (candidate.maximumDepth() <= maximumDepth
                    && complexity >= 1
                    && complexity != Integer.MAX_VALUE
                    && complexity <= maximumComplexity) {
                return candidate;
            }
        }
        return first;
    }

    private Expression mutate(Expression first, Expression second, SplittableRandom random, int maximumDepth) {
        // Adaptive table: scaled sum 12%, hoist 8%, affine 6%, splice 28%, regrow 14%, wrap 10%,
        // promote 8%, operator 6%, variable 4%, constant 4%. Only splice and scaled sum read the
        // second parent.
        double operation = random.nextDouble();
        if (adaptive) {
            if (operation < 0.12) {
                return applyScaledSum(first, second, random, maximumDepth);
            }
            if (operation < 0.20) {
                return hoistLargestChild(first, random);
            }
            if (operation < 0.26) {
                return mutateAffine(first, random, maximumDepth);
            }
            if (operation < 0.54) {
                return spliceSubtree(first, second, random, maximumDepth);
            }
            if (operation < 0.68) {
                return regrowSubtree(first, random, maximumDepth);
            }
            if (operation < 0.78) {
                return wrapSubtree(first, random, maximumDepth);
            }
            if (operation < 0.86) {
                return promoteChild(first, random);
            }
            if (operation < 0.92) {
                return mutateOperator(first, random);
            }
            if (operation < 0.96) {
                return mutateVariable(first, random, maximumDepth);
            }
            return mutateConstant(first, random, maximumDepth);
        }
        // Non-adaptive table: splice 42%, regrow 18%, wrap 12%, promote 8%, operator 8%, variable
        // 6%, constant 6%.
        if (operation < 0.42) {
            return spliceSubtree(first, second, random, maximumDepth);
        }
        if (operation < 0.60) {
            return regrowSubtree(first, random, maximumDepth);
        }
        if (operation < 0.72) {
            return wrapSubtree(first, random, maximumDepth);
        }
        if (operation < 0.80) {
            return promoteChild(first, random);
        }
        if (operation < 0.88) {
            return mutateOperator(first, random);
        }
        if (operation < 0.94) {
            return mutateVariable(first, random, maximumDepth);
        }
        return mutateConstant(first, random, maximumDepth);
    }

    private Expression applyScaledSum(Expression expression, Expression mate,
                                      SplittableRandom random, int maximumDepth) {
        // Both ADD and MULTIPLY must be enabled, because the result is built from them. Otherwise
        // this step becomes a splice.
        if (!binaryOperators.contains(BinaryOperator.ADD) || !binaryOperators.contains(BinaryOperator.MULTIPLY)) {
            return spliceSubtree(expression, mate, random, maximumDepth);
        }
        // In real-valued mode the coefficient lies in [0.0875, 0.4375). For example, a draw of
        // 0.25 gives 0.35 * 0.5 = 0.175.
        double coefficient = integerValued
            ? (random.nextBoolean() ? 1.0 : -1.0)
            : sumFinite(0.0, 0.35 * (0.25 + random.nextDouble()), false).orElse(0.25);
        // Guards against a zero coefficient, which would make the mate drop out of the result.
        if (coefficient == 0.0) {
            coefficient = random.nextBoolean() ? 0.25 : -0.25;
        }
        var scaled = new BinaryExpression(
            BinaryOperator.MULTIPLY,
            new ConstantExpression(coefficient),
            mate);
        // 70% of the time this builds expression + c*mate, otherwise expression * (1 + c*mate).
        // With c = 0.2 and mate y, x becomes x + 0.2*y.
        Expression candidate = random.nextDouble() < 0.7
            ? new BinaryExpression(BinaryOperator.ADD, expression, scaled)
            : new BinaryExpression(
                BinaryOperator.MULTIPLY,
                expression,
                new BinaryExpression(BinaryOperator.ADD, new ConstantExpression(1.0), scaled));
        // An over-deep result returns the first parent unchanged, not a trimmed tree.
        return candidate.maximumDepth() <= maximumDepth ? candidate : expression;
    }

    private Expression hoistLargestChild(Expression expression, SplittableRandom random) {
        // Only internal nodes qualify, since a leaf has no child to hoist.
        var paths = collectPaths(expression).stream()
            .filter(path -> !childrenOf(subtreeAt(expression, path)).isEmpty())
            .toList();
        if (paths.isEmpty()) {
            return expression;
        }
        var ranked = new ArrayList<>(paths);
        // Ranks internal nodes by subtree size, largest first, so the root is always ranked first.
        ranked.sort(Comparator.<Path>comparingInt(path -> nodeCount(subtreeAt(expression, path))).reversed());
        // Picks uniformly among the four largest subtrees, or among all of them when there are
        // fewer than four.
        Path path = ranked.get(random.nextInt(Math.min(4, ranked.size())));
        var children = childrenOf(subtreeAt(expression, path));
        Expression replacement = children.get(random.nextInt(children.size()));
        // Half the time, when there are several children, the largest child is kept. Ties are
        // broken by canonicalForm so the choice does not depend on child order.
        if (children.size() > 1 && random.nextBoolean()) {
            replacement = children.stream()
                .max(Comparator.comparingInt(ExpressionGenome::nodeCount)
                    .thenComparing(Expression::canonicalForm))
                .orElse(replacement);
        }
        // The chosen node is replaced by one of its own children, so the tree always shrinks by at
        // least the node itself.
        return replaceAt(expression, path, replacement);
    }

    private Expression mutateAffine(Expression expression, SplittableRandom random, int maximumDepth) {
        // The affine form needs ADD and MULTIPLY. Without them this step becomes a wrap.
        if (!binaryOperators.contains(BinaryOperator.ADD) || !binaryOperators.contains(BinaryOperator.MULTIPLY)) {
            return wrapSubtree(expression, random, maximumDepth);
        }
        var paths = collectPaths(expression);
        // The root path is always collected, so the list is never empty.
        Path path = paths.get(random.nextInt(paths.size()));
        Expression target = subtreeAt(expression, path);
        // Real mode draws the coefficient from about N(1, 0.15^2) and the constant from about N(0,
        // 0.25^2). Integer mode uses plus or minus one and a constant in -2..2.
        double coefficient = integerValued
            ? (random.nextBoolean() ? 1.0 : -1.0)
            : sumFinite(1.0, 0.15 * gaussian(random), false).orElse(1.0);
        // A zero coefficient would erase the target subtree, so it is reset to 1.
        if (coefficient == 0.0) {
            coefficient = 1.0;
        }
        double constant = integerValued
            ? random.nextInt(-2, 3)
            : sumFinite(0.0, 0.25 * gaussian(random), false).orElse(0.0);
        // The chosen subtree t becomes c*t + k in place.
        Expression candidate = replaceAt(expression, path, new BinaryExpression(
            BinaryOperator.ADD,
            new BinaryExpression(BinaryOperator.MULTIPLY, new ConstantExpression(coefficient), target),
            new ConstantExpression(constant)));
        return candidate.maximumDepth() <= maximumDepth ? candidate : expression;
    }

    private Expression spliceSubtree(Expression expression, Expression donor,
                                     SplittableRandom random, int maximumDepth) {
        var targets = collectPaths(expression);
        // Donor subtrees are collected once, each with its node count.
        var donors = collectSubtrees(donor);
        // Each attempt draws a new insertion point. After twelve over-deep results the expression
        // is returned unchanged.
        for (int attempt = 0; attempt < 12; attempt++) {
            Path path = targets.get(random.nextInt(targets.size()));
            int currentSize = nodeCount(subtreeAt(expression, path));
            var compatible = new ArrayList<>(donors);
            // Sorts donors by how close their size is to the replaced subtree on a log scale. For
            // a 3-node target, donors of 7 nodes and of 1 node both score |log 2| ≈ 0.69.
            // List.sort is stable, so tied donors keep their traversal order.
            compatible.sort(Comparator.comparingDouble(subtree ->
                Math.abs(Math.log((subtree.nodeCount() + 1.0) / (currentSize + 1.0)))));
            Expression candidate = replaceAt(
                expression,
                path,
                compatible.get(random.nextInt(Math.min(6, compatible.size()))).expression());
            if (candidate.maximumDepth() <= maximumDepth) {
                return candidate;
            }
        }
        return expression;
    }

    private Expression regrowSubtree(Expression expression, SplittableRandom random, int maximumDepth) {
        var paths = collectPaths(expression);
        Path path = paths.get(random.nextInt(paths.size()));
        // Limits the regrown subtree to at most four levels and to the depth left below the path.
        // Example: maximumDepth 6 and path length 3 give budget 1..3. A path longer than the limit
        // gives budget 1, a single leaf.
        int budget = 1 + random.nextInt(Math.min(4, Math.max(1, maximumDepth - path.indices().size())));
        // The subtree gets its own split random stream. A coin decides between full and grow
        // shapes, and generateBounded's depth check catches any overshoot.
        Expression replacement = randomTree(random.split(), budget, random.nextBoolean());
        return replaceAt(expression, path, replacement);
    }

    private Expression wrapSubtree(Expression expression, SplittableRandom random, int maximumDepth) {
        var paths = collectPaths(expression);
        Path path = paths.get(random.nextInt(paths.size()));
        Expression target = subtreeAt(expression, path);
        // Strategy codes: 0 binary operator, 1 unary function, 2 binary function, 5 ternary
        // function, 4 history function, 3 negation. Only strategies whose parts are enabled are
        // listed. Negation is always available and falls to the default branch below.
        var strategies = new ArrayList<Integer>();
        if (!binaryOperators.isEmpty()) {
            strategies.add(0);
        }
        if (builtInFunctions.stream().anyMatch(function -> function.arity() == 1)) {
            strategies.add(1);
        }
        if (builtInFunctions.stream().anyMatch(function -> function.arity() == 2)) {
            strategies.add(2);
        }
        if (builtInFunctions.stream().anyMatch(function -> function.arity() == 3)) {
            strategies.add(5);
        }
        if (!historyFunctions.isEmpty()) {
            strategies.add(4);
        }
        strategies.add(3);
        // Strategies are drawn uniformly, so each enabled kind is equally likely whatever the list
        // sizes.
        int strategy = strategies.get(random.nextInt(strategies.size()));
        Expression wrapped = switch (strategy) {
            case 0 -> {
                var operator = pickOperator(random);
                // POWER gets a small integral exponent rather than a random subtree.
                if (operator == BinaryOperator.POWER) {
                    yield new BinaryExpression(operator, target, randomExponent(random));
                }
                // The new sibling is a grow-mode tree with depth budget 2, and a coin decides
                // whether the target goes on the left or the right.
                Expression sibling = randomTree(random.split(), 2, false);
                yield random.nextBoolean()
                    ? new BinaryExpression(operator, target, sibling)
                    : new BinaryExpression(operator, sibling, target);
            }
            case 1 -> {
                var functions = builtInFunctions.stream()
                    .filter(function -> function.arity() == 1)
                    .toList();
                yield new FunctionExpression(pickFunction(random, functions).id(), target);
            }
            case 2 -> {
                var function = pickFunction(random, builtInFunctions.stream()
                    .filter(candidate -> candidate.arity() == 2)
                    .toList());
                // For POW, the sibling is a random exponent, but a coin may still put the target
                // in the exponent slot.
                Expression sibling = function == BuiltInFunction.POW
                    ? randomExponent(random)
                    : randomTree(random.split(), 2, false);
                yield random.nextBoolean()
                    ? new FunctionExpression(function.id(), target, sibling)
                    : new FunctionExpression(function.id(), sibling, target);
            }
            case 4 -> wrapInHistory(target, pickHistoryFunction(random), random);
            case 5 -> {
                var function = pickFunction(random, builtInFunctions.stream()
                    .filter(candidate -> candidate.arity() == 3)
                    .toList());
                // CLAMP keeps the target first and uses two random constants as bounds, ordered so
                // the lower bound comes first.
                if (function == BuiltInFunction.CLAMP) {
                    double leftBound = randomConstant(random);
                    double rightBound = randomConstant(random);
                    yield new FunctionExpression(
                        function.id(),
                        target,
                        new ConstantExpression(Math.min(leftBound, rightBound)),
                        new ConstantExpression(Math.max(leftBound, rightBound)));
                }
                // Other ternary functions place the target in a random one of the three argument
                // slots and fill the rest with depth-2 random trees.
                int targetPosition = random.nextInt(3);
                var arguments = new ArrayList<Expression>(3);
                for (int index = 0; index < 3; index++) {
                    arguments.add(index == targetPosition
                        ? target : randomTree(random.split(), 2, false));
                }
                yield new FunctionExpression(function.id(), arguments);
            }
            default -> new UnaryExpression(UnaryOperator.NEGATE, target);
        };
        Expression candidate = replaceAt(expression, path, wrapped);
        // An over-deep wrap returns the expression unchanged.
        return candidate.maximumDepth() <= maximumDepth ? candidate : expression;
    }

    private Expression promoteChild(Expression expression, SplittableRandom random) {
        // Unlike hoistLargestChild, every internal node is equally likely here, whatever its size.
        var paths = collectPaths(expression).stream()
            .filter(path -> !childrenOf(subtreeAt(expression, path)).isEmpty())
            .toList();
        if (paths.isEmpty()) {
            return expression;
        }
        Path path = paths.get(random.nextInt(paths.size()));
        var children = childrenOf(subtreeAt(expression, path));
        return replaceAt(expression, path, children.get(random.nextInt(children.size())));
    }

    private Expression mutateOperator(Expression expression, SplittableRandom random) {
        var paths = collectPaths(expression).stream()
            .filter(path -> {
                Expression node = subtreeAt(expression, path);
                if (node instanceof BinaryExpression) {
                    return !binaryOperators.isEmpty();
                }
                if (node instanceof FunctionExpression function) {
                    return builtInFunctions.stream()
                        .anyMatch(candidate -> candidate.arity() == function.arguments().size());
                }
                if (node instanceof HistoryFunctionExpression) {
                    return !historyFunctions.isEmpty();
                }
                // Unary nodes always qualify, since negation can always be toggled.
                return node instanceof UnaryExpression;
            })
            .toList();
        if (paths.isEmpty()) {
            return expression;
        }
        Path path = paths.get(random.nextInt(paths.size()));
        Expression target = subtreeAt(expression, path);
        Expression replacement = switch (target) {
            case BinaryExpression binary -> {
                // The new operator may be the same as the old one. Switching to POWER replaces the
                // right operand with a random exponent.
                var operator = pickOperator(random);
                yield operator == BinaryOperator.POWER
                    ? new BinaryExpression(operator, binary.left(), randomExponent(random))
                    : new BinaryExpression(operator, binary.left(), binary.right());
            }
            case FunctionExpression function -> {
                int arity = function.arguments().size();
                var compatible = builtInFunctions.stream()
                    .filter(candidate -> candidate.arity() == arity)
                    .toList();
                var functionValue = pickFunction(random, compatible);
                // Switching to POW keeps only the first argument and draws a new exponent. Other
                // functions reuse the argument list as it is.
                yield functionValue == BuiltInFunction.POW
                    ? new FunctionExpression(functionValue.id(), function.arguments().getFirst(),
                        randomExponent(random))
                    : new FunctionExpression(functionValue.id(), function.arguments());
            }
            // A NEGATE node is removed, leaving its operand. Any other unary operator is replaced
            // by a negation of the same operand.
            case UnaryExpression unary ->
                unary.operator() == UnaryOperator.NEGATE
                    ? unary.operand() : new UnaryExpression(UnaryOperator.NEGATE, unary.operand());
            // The same source is rewrapped with a freshly chosen history function and a new
            // parameter.
            case HistoryFunctionExpression history ->
                wrapInHistory(history.source(), pickHistoryFunction(random), random);
            default -> target;
        };
        return replaceAt(expression, path, replacement);
    }

    private Expression mutateVariable(Expression expression, SplittableRandom random, int maximumDepth) {
        // With no variables, or none in the tree, this step falls back to regrowing a random
        // subtree.
        if (variableNames.isEmpty()) {
            return regrowSubtree(expression, random, maximumDepth);
        }
        var paths = collectPaths(expression).stream()
            .filter(path -> subtreeAt(expression, path) instanceof VariableExpression)
            .toList();
        if (paths.isEmpty()) {
            return regrowSubtree(expression, random, maximumDepth);
        }
        // The new name is drawn uniformly and may be the same as the old one.
        return replaceAt(expression, paths.get(random.nextInt(paths.size())),
            new VariableExpression(variableNames.get(random.nextInt(variableNames.size()))));
    }

    private Expression mutateConstant(Expression expression, SplittableRandom random, int maximumDepth) {
        // With no constants in the tree, this step regrows a subtree instead.
        var paths = constantPaths(expression);
        if (paths.isEmpty()) {
            return regrowSubtree(expression, random, maximumDepth);
        }
        Path path = paths.get(random.nextInt(paths.size()));
        var constant = (ConstantExpression) subtreeAt(expression, path);
        if (integerValued) {
            return replaceAt(expression, path, new ConstantExpression(perturbNumber(constant.value(), random)));
        }
        // The spread grows with the constant's size but is never below 0.25. Example: 8 gives a
        // standard deviation of 2, and 0.3 gives 0.25.
        double standardDeviation = Math.max(1.0, Math.abs(constant.value())) * 0.25;
        // If the sum is not finite, the constant is halved instead.
        double mutated = sumFinite(constant.value(), gaussian(random) * standardDeviation, false)
            .orElseGet(() -> constant.value() * 0.5);
        return replaceAt(expression, path, new ConstantExpression(mutated));
    }

    /**
     * Returns an integral value that differs from the input whenever the fallback steps allow it.
     */
    private static double perturbNumber(double value, SplittableRandom random) {
        double magnitude = Math.max(1.0, Math.abs(value));
        double operation = random.nextDouble();
        double proposed;
        // Draw split: 60% step by plus or minus one, 25% by a larger step, 15% jump to a random
        // integer in -10..10.
        if (operation < 0.60) {
            proposed = value + (random.nextBoolean() ? 1.0 : -1.0);
        } else if (operation < 0.85) {
            // Example: value 100 gives step max(2, rint(10)) = 10. Values up to 6.25 in magnitude
            // use step 2.
            double step = Math.max(2.0, Math.rint(Math.sqrt(magnitude)));
            proposed = value + (random.nextBoolean() ? step : -step);
        } else {
            proposed = random.nextInt(-10, 11);
            // A jump that lands on the current value is moved by one. Example: 3 becomes 4, while
            // 10 becomes 9, so the result stays in range.
            if (proposed == value) {
                proposed += proposed < 10.0 ? 1.0 : -1.0;
            }
        }
        // Rounding makes non-integral inputs integral. Example: 2.5 + 1 = 3.5 rounds half-even to
        // 4.0.
        proposed = Math.rint(proposed);
        if (Double.isFinite(proposed) && proposed != value) {
            // Turns a -0.0 result into 0.0.
            return proposed == 0.0 ? 0.0 : proposed;
        }
        // Reached when the step is lost to rounding, as with 1e17 + 1 == 1e17, or when the result
        // is not finite. The value is halved and rounded; if that still fails, 0 becomes 1 and
        // anything else becomes 0.
        double halved = Math.rint(value * 0.5);
        return Double.isFinite(halved) && halved != value ? halved : value == 0.0 ? 1.0 : 0.0;
    }

    private Expression randomTree(SplittableRandom random, int depthBudget, boolean full) {
        // By default history nodes may appear at the top level.
        return randomTree(random, depthBudget, full, true);
    }

    private Expression randomTree(SplittableRandom random, int depthBudget, boolean full,
                                  boolean historyAllowed) {
        // The node becomes a leaf when the depth budget is spent or nothing can grow. When
        // full is false it also stops early with probability 0.28.
        boolean leaf = depthBudget <= 1
            || !canGrow(historyAllowed)
            || (!full && random.nextDouble() < 0.28);
        if (leaf) {
            return randomLeaf(random);
        }
        int operatorCount = binaryOperators.size();
        int functionCount = builtInFunctions.size();
        // Subtrees below a history node are generated without further history nodes.
        int historyCount = historyAllowed ? historyFunctions.size() : 0;
        int bucketCount = operatorCount + functionCount + historyCount;
        int bucket;
        // canGrow has already made sure bucketCount is at least one here.
        if (adaptive && bucketCount > 1 && historyCount == 0) {
            // Choose operator versus function by learned weight mass, then the member by weight;
            // otherwise every bucket is drawn uniformly.
            double operatorMass = 0.0;
            for (int index = 0; index < operatorCount; index++) {
                operatorMass += operatorWeights == null ? 1.0 : operatorWeights[index];
            }
            double functionMass = 0.0;
            for (int index = 0; index < functionCount; index++) {
                functionMass += functionWeights == null ? 1.0 : functionWeights[index];
            }
            double combined = operatorMass + functionMass;
            // Example: operator mass 6 and function mass 2 choose an operator with probability
            // 0.75, then a member by its own weight.
            if (combined > 0.0 && random.nextDouble() * combined < operatorMass) {
                bucket = pickWeightedIndex(operatorWeights, operatorCount, random);
            } else if (functionCount > 0) {
                bucket = operatorCount + pickWeightedIndex(functionWeights, functionCount, random);
            } else {
                bucket = pickWeightedIndex(operatorWeights, operatorCount, random);
            }
        } else {
            // Example: 4 operators, 3 functions and 2 history functions give 9 buckets, each with
            // chance 1/9.
            bucket = random.nextInt(bucketCount);
        }
        // Bucket layout is operators first, then built-in functions, then history functions.
        if (bucket < operatorCount) {
            var operator = binaryOperators.get(bucket);
            if (operator == BinaryOperator.POWER) {
                // Only the base is grown recursively; the exponent is a small integral constant.
                return new BinaryExpression(
                    operator,
                    randomTree(random.split(), depthBudget - 1, full, historyAllowed),
                    randomExponent(random));
            }
            return new BinaryExpression(
                operator,
                randomTree(random.split(), depthBudget - 1, full, historyAllowed),
                randomTree(random.split(), depthBudget - 1, full, historyAllowed));
        }
        if (bucket >= operatorCount + functionCount) {
            var function = historyFunctions.get(bucket - operatorCount - functionCount);
            // The source subtree is built with history disallowed, so history nodes are never
            // nested.
            return wrapInHistory(
                randomTree(random.split(), depthBudget - 1, full, false), function, random);
        }
        var function = builtInFunctions.get(bucket - operatorCount);
        // CLAMP gets one grown subtree and two ordered constant bounds instead of three grown
        // arguments.
        if (function == BuiltInFunction.CLAMP) {
            double leftBound = randomConstant(random);
            double rightBound = randomConstant(random);
            return new FunctionExpression(
                function.id(),
                randomTree(random.split(), depthBudget - 1, full, historyAllowed),
                new ConstantExpression(Math.min(leftBound, rightBound)),
                new ConstantExpression(Math.max(leftBound, rightBound)));
        }
        var arguments = new ArrayList<Expression>(function.arity());
        for (int index = 0; index < function.arity(); index++) {
            // POW's second argument is always a random exponent constant.
            arguments.add(function == BuiltInFunction.POW && index == 1
                ? randomExponent(random)
                : randomTree(random.split(), depthBudget - 1, full, historyAllowed));
        }
        return new FunctionExpression(function.id(), arguments);
    }

    private boolean canGrow(boolean historyAllowed) {
        // With history disallowed, a history-only genome cannot grow, so randomTree makes a leaf.
        // This keeps bucketCount above zero.
        return !binaryOperators.isEmpty()
            || !builtInFunctions.isEmpty()
            || historyAllowed && !historyFunctions.isEmpty();
    }

    /**
     * Normalizes every power exponent to an integral constant in [-3, 3], with zero becoming 2;
     * unchanged subtrees are returned as the same instances.
     */
    private static Expression normalizeExponents(Expression expression) {
        return switch (expression) {
            case UnaryExpression unary -> {
                Expression operand = normalizeExponents(unary.operand());
                yield operand == unary.operand()
                    ? unary : new UnaryExpression(unary.operator(), operand);
            }
            case BinaryExpression binary -> {
                Expression left = normalizeExponents(binary.left());
                Expression right = normalizeExponents(binary.right());
                if (binary.operator() == BinaryOperator.POWER) {
                    // Example: a constant 2.6 becomes 3, -7 is clamped to -3, 0.4 rounds to 0 and
                    // becomes 2, and any non-constant exponent becomes 2.
                    int requestedExponent = right instanceof ConstantExpression constant
                        ? (int) Math.clamp(Math.rint(constant.value()), -3.0, 3.0)
                        : 2;
                    int exponent = requestedExponent == 0 ? 2 : requestedExponent;
                    // Comparing raw bits keeps an already-correct constant as the same instance,
                    // so unchanged parents are not rebuilt.
                    if (!(right instanceof ConstantExpression constant)
                            || Double.doubleToLongBits(constant.value())
                                != Double.doubleToLongBits(exponent)) {
                        right = new ConstantExpression(exponent);
                    }
                }
                yield left == binary.left() && right == binary.right()
                    ? binary : new BinaryExpression(binary.operator(), left, right);
            }
            case FunctionExpression function -> {
                var arguments = new ArrayList<Expression>(function.arguments().size());
                boolean changed = false;
                for (Expression argument : function.arguments()) {
                    Expression simplified = normalizeExponents(argument);
                    arguments.add(simplified);
                    changed |= simplified != argument;
                }
                // Functions named like POW are assumed to carry an exponent at argument index 1.
                if (function.functionName().equals(BuiltInFunction.POW.id())) {
                    Expression exponent = arguments.get(1);
                    int requestedExponent = exponent instanceof ConstantExpression constant
                        ? (int) Math.clamp(Math.rint(constant.value()), -3.0, 3.0)
                        : 2;
                    int replacement = requestedExponent == 0 ? 2 : requestedExponent;
                    if (!(exponent instanceof ConstantExpression constant)
                            || Double.doubleToLongBits(constant.value())
                                != Double.doubleToLongBits(replacement)) {
                        arguments.set(1, new ConstantExpression(replacement));
                        changed = true;
                    }
                }
                yield changed ? new FunctionExpression(function.functionName(), arguments) : function;
            }
            case HistoryFunctionExpression history -> {
                Expression source = normalizeExponents(history.source());
                yield source == history.source()
                    ? history : new HistoryFunctionExpression(history.function(), source,
                        history.parameter(), history.maximumHistory());
            }
            default -> expression;
        };
    }

    private Expression randomLeaf(SplittableRandom random) {
        // When variables exist, 68% of leaves are variables; otherwise every leaf is a constant.
        if (!variableNames.isEmpty() && random.nextDouble() < 0.68) {
            return new VariableExpression(variableNames.get(random.nextInt(variableNames.size())));
        }
        return new ConstantExpression(randomConstant(random));
    }

    private ConstantExpression randomExponent(SplittableRandom random) {
        // Zero is mapped to 2, so exponents come from {-3, -2, -1, 1, 2, 3}, with 2 drawn at 2/7
        // and the others at 1/7 each.
        int exponent = random.nextInt(-3, 4);
        return new ConstantExpression(exponent == 0 ? 2.0 : exponent);
    }

    private double randomConstant(SplittableRandom random) {
        // Integer mode draws uniformly from -10..10.
        if (integerValued) {
            return random.nextInt(-10, 11);
        }
        double distribution = random.nextDouble();
        // Real mode: 45% an integer in -5..5, 35% a standard normal value, and 20% a signed value
        // m*10^e with m in [0.1, 10) and e in -3..3, giving magnitudes from 1e-4 up to just under
        // 1e4.
        if (distribution < 0.45) {
            return random.nextInt(-5, 6);
        }
        if (distribution < 0.80) {
            return gaussian(random);
        }
        int exponent = random.nextInt(-3, 4);
        double magnitude = 0.1 + random.nextDouble() * 9.9;
        return (random.nextBoolean() ? 1.0 : -1.0)
            * magnitude * Math.pow(10.0, exponent);
    }

    private static double gaussian(SplittableRandom random) {
        // Box-Muller transform for a standard normal value. The 1e-15 floor avoids log(0) and caps
        // the magnitude near sqrt(-2 ln 1e-15) ≈ 8.3.
        return Math.sqrt(-2.0 * Math.log(Math.max(1.0e-15, random.nextDouble())))
            * Math.cos(2.0 * Math.PI * random.nextDouble());
    }

    /**
     * Returns empty when either input or the sum is not finite. Example: 1e308 + 1e308 overflows
     * to infinity and yields empty. When integral is true, the sum is rounded to the nearest
     * integer.
     */
    static OptionalDouble sumFinite(double left, double right, boolean integral) {
        if (!Double.isFinite(left) || !Double.isFinite(right)) {
            return OptionalDouble.empty();
        }
        double value = left + right;
        if (!Double.isFinite(value)) {
            return OptionalDouble.empty();
        }
        if (integral) {
            value = Math.rint(value);
        }
        return Double.isFinite(value) ? OptionalDouble.of(value) : OptionalDouble.empty();
    }

    /**
     * Paths come in preorder with the root first as the empty path. Example: x + sin(y) gives [],
     * [0], [1], [1, 0].
     */
    static List<Path> collectPaths(Expression expression) {
        var paths = new ArrayList<Path>();
        collectPathsInto(expression, List.of(), paths);
        return List.copyOf(paths);
    }

    /** One traversal: each subtree is recorded once with its path and exact node count. */
    private static List<SizedSubtree> collectSubtrees(Expression expression) {
        var subtrees = new ArrayList<SizedSubtree>();
        collectSubtreesInto(expression, List.of(), subtrees);
        return List.copyOf(subtrees);
    }

    static List<Path> constantPaths(Expression expression) {
        // Constant paths keep the same preorder as collectPaths.
        return collectPaths(expression).stream()
            .filter(path -> subtreeAt(expression, path) instanceof ConstantExpression)
            .toList();
    }

    /**
     * Whether every constant and every history parameter in the subtree is a finite integral value;
     * other terminals count as integral.
     */
    static boolean isIntegral(Expression expression) {
        return switch (expression) {
            // A constant counts only if it is finite and has no fractional part, so 3.0 passes and
            // 2.5 fails.
            case ConstantExpression constant ->
                Double.isFinite(constant.value()) && constant.value() == Math.rint(constant.value());
            case UnaryExpression unary -> isIntegral(unary.operand());
            case BinaryExpression binary -> isIntegral(binary.left()) && isIntegral(binary.right());
            case FunctionExpression function -> {
                for (Expression argument : function.arguments()) {
                    if (!isIntegral(argument)) {
                        yield false;
                    }
                }
                yield true;
            }
            case HistoryFunctionExpression history ->
                history.parameter() == Math.rint(history.parameter())
                    && isIntegral(history.source());
            default -> true;
        };
    }

    private static void collectPathsInto(Expression expression, List<Integer> prefix, List<Path> paths) {
        // The parent path is recorded before its children, which is what gives preorder.
        paths.add(new Path(prefix));
        var children = childrenOf(expression);
        for (int index = 0; index < children.size(); index++) {
            // Each child's index list is a fresh immutable copy, so sibling paths share no mutable
            // state.
            var next = new ArrayList<>(prefix);
            next.add(index);
            collectPathsInto(children.get(index), List.copyOf(next), paths);
        }
    }

    private static int collectSubtreesInto(Expression expression, List<Integer> prefix,
                                           List<SizedSubtree> subtrees) {
        // A slot is reserved before recursing, so the list stays in preorder while the node count
        // is filled in after the children are counted. Example: x + y records the root with 3
        // nodes, then x and y with 1 each.
        int slot = subtrees.size();
        subtrees.add(null);
        int nodes = 1;
        var children = childrenOf(expression);
        for (int index = 0; index < children.size(); index++) {
            var next = new ArrayList<Integer>(prefix);
            next.add(index);
            nodes += collectSubtreesInto(children.get(index), List.copyOf(next), subtrees);
        }
        subtrees.set(slot, new SizedSubtree(new Path(prefix), expression, nodes));
        // Returns this subtree's node count so the parent can add it to its own.
        return nodes;
    }

    static Expression subtreeAt(Expression expression, Path path) {
        Expression current = expression;
        // Follows child indices from the root. An index past a node's children throws from
        // List.get.
        for (int index : path.indices()) {
            current = childrenOf(current).get(index);
        }
        return current;
    }

    static Expression replaceAt(Expression expression, Path path, Expression replacement) {
        // An empty path returns the replacement itself. Otherwise only the nodes on the path are
        // rebuilt, and untouched siblings are reused.
        return replaceAtIndices(expression, path.indices(), 0, replacement);
    }

    private static Expression replaceAtIndices(Expression expression, List<Integer> indices,
                                               int depth, Expression replacement) {
        if (depth == indices.size()) {
            return replacement;
        }
        int target = indices.get(depth);
        return switch (expression) {
            case UnaryExpression unary ->
                new UnaryExpression(unary.operator(), replaceAtIndices(unary.operand(), indices, depth + 1, replacement));
            // Index 0 selects the left operand; any other index selects the right.
            case BinaryExpression binary -> target == 0
                ? new BinaryExpression(binary.operator(),
                    replaceAtIndices(binary.left(), indices, depth + 1, replacement), binary.right())
                : new BinaryExpression(binary.operator(), binary.left(),
                    replaceAtIndices(binary.right(), indices, depth + 1, replacement));
            case FunctionExpression function -> {
                // The argument list is copied before one slot is replaced, so the original node's
                // list is left as it was.
                var arguments = new ArrayList<>(function.arguments());
                arguments.set(target, replaceAtIndices(arguments.get(target), indices, depth + 1, replacement));
                yield new FunctionExpression(function.functionName(), arguments);
            }
            case HistoryFunctionExpression history -> {
                // A history node has only its source as a child, so only index 0 is valid.
                if (target != 0) {
                    throw new IllegalArgumentException("history function has one expression child");
                }
                yield new HistoryFunctionExpression(history.function(),
                    replaceAtIndices(history.source(), indices, depth + 1, replacement),
                    history.parameter(), history.maximumHistory());
            }
            default -> throw new IllegalArgumentException("path descends through a terminal");
        };
    }

    static List<Expression> childrenOf(Expression expression) {
        // This ordering defines path indices everywhere: the operand of a unary node, left then
        // right for a binary node, argument order for a function, and the source of a history
        // node.
        return switch (expression) {
            case UnaryExpression unary -> List.of(unary.operand());
            case BinaryExpression binary -> List.of(binary.left(), binary.right());
            case FunctionExpression function -> function.arguments();
            case HistoryFunctionExpression history -> List.of(history.source());
            default -> List.of();
        };
    }

    static int nodeCount(Expression expression) {
        // Counts this node plus every descendant, recursively.
        int total = 1;
        for (Expression child : childrenOf(expression)) {
            total += nodeCount(child);
        }
        return total;
    }

    /**
     * Callers reach this only when history functions exist. wrapSubtree lists strategy 4 only
     * then, and mutateOperator filters history nodes the same way.
     */
    private HistoryFunction pickHistoryFunction(SplittableRandom random) {
        return historyFunctions.get(random.nextInt(historyFunctions.size()));
    }

    private HistoryFunctionExpression wrapInHistory(Expression source, HistoryFunction function,
                                                    SplittableRandom random) {
        // Window functions get an integer window in 1..maximumHistory, ROLLING_SLOPE in
        // 2..maximumHistory, and DECAY and EMA a rate in [0.05, 0.95).
        double parameter = switch (function) {
            case DELAY, MOVING_AVERAGE, DIFFERENCE, ROLLING_STD, ROLLING_MIN, ROLLING_MAX ->
                random.nextInt(1, maximumHistory + 1);
            case ROLLING_SLOPE -> random.nextInt(2, maximumHistory + 1);
            case DECAY, EMA -> 0.05 + random.nextDouble() * 0.90;
        };
        return new HistoryFunctionExpression(function, source, parameter, maximumHistory);
    }

    record Path(List<Integer> indices) {
        Path {
            // List.copyOf makes the indices immutable and rejects null entries, so a Path cannot
            // change after it is built.
            indices = List.copyOf(indices);
        }
    }

    /**
     * Pairs a subtree with its path and node count, so splicing can rank donors without counting
     * their nodes again.
     */
    private record SizedSubtree(Path path, Expression expression, int nodeCount) {
    }
}
