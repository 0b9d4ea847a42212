/*
 * Builds an ordered, deduplicated list of candidate expressions for a regression search from a
 * dataset and a set of enabled operator and function names. When add and multiply are enabled,
 * fitted seeds come first: a ridge-stabilized multivariate linear fit, a sparse polynomial chosen
 * by greedy forward selection, and per-variable affine fits of x, sin(x) and cos(x). Fixed
 * constants, unary wraps of each variable and pairwise combinations follow. Every fit reads rows
 * through scaledIndex, which spreads a capped sample evenly over the dataset, and polls the
 * cancellation token every 256 rows. All candidates pass through a LinkedHashMap keyed by
 * canonical form, so the first expression added for a form wins and insertion order becomes output
 * order.
 */
package com.cytenor.engine.cytenor.seeding;

import com.cytenor.engine.api.search.CancellationToken;
import com.cytenor.engine.cytenor.data.RegressionDataset;
import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.BinaryOperator;
import com.cytenor.expression.ConstantExpression;
import com.cytenor.expression.Expression;
import com.cytenor.expression.FunctionExpression;
import com.cytenor.expression.UnaryExpression;
import com.cytenor.expression.VariableExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;

public final class AnalyticSeeder {

    /**
     * Caps the input columns read by the multivariate linear fit and, through
     * MAX_PROFILE_VARIABLES, the columns ranked for the other fitted seeds; columns past this
     * index are never fitted.
     */
    private static final int MAX_BASIS_VARIABLES = 48;
    /**
     * Row cap for the multivariate linear fit only; the per-variable and polynomial fits use the
     * smaller MAX_SAMPLE_ROWS.
     */
    private static final int MAX_STAT_ROWS = 20_000;
    /**
     * Only the first 12 columns by dataset index take part in pairwise seeds: 12 columns give 66
     * pairs and at most 264 expressions.
     */
    private static final int MAX_PAIR_VARIABLES = 12;
    /**
     * Serves as a relative floor in three places: the ridge added to the Gram diagonal, the
     * smallest residual correlation that still selects a sparse feature, and, squared to 1e-24,
     * the residual fraction at which forward selection stops.
     */
    private static final double RELATIVE_TOLERANCE = 1.0e-12;
    /**
     * Multiplied by the largest absolute matrix entry to give the smallest pivot solveLinearSystem
     * accepts.
     */
    private static final double PIVOT_TOLERANCE = 1.0e-14;
    static final int MAX_PROFILE_VARIABLES = MAX_BASIS_VARIABLES;
    static final int MAX_SPARSE_FEATURES = 12;
    static final int MAX_SAMPLE_ROWS = 4096;
    /**
     * Powers 1 through this degree are profiled for every ranked variable, and buildPowerTerm
     * handles exactly degrees 1 to 6, so a larger value needs new cases there.
     */
    static final int MAX_POLYNOMIAL_DEGREE = 6;
    static final int MAX_SPARSE_TERMS = 8;
    /**
     * Smallest norm treated as nonzero, both for a standardized power column and for what is left
     * of a feature after Gram-Schmidt; since features have unit norm, it acts as a relative bound.
     */
    private static final double MIN_SCALE_TOLERANCE = 1.0e-10;

    private AnalyticSeeder() {}

    /**
     * Synthesizes analytic seed expressions based on the dataset without cancellation.
     * Returns a list of candidate programs including linear regression,
     * basic single-variable features, and variable pair operations.
     */
    public static List<Expression> seedExpressions(
            final RegressionDataset data,
            final Set<String> enabledFunctions
    ) {
        // Second-order seeds stay on, and constants are never rounded because
        // seedExpressionsFiltered always passes false for integer rounding.
        return seedExpressionsFiltered(data, enabledFunctions, CancellationToken.NONE, true);
    }

    /**
     * Synthesizes analytic seed expressions, including second-order seeds,
     * observing the given cancellation token.
     */
    public static List<Expression> seedExpressionsWithToken(
            final RegressionDataset data,
            final Set<String> enabledFunctions,
            final CancellationToken cancellationToken
    ) {
        return seedExpressionsFiltered(data, enabledFunctions, cancellationToken, true);
    }

    /**
     * Synthesizes analytic seed expressions filtered by enabled functions.
     * When {@code includeSecondOrder} is false, scaled-variable, trig basis
     * and reciprocal seeds are omitted.
     */
    public static List<Expression> seedExpressionsFiltered(
            final RegressionDataset data,
            final Set<String> enabledFunctions,
            final CancellationToken cancellationToken,
            final boolean includeSecondOrder
    ) {
        // Fitted constants are kept as fitted here; only direct callers of seedAllExpressions can
        // request rounding.
        return seedAllExpressions(data, enabledFunctions, cancellationToken, includeSecondOrder, false);
    }

    /**
     * Synthesizes all analytic seed expressions, optionally rounding the
     * constants of the fitted seed candidates to integers.
     */
    public static List<Expression> seedAllExpressions(
            final RegressionDataset data,
            final Set<String> enabledFunctions,
            final CancellationToken cancellationToken,
            final boolean includeSecondOrder,
            final boolean integerConstantsOnly
    ) {
        Objects.requireNonNull(data, "data");
        // Set.copyOf throws on a null element and yields an unmodifiable snapshot, so every
        // membership test below sees the same names.
        Set<String> enabledFuncs = Set.copyOf(Objects.requireNonNull(enabledFunctions, "enabledFunctions"));
        Objects.requireNonNull(cancellationToken, "cancellationToken");

        // Keyed by canonical form with putIfAbsent, so the fitted seeds inserted first take
        // priority over any later plain seed that simplifies to the same form, and values come out
        // in insertion order.
        var resultMap = new LinkedHashMap<String, Expression>();

        // Every fitted seed is built from sums and products, so all of them are skipped unless
        // both add and multiply are enabled; the plain seeds further down do not depend on this
        // block.
        if (enabledFuncs.contains("add") && enabledFuncs.contains("multiply")) {
            seedMultivariateLinear(data, cancellationToken)
                    .ifPresent(expr -> addCanonical(resultMap, expr, integerConstantsOnly));

            // The sparse polynomial goes through addUnique rather than addCanonical and would not
            // be rounded, so it is left out entirely when integer constants are requested.
            if (!integerConstantsOnly) {
                seedSparsePolynomial(data, enabledFuncs, cancellationToken)
                .ifPresent(expr -> addUnique(resultMap, expr));
            }

            if (includeSecondOrder) {
                // Scaled-variable and trig seeds go through addCanonical, which rounds their
                // fitted constants when integerConstantsOnly is true.
                for (Expression seed : seedScaledVariables(data, cancellationToken)) {
                    addCanonical(resultMap, seed, integerConstantsOnly);
                }

                // Either name is enough to enter; seedTrigBasis then checks sin and cos separately
                // for each variable.
                if (enabledFuncs.contains("sin") || enabledFuncs.contains("cos")) {
                    for (Expression seed : seedTrigBasis(data, enabledFuncs, cancellationToken)) {
                        addCanonical(resultMap, seed, integerConstantsOnly);
                    }
                }
            }
        }

        // The constants 0 and 1 are added for every dataset and every function set.
        addUnique(resultMap, new ConstantExpression(0.0));
        addUnique(resultMap, new ConstantExpression(1.0));

        // Each variable is added bare and then wrapped once in each enabled unary function; the
        // order of these checks fixes their order in the output.
        var varNames = data.getVariableNames();
        for (var vName : varNames) {
            var ve = new VariableExpression(vName);
            addUnique(resultMap, ve);

            if (enabledFuncs.contains("square")) {
                addUnique(resultMap, new FunctionExpression(
                        "square",
                        new Expression[]{ve}
                ));
            }

            if (enabledFuncs.contains("cube")) {
                addUnique(resultMap, new FunctionExpression(
                        "cube",
                        new Expression[]{ve}
                ));
            }

            if (enabledFuncs.contains("sin")) {
                addUnique(resultMap, new FunctionExpression(
                        "sin",
                        new Expression[]{ve}
                ));
            }

            if (enabledFuncs.contains("cos")) {
                addUnique(resultMap, new FunctionExpression(
                        "cos",
                        new Expression[]{ve}
                ));
            }

            if (enabledFuncs.contains("safe_log")) {
                addUnique(resultMap, new FunctionExpression(
                        "safe_log",
                        new Expression[]{ve}
                ));
            }

            if (enabledFuncs.contains("safe_sqrt")) {
                addUnique(resultMap, new FunctionExpression(
                        "safe_sqrt",
                        new Expression[]{ve}
                ));
            }

            // Reciprocal basis function: safe_div(1, x + 1) + 0.
            if (includeSecondOrder && enabledFuncs.contains("safe_div") && enabledFuncs.contains("add")) {
                // The denominator x + 1 is built with ADD, which is why add is required alongside
                // safe_div; this seed appears only when second-order seeds are requested.
                var onePlusX = new BinaryExpression(
                        BinaryOperator.ADD,
                        ve,
                        new ConstantExpression(1.0)
                );
                addUnique(resultMap, new BinaryExpression(
                        BinaryOperator.ADD,
                        new FunctionExpression(
                                "safe_div",
                                new Expression[]{new ConstantExpression(1.0), onePlusX}
                        ),
                        new ConstantExpression(0.0)
                ));
            }
        }

        // Pairs use columns by dataset index, not by relevance, so on wide datasets only the first
        // 12 variables are ever paired.
        int limit = Math.min(data.variableCount(), MAX_PAIR_VARIABLES);
        for (var i = 0; i < limit; i++) {
            // Starting j at i + 1 visits each unordered pair once; subtraction is emitted in both
            // orders below because it is not commutative, while add and multiply appear once per
            // pair.
            for (var j = i + 1; j < limit; j++) {
                var vi = new VariableExpression(data.variableName(i));
                var vj = new VariableExpression(data.variableName(j));

                if (enabledFuncs.contains("add")) {
                    addUnique(resultMap, new BinaryExpression(
                            BinaryOperator.ADD,
                            vi,
                            vj
                    ));
                }

                if (enabledFuncs.contains("subtract")) {
                    addUnique(resultMap, new BinaryExpression(
                            BinaryOperator.SUBTRACT,
                            vi,
                            vj
                    ));

                    addUnique(resultMap, new BinaryExpression(
                            BinaryOperator.SUBTRACT,
                            vj,
                            vi
                    ));
                }

                if (enabledFuncs.contains("multiply")) {
                    addUnique(resultMap, new BinaryExpression(
                            BinaryOperator.MULTIPLY,
                            vi,
                            vj
                    ));
                }
            }
        }

        // Immutable copy in insertion order: any fitted seeds, then constants, per-variable seeds
        // and pairs.
        return List.copyOf(resultMap.values());
    }

    /**
     * Generates seed candidates for individual variables affinely calibrated
     * against the target. For each of the most relevant variables, emits
     * {@code a * variable + b}, omitting a unit factor or a zero intercept.
     */
    private static List<Expression> seedScaledVariables(
            final RegressionDataset data,
            final CancellationToken cancellationToken
    ) {
        // At most 4096 rows are sampled, spread across the dataset; fewer than 4 rows yields no
        // seeds.
        int sampleRows = Math.min(data.rowCount(), MAX_SAMPLE_ROWS);
        if (sampleRows < 4) {
            return List.of();
        }

        // A null profile, which comes from non-finite target values, or a target with no spread
        // after centering leaves nothing to calibrate against.
        var profile = computeTargetProfile(data, sampleRows, cancellationToken);
        if (profile == null || profile.centeredSumSquares() == 0.0) {
            return List.of();
        }

        var variables = new ArrayList<VariableBasis>();
        var varLimit = Math.min(data.variableCount(), MAX_PROFILE_VARIABLES);
        // computeVariableBasis returns null for an all-zero column, a column with non-finite
        // values or one with no usable power, so those columns never become seeds.
        for (int i = 0; i < varLimit; i++) {
            cancellationToken.throwIfCancelled();
            var basis = computeVariableBasis(data, i, sampleRows, profile, cancellationToken);
            if (basis != null) {
                variables.add(basis);
            }
        }

        // Sort by relevance descending so the strongest predictors are used.
        variables.sort(Comparator.comparingDouble(VariableBasis::relevance).reversed()
                .thenComparingInt(VariableBasis::variable));

        var results = new ArrayList<Expression>();
        // Only the six highest-ranked variables are fitted; equal relevance falls back to the
        // lower column index from the sort, which keeps the choice deterministic.
        int maxVarSeeds = Math.min(6, variables.size());

        for (int i = 0; i < maxVarSeeds; i++) {
            var basis = variables.get(i);
            int varIndex = basis.variable();

            var ve = new VariableExpression(data.variableName(varIndex));

            // Use OLS to compute calibrated affine coefficients a, b for y = a*x + b.
            double[] coeff = fitLinearRegression(data, varIndex, sampleRows, cancellationToken);
            // A null fit, from fewer than 3 finite rows or an x with no spread, drops that
            // variable without promoting the next-ranked one in its place.
            if (coeff == null) {
                continue;
            }

            double alpha = coeff[0];
            double beta = coeff[1];

            // Emit: alpha*x + beta
            Expression seed = ve;
            // Same absolute 1e-15 thresholds as affineWrap: alpha next to 1 leaves x unscaled and
            // beta next to 0 adds no intercept, so a fit of alpha 2 and beta 1 emits 2 * x + 1.
            if (Math.abs(alpha - 1.0) > 1e-15) {
                seed = new BinaryExpression(
                        BinaryOperator.MULTIPLY,
                        new ConstantExpression(alpha),
                        seed
                );
            }
            if (Math.abs(beta) > 1e-15) {
                seed = new BinaryExpression(
                        BinaryOperator.ADD,
                        seed,
                        new ConstantExpression(beta)
                );
            }
            results.add(seed.simplify());
        }

        return List.copyOf(results);
    }

    /**
     * Detects oscillatory structure by fitting {@code sin(x)} and {@code cos(x)}
     * transforms against the target for each top-ranked variable.
     */
    private static List<Expression> seedTrigBasis(
            final RegressionDataset data,
            final Set<String> enabledFuncs,
            final CancellationToken cancellationToken
    ) {
        int sampleRows = Math.min(data.rowCount(), MAX_SAMPLE_ROWS);
        // Needs at least 8 sample rows, stricter than the 4 rows of seedScaledVariables and the 4
        // finite rows fitTransformedRegression itself demands.
        if (sampleRows < 8) {
            return List.of();
        }

        var profile = computeTargetProfile(data, sampleRows, cancellationToken);
        if (profile == null || profile.centeredSumSquares() == 0.0) {
            return List.of();
        }

        // Rank variables by relevance to the target.
        var variables = new ArrayList<VariableBasis>();
        var varLimit = Math.min(data.variableCount(), MAX_PROFILE_VARIABLES);
        for (int i = 0; i < varLimit; i++) {
            cancellationToken.throwIfCancelled();
            var basis = computeVariableBasis(data, i, sampleRows, profile, cancellationToken);
            if (basis != null) {
                variables.add(basis);
            }
        }
        variables.sort(Comparator.comparingDouble(VariableBasis::relevance).reversed()
                .thenComparingInt(VariableBasis::variable));

        var results = new ArrayList<Expression>();
        // Only the three top-ranked variables are tried, giving at most six trig seeds; ranking
        // uses the polynomial relevance of x itself, not of sin(x) or cos(x).
        int maxVars = Math.min(3, variables.size());

        for (int i = 0; i < maxVars; i++) {
            var basis = variables.get(i);
            int varIndex = basis.variable();
            var ve = new VariableExpression(data.variableName(varIndex));

            if (enabledFuncs.contains("sin")) {
                double[] coeff = fitTransformedRegression(
                        data, varIndex, sampleRows, Math::sin, cancellationToken);
                // A null fit skips only this function; the cos fit below may still produce a seed
                // for the same variable.
                if (coeff != null) {
                    results.add(affineWrap(
                            new FunctionExpression("sin", new Expression[]{ve}),
                            coeff[0], coeff[1]));
                }
            }

            if (enabledFuncs.contains("cos")) {
                double[] coeff = fitTransformedRegression(
                        data, varIndex, sampleRows, Math::cos, cancellationToken);
                if (coeff != null) {
                    results.add(affineWrap(
                            new FunctionExpression("cos", new Expression[]{ve}),
                            coeff[0], coeff[1]));
                }
            }
        }

        return List.copyOf(results);
    }

    /**
     * Wraps a sub-expression as {@code coeff * base + intercept}, skipping
     * unit/zero terms and simplifying the result.
     */
    private static Expression affineWrap(
            final Expression base,
            final double coeff,
            final double intercept
    ) {
        var expr = base;
        // With coeff 2.5 and intercept 0 the result is 2.5 * base; with coeff 1.0 and intercept 3
        // it is base + 3; both tests use an absolute 1e-15 tolerance.
        if (Math.abs(coeff - 1.0) > 1e-15) {
            expr = new BinaryExpression(
                    BinaryOperator.MULTIPLY,
                    new ConstantExpression(coeff),
                    expr
            );
        }
        if (Math.abs(intercept) > 1e-15) {
            expr = new BinaryExpression(
                    BinaryOperator.ADD,
                    expr,
                    new ConstantExpression(intercept)
            );
        }
        return expr.simplify();
    }

    /**
     * Ordinary least squares: finds {@code alpha, beta} such that
     * {@code target ~ alpha * X + beta}.
     *
     * <p>Computed in a single pass: accumulates {@code S_x, S_y, S_xx, S_xy}
     * then solves
     * {@code alpha = (n*S_xy - S_x*S_y) / (n*S_xx - S_x^2)}
     * and
     * {@code beta  = (S_y - alpha*S_x) / n}.</p>
     *
     * @return {@code [alpha, beta]} or {@code null} if the system is degenerate
     *     or any value is non-finite.
     */
    private static double[] fitLinearRegression(
            final RegressionDataset data,
            final int varIndex,
            final int sampleRows,
            final CancellationToken cancellationToken
    ) {
        // Raw, unnormalized running sums; for x = 1, 2, 3 and y = 3, 5, 7 they reach sx 6, sy 15,
        // sxx 14 and sxy 34 with n 3.
        double sx = 0.0;
        double sy = 0.0;
        double sxx = 0.0;
        double sxy = 0.0;
        int n = 0;

        for (int row = 0; row < sampleRows; row++) {
            // The token is polled on rows 0, 256, 512 and so on rather than on every row.
            if ((row & 255) == 0) {
                cancellationToken.throwIfCancelled();
            }

            final int scaledRow = scaledIndex(row, data.rowCount(), sampleRows);
            final double x = data.inputValue(varIndex, scaledRow);
            final double y = data.targetValue(scaledRow);

            // Rows with a non-finite x or y are skipped, so n counts only used rows and can fall
            // below sampleRows.
            if (!Double.isFinite(x) || !Double.isFinite(y)) {
                continue;
            }

            sx += x;
            sy += y;
            sxx += x * x;
            sxy += x * y;
            n++;
        }

        if (n < 3) {
            return null;
        }

        // Continuing the example, denom is 3 * 14 - 36 = 6, alpha is (3 * 34 - 6 * 15) / 6 = 2 and
        // beta is (15 - 2 * 6) / 3 = 1; a constant x makes denom 0.
        final double denom = n * sxx - sx * sx;
        // The negated comparison also rejects a NaN denominator; the threshold scales with sxx but
        // never drops below 1e-15.
        if (!(Math.abs(denom) > 1e-15 * Math.max(1.0, Math.abs(sxx)))) {
            return null;
        }

        final double alpha = (n * sxy - sx * sy) / denom;
        final double beta = (sy - alpha * sx) / n;

        if (!Double.isFinite(alpha) || !Double.isFinite(beta)) {
            return null;
        }

        return new double[]{alpha, beta};
    }

    /**
     * Ordinary least squares against a single unary transform of the input
     * variable: {@code target ~ alpha * transform(X) + beta}.
     *
     * <p>Used for trig basis fitting where the transform is applied before
     * regression. Samples whose transformed value is non-finite are skipped.</p>
     */
    private static double[] fitTransformedRegression(
            final RegressionDataset data,
            final int varIndex,
            final int sampleRows,
            final DoubleUnaryOperator transform,
            final CancellationToken cancellationToken
    ) {
        double sx = 0.0;
        double sy = 0.0;
        double sxx = 0.0;
        double sxy = 0.0;
        int n = 0;

        for (int row = 0; row < sampleRows; row++) {
            if ((row & 255) == 0) {
                cancellationToken.throwIfCancelled();
            }

            final int scaledRow = scaledIndex(row, data.rowCount(), sampleRows);
            final double x = data.inputValue(varIndex, scaledRow);
            final double y = data.targetValue(scaledRow);

            if (!Double.isFinite(x) || !Double.isFinite(y)) {
                continue;
            }

            // The transform runs only on finite x, and its result is checked so a transform
            // yielding NaN or infinity drops that row instead of poisoning the sums.
            final double fx = transform.applyAsDouble(x);
            if (!Double.isFinite(fx)) {
                continue;
            }

            sx += fx;
            sy += y;
            sxx += fx * fx;
            sxy += fx * y;
            n++;
        }

        // Needs 4 usable rows, one more than fitLinearRegression.
        if (n < 4) {
            return null;
        }

        // Same degeneracy test as fitLinearRegression on transformed values, so a transform that
        // maps every sampled x to one value, such as cos of a constant column, is rejected here.
        final double denom = n * sxx - sx * sx;
        if (!(Math.abs(denom) > 1e-15 * Math.max(1.0, Math.abs(sxx)))) {
            return null;
        }

        final double alpha = (n * sxy - sx * sy) / denom;
        final double beta = (sy - alpha * sx) / n;

        if (!Double.isFinite(alpha) || !Double.isFinite(beta)) {
            return null;
        }

        return new double[]{alpha, beta};
    }

    /**
     * Ranks columns, keeps up to 12, expands each into standardized powers 1 to 6, fits a sparse
     * combination of them to the centered scaled target, and converts that fit back to raw units.
     * Empty results come from fewer than 12 rows, a degenerate target, no accepted fit, or an
     * expression that uses a disabled operator or function.
     */
    private static Optional<Expression> seedSparsePolynomial(
            final RegressionDataset data,
            final Set<String> enabledFuncs,
            final CancellationToken cancellationToken
    ) {
        if (data.rowCount() < 12) {
            return Optional.empty();
        }

        var sampleRows = Math.min(data.rowCount(), MAX_SAMPLE_ROWS);
        var profile = computeTargetProfile(data, sampleRows, cancellationToken);
        if (profile == null || profile.centeredSumSquares() == 0.0) {
            return Optional.empty();
        }

        int variableLimit = Math.min(data.variableCount(), MAX_PROFILE_VARIABLES);
        var variables = new ArrayList<VariableBasis>(variableLimit);
        for (int column = 0; column < variableLimit; column++) {
            cancellationToken.throwIfCancelled();
            var variable = computeVariableBasis(data, column, sampleRows, profile, cancellationToken);
            if (variable != null) {
                variables.add(variable);
            }
        }

        variables.sort(Comparator.comparingDouble(VariableBasis::relevance).reversed()
                .thenComparingInt(VariableBasis::variable));
        // Trims to the 12 most relevant columns; the re-sort below puts them back in column order,
        // so the feature list and selectBestFeature's tie-breaking follow column index rather than
        // relevance.
        if (variables.size() > MAX_SPARSE_FEATURES) {
            variables.subList(MAX_SPARSE_FEATURES, variables.size()).clear();
        }
        variables.sort(Comparator.comparingInt(VariableBasis::variable));

        var features = buildPolynomialFeatures(data, sampleRows, variables, cancellationToken);
        var fit = fitSparseModel(features, profile, cancellationToken);
        if (fit == null) {
            return Optional.empty();
        }

        return buildSparseExpression(data, enabledFuncs, features, fit, profile);
    }

    /**
     * Scales the sampled targets by their largest absolute value so they lie in [-1, 1], then
     * centers them. For targets 2 and -4: magnitude 4, scaled 0.5 and -1, mean -0.25, centered
     * 0.75 and -0.75, centeredSumSquares 1.125.
     */
    private static TargetProfile computeTargetProfile(
            final RegressionDataset data,
            final int sampleRows,
            final CancellationToken cancellationToken
    ) {
        double magnitude = 0.0;
        for (int row = 0; row < sampleRows; row++) {
            if ((row & 255) == 0) {
                cancellationToken.throwIfCancelled();
            }
            // A NaN target makes Math.max return NaN from then on, and an infinite one later makes
            // scaled values NaN; either way the sum of squares is non-finite and the method
            // returns null.
            magnitude = Math.max(
                magnitude,
                Math.abs(data.targetValue(scaledIndex(row, data.rowCount(), sampleRows)))
            );
        }
        // An all-zero target returns a profile with zero sum of squares, which every caller treats
        // as nothing to fit.
        if (magnitude == 0.0) {
            return new TargetProfile(0.0, 0.0, new double[sampleRows], 0.0);
        }

        double mean = 0.0;
        var centered = new double[sampleRows];
        for (int row = 0; row < sampleRows; row++) {
            if ((row & 255) == 0) {
                cancellationToken.throwIfCancelled();
            }
            final var scaled = data.targetValue(scaledIndex(row, data.rowCount(), sampleRows)) / magnitude;
            centered[row] = scaled;
            // Incremental mean: after k rows it equals the average of the first k scaled values
            // without summing them first.
            mean += (scaled - mean) / (row + 1);
        }

        double centeredSumSquares = 0.0;
        for (int row = 0; row < sampleRows; row++) {
            // centered is indexed by sample position, the same order computeVariableBasis and
            // buildPolynomialFeatures read through scaledIndex, so the arrays stay aligned.
            centered[row] -= mean;
            centeredSumSquares = Math.fma(centered[row], centered[row], centeredSumSquares);
        }
        if (!Double.isFinite(centeredSumSquares) || centeredSumSquares < 0.0) {
            return null;
        }

        return new TargetProfile(magnitude, mean, centered, centeredSumSquares);
    }

    /**
     * Rates one column by how strongly any of its powers 1 to 6, each standardized to zero mean
     * and unit Euclidean norm, lines up with the centered target; relevance is the largest
     * absolute dot product. Returns null when the column is all zero or no power is usable.
     */
    private static VariableBasis computeVariableBasis(
            final RegressionDataset data,
            final int column,
            final int sampleRows,
            final TargetProfile profile,
            final CancellationToken cancellationToken
    ) {
        double magnitude = 0.0;
        for (int row = 0; row < sampleRows; row++) {
            if ((row & 255) == 0) {
                cancellationToken.throwIfCancelled();
            }
            magnitude = Math.max(
                magnitude,
                Math.abs(data.inputValue(column, scaledIndex(row, data.rowCount(), sampleRows)))
            );
        }
        // A column of zeros has nothing to scale by; a column with NaN or infinite values passes
        // this test but ends with NaN norms, every power skipped and so null.
        if (magnitude == 0.0) {
            return null;
        }

        var means = new double[MAX_POLYNOMIAL_DEGREE];
        var squaredDeviations = new double[MAX_POLYNOMIAL_DEGREE];
        // Welford-style update per power: means[index] holds the running mean of (x /
        // magnitude)^(index + 1) and squaredDeviations its sum of squared deviations, both from
        // one pass.
        for (int row = 0; row < sampleRows; row++) {
            if ((row & 255) == 0) {
                cancellationToken.throwIfCancelled();
            }
            final double value = data.inputValue(column, scaledIndex(row, data.rowCount(), sampleRows))
                    / magnitude;
            double power = 1.0;
            for (int index = 0; index < MAX_POLYNOMIAL_DEGREE; index++) {
                power *= value;
                final double delta = power - means[index];
                means[index] += delta / (row + 1);
                squaredDeviations[index] =
                    Math.fma(delta, power - means[index], squaredDeviations[index]);
            }
        }

        var norms = new double[MAX_POLYNOMIAL_DEGREE];
        for (int index = 0; index < MAX_POLYNOMIAL_DEGREE; index++) {
            // The norm is the root of the summed squared deviations, not divided by the row count,
            // so each standardized power vector has length 1 and dot products compare across
            // powers and columns; Math.max guards against a tiny negative sum from rounding.
            norms[index] = Math.sqrt(Math.max(0.0, squaredDeviations[index]));
        }

        var correlations = new double[MAX_POLYNOMIAL_DEGREE];
        for (int row = 0; row < sampleRows; row++) {
            if ((row & 255) == 0) {
                cancellationToken.throwIfCancelled();
            }
            final double value =
                data.inputValue(column, scaledIndex(row, data.rowCount(), sampleRows)) / magnitude;
            double power = 1.0;
            for (int index = 0; index < MAX_POLYNOMIAL_DEGREE; index++) {
                power *= value;
                // Powers with almost no spread are skipped; a constant column such as all 3s
                // scales to all 1s, every power has norm 0, relevance stays 0 and the method
                // returns null.
                if (norms[index] >= MIN_SCALE_TOLERANCE) {
                    correlations[index] = Math.fma(
                        (power - means[index]) / norms[index],
                        profile.centered()[row],
                        correlations[index]
                    );
                }
            }
        }

        final var powers = new PowerProfile[MAX_POLYNOMIAL_DEGREE];
        double relevance = 0.0;
        for (int index = 0; index < MAX_POLYNOMIAL_DEGREE; index++) {
            final double correlation = correlations[index];
            if (!(norms[index] >= MIN_SCALE_TOLERANCE) || !Double.isFinite(correlation)) {
                continue;
            }
            // Skipped powers leave powers[index] null, and buildPolynomialFeatures makes no
            // feature for them.
            powers[index] = new PowerProfile(index + 1, means[index], norms[index]);
            relevance = Math.max(relevance, Math.abs(correlation));
        }

        return relevance == 0.0 ? null : new VariableBasis(column, magnitude, powers, relevance);
    }

    /**
     * Materializes the standardized power columns with the same magnitude, mean and norm stored in
     * each PowerProfile, so the features are exactly the vectors rated in computeVariableBasis.
     * Features are ordered by variable as given, then by degree, at most 12 × 6 = 72.
     */
    private static List<PolynomialFeature> buildPolynomialFeatures(
            final RegressionDataset data,
            final int sampleRows,
            final List<VariableBasis> variables,
            final CancellationToken cancellationToken
    ) {
        var features = new ArrayList<PolynomialFeature>(variables.size() * MAX_POLYNOMIAL_DEGREE);
        for (final var variable : variables) {
            final var values = new double[MAX_POLYNOMIAL_DEGREE][];
            for (int index = 0; index < MAX_POLYNOMIAL_DEGREE; index++) {
                if (variable.powers()[index] != null) {
                    values[index] = new double[sampleRows];
                }
            }

            for (int row = 0; row < sampleRows; row++) {
                if ((row & 255) == 0) {
                    cancellationToken.throwIfCancelled();
                }
                final int scaledRow = scaledIndex(row, data.rowCount(), sampleRows);
                final double value = data.inputValue(variable.variable(), scaledRow) / variable.magnitude();
                double power = 1.0;
                for (int index = 0; index < MAX_POLYNOMIAL_DEGREE; index++) {
                    power *= value;
                    final var profile = variable.powers()[index];
                    if (profile != null) {
                        // Each stored column has zero mean and unit norm over the sample rows,
                        // parallel to the target's centered array.
                        values[index][row] = (power - profile.mean()) / profile.norm();
                    }
                }
            }

            for (int index = 0; index < MAX_POLYNOMIAL_DEGREE; index++) {
                final var profile = variable.powers()[index];
                if (profile != null) {
                    features.add(new PolynomialFeature(
                        variable.variable(),
                        profile.degree(),
                        variable.magnitude(),
                        profile,
                        values[index]
                    ));
                }
            }
        }
        return List.copyOf(features);
    }

    /**
     * Forward selection: repeatedly adds the unused feature most aligned with the current
     * residual, refits all chosen coefficients jointly, and keeps the subset with the lowest
     * information criterion seen. Returns null when nothing beats the intercept-only baseline.
     */
    private static SparseFit fitSparseModel(
            final List<PolynomialFeature> features,
            final TargetProfile profile,
            final CancellationToken cancellationToken
    ) {
        // Terms are capped at 8, at the feature count, and at sample rows minus 2; with 9 rows at
        // most 7 terms are tried.
        int maxTerms = Math.min(
            MAX_SPARSE_TERMS,
            Math.min(features.size(), Math.max(0, profile.centered().length - 2))
        );
        if (maxTerms == 0) {
            return null;
        }

        var used = new boolean[features.size()];
        var selection = new int[maxTerms];
        int selected = 0;
        var residual = profile.centered().clone();
        double residualSumSquares = profile.centeredSumSquares();
        double residualNorm = Math.sqrt(residualSumSquares);
        // The tolerance is fixed from the starting residual norm and is not recomputed as the
        // residual shrinks.
        double selectionTolerance = residualNorm * RELATIVE_TOLERANCE;
        // Baseline score of the intercept-only model, counting 1 parameter; a fit must score lower
        // to be kept.
        double bestScore = informationCriterion(residualSumSquares, residual.length, 1);
        SparseFit bestFit = null;

        while (selected < maxTerms) {
            cancellationToken.throwIfCancelled();
            final int candidate = selectBestFeature(features, used, residual, cancellationToken);
            // Stops when no unused finite feature remains or the best one is essentially
            // orthogonal to the residual.
            if (candidate < 0
                || Math.abs(dotProduct(features.get(candidate).values(), residual)) <= selectionTolerance) {
                break;
            }

            // The candidate is marked used before solving, so one rejected as collinear is never
            // retried and the loop still ends; its slot in selection is overwritten by the next
            // attempt because selected is not advanced.
            used[candidate] = true;
            selection[selected] = candidate;
            final var coefficients = solveLeastSquares(
                features,
                selection,
                selected + 1,
                profile.centered(),
                cancellationToken
            );
            if (coefficients == null) {
                continue;
            }

            selected++;
            residual = computeResidual(features, selection, selected, coefficients, profile.centered());
            final var nextResidualSumSquares = dotProduct(residual, residual);
            // A step that fails to lower the residual sum of squares ends the whole search rather
            // than skipping to another candidate.
            if (!Double.isFinite(nextResidualSumSquares) || nextResidualSumSquares >= residualSumSquares) {
                break;
            }

            // Parameters are selected + 1, counting the intercept. With 100 rows, a baseline RSS
            // of 10 scores 100 ln 0.1 + ln 100 ≈ -225.65, and one term reaching RSS 5 scores 100
            // ln 0.05 + 2 ln 100 ≈ -290.36, which is lower and becomes the best fit.
            final double score = informationCriterion(
                nextResidualSumSquares,
                residual.length,
                selected + 1
            );
            if (score < bestScore) {
                bestScore = score;
                bestFit = new SparseFit(
                    Arrays.copyOf(selection, selected),
                    coefficients.clone()
                );
            }
            // Stops once the residual is at most 1e-24 of the target's centered sum of squares,
            // treating that as an exact fit.
            if (nextResidualSumSquares <= profile.centeredSumSquares()
                * RELATIVE_TOLERANCE * RELATIVE_TOLERANCE) {
                break;
            }
            residualSumSquares = nextResidualSumSquares;
        }

        if (bestFit == null) {
            return null;
        }
        // A best fit made only of degree-1 terms returns null, so this method yields only models
        // containing at least one power of 2 or more.
        return Arrays.stream(bestFit.featureIndexes())
            .mapToObj(features::get)
            .anyMatch(feature -> feature.degree() > 1)
                ? bestFit
                : null;
    }

    /**
     * Returns the unused feature with the largest absolute dot product against the residual, or -1
     * when every feature is used or no score is finite. The strict comparison keeps the earliest
     * index on ties, and the token is polled every 32 features.
     */
    private static int selectBestFeature(
            final List<PolynomialFeature> features,
            final boolean[] used,
            final double[] residual,
            final CancellationToken cancellationToken
    ) {
        int best = -1;
        double bestScore = -1.0;
        for (int index = 0; index < features.size(); index++) {
            if ((index & 31) == 0) {
                cancellationToken.throwIfCancelled();
            }
            if (used[index]) {
                continue;
            }
            final double score = Math.abs(dotProduct(features.get(index).values(), residual));
            if (Double.isFinite(score) && score > bestScore) {
                best = index;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Builds a QR factorization of the selected columns by Gram-Schmidt and solves R c = Qᵀ target
     * by back substitution, giving least-squares coefficients in selection order. No intercept
     * column is needed because features and target are both centered over the same rows.
     */
    private static double[] solveLeastSquares(
            final List<PolynomialFeature> features,
            final int[] selection,
            final int size,
            final double[] target,
            final CancellationToken cancellationToken
    ) {
        final var basis = new double[size][];
        final var triangle = new double[size][size];
        final var rhs = new double[size];

        for (int row = 0; row < size; row++) {
            cancellationToken.throwIfCancelled();
            final var vector = features.get(selection[row]).values().clone();
            // Two orthogonalization passes against earlier basis vectors; the second removes what
            // rounding left after the first, and both projections are added into the R entry, so
            // triangle holds their total.
            for (int pass = 0; pass < 2; pass++) {
                for (int previous = 0; previous < row; previous++) {
                    final double coefficient = dotProduct(basis[previous], vector);
                    triangle[previous][row] += coefficient;
                    subtractScaled(vector, basis[previous], coefficient);
                }
            }

            final double norm = Math.sqrt(dotProduct(vector, vector));
            // A remainder at or below 1e-10 means the feature is almost a combination of earlier
            // ones; the whole solve fails, and fitSparseModel then moves on to another candidate.
            if (!Double.isFinite(norm) || norm <= MIN_SCALE_TOLERANCE) {
                return null;
            }

            triangle[row][row] = norm;
            for (int index = 0; index < vector.length; index++) {
                vector[index] /= norm;
            }
            basis[row] = vector;
            // Because the basis vectors are orthonormal, rhs[row] is the target's component along
            // each one, which is Qᵀ target.
            rhs[row] = dotProduct(vector, target);
        }

        final var coefficients = new double[size];
        for (int row = size - 1; row >= 0; row--) {
            double value = rhs[row];
            for (int column = row + 1; column < size; column++) {
                value = Math.fma(-triangle[row][column], coefficients[column], value);
            }
            coefficients[row] = value / triangle[row][row];
            if (!Double.isFinite(coefficients[row])) {
                return null;
            }
        }

        return coefficients;
    }

    /**
     * Subtracts each selected feature times its coefficient from a copy of the target, so the
     * target array is left untouched; coefficient i must belong to selection[i], matching
     * solveLeastSquares' order.
     */
    private static double[] computeResidual(
            final List<PolynomialFeature> features,
            final int[] selection,
            final int size,
            final double[] coefficients,
            final double[] target
    ) {
        final var residual = target.clone();
        for (int row = 0; row < size; row++) {
            final double coefficient = coefficients[row];
            final var values = features.get(selection[row]).values();
            for (int index = 0; index < residual.length; index++) {
                residual[index] = Math.fma(-coefficient, values[index], residual[index]);
            }
        }
        return residual;
    }

    /**
     * Undoes the scaling. Each feature is ((x / m_x)^d - mean) / norm and the target is y / m_y -
     * normalizedMean, so y = m_y (normalizedMean + Σ (c / norm)((x / m_x)^d - mean)). The mean
     * products are folded into the intercept, and coefficients and intercept are multiplied by
     * m_y.
     */
    private static Optional<Expression> buildSparseExpression(
            final RegressionDataset data,
            final Set<String> enabledFuncs,
            final List<PolynomialFeature> features,
            final SparseFit fit,
            final TargetProfile profile
    ) {
        final var terms = new ArrayList<Expression>(fit.featureIndexes().length + 1);
        double intercept = profile.normalizedMean();
        for (int row = 0; row < fit.featureIndexes().length; row++) {
            final var feature = features.get(fit.featureIndexes()[row]);
            double normalizedCoefficient = fit.coefficients()[row] / feature.profile().norm();
            intercept = Math.fma(
                -normalizedCoefficient,
                feature.profile().mean(),
                intercept
            );
            double coefficient = normalizedCoefficient * profile.magnitude();

            // Rejects a non-finite coefficient and one that underflowed to zero when multiplied by
            // the target magnitude although its normalized value was nonzero.
            if (!Double.isFinite(coefficient) || (coefficient == 0.0 && normalizedCoefficient != 0.0)) {
                return Optional.empty();
            }

            // 1 / m_x becomes a constant factor on the variable: m_x 4 and degree 2 give
            // square(0.25 * x) or (0.25 * x) * (0.25 * x), depending on enabled functions; a
            // magnitude of exactly 1 leaves the variable bare.
            final double inputScale = 1.0 / feature.inputMagnitude();
            if (!Double.isFinite(inputScale) || inputScale == 0.0) {
                return Optional.empty();
            }

            final var variable = new VariableExpression(data.variableName(feature.variable()));
            final var basis = inputScale == 1.0
                ? (Expression) variable
                : new BinaryExpression(
                    BinaryOperator.MULTIPLY,
                    new ConstantExpression(inputScale),
                    variable
                );
            var term = buildPowerTerm(basis, feature.degree(), enabledFuncs);
            term = coefficient == 1.0
                ? term
                : new BinaryExpression(
                    BinaryOperator.MULTIPLY,
                    new ConstantExpression(coefficient),
                    term
                );
            terms.add(term);
        }

        intercept *= profile.magnitude();
        if (!Double.isFinite(intercept)) {
            return Optional.empty();
        }

        terms.add(new ConstantExpression(intercept));
        final var result = sumTree(terms).simplify();
        // The check runs on the simplified tree, so whatever simplify produced must also use only
        // enabled names.
        return usesEnabledFunctions(result, enabledFuncs) ? Optional.of(result) : Optional.empty();
    }

    /**
     * Walks the tree and requires every binary operator and every function name to be enabled;
     * unary operators are not checked, only their operands, and constants and variables always
     * pass. The switch has no default, so it must name every BinaryOperator constant to compile.
     */
    private static boolean usesEnabledFunctions(
            final Expression expression,
            final Set<String> enabledFuncs
    ) {
        if (expression instanceof BinaryExpression binary) {
            final var name = switch (binary.operator()) {
                case ADD -> "add";
                case SUBTRACT -> "subtract";
                case MULTIPLY -> "multiply";
                case DIVIDE -> "divide";
                case MODULO -> "modulo";
                case POWER -> "pow";
            };
            return enabledFuncs.contains(name)
                && usesEnabledFunctions(binary.left(), enabledFuncs)
                && usesEnabledFunctions(binary.right(), enabledFuncs);
        }
        if (expression instanceof FunctionExpression function) {
            return enabledFuncs.contains(function.functionName())
                && function.arguments().stream().allMatch(argument ->
                usesEnabledFunctions(argument, enabledFuncs));
        }
        if (expression instanceof UnaryExpression unary) {
            return usesEnabledFunctions(unary.operand(), enabledFuncs);
        }
        return true;
    }

    /**
     * Composes powers from square and cube function nodes when those are enabled, otherwise from
     * repeated multiplication. Degree 4 is square(square) or a product of squares, degree 5 is
     * always square times cube through MULTIPLY, and degree 6 prefers square(cube), then
     * cube(square), then cube times cube. Degrees outside 1 to 6 throw.
     */
    private static Expression buildPowerTerm(
            final Expression base,
            final int degree,
            final Set<String> enabledFuncs
    ) {
        if (degree == 1) {
            return base;
        }
        final var square = enabledFuncs.contains("square")
            ? new FunctionExpression("square", new Expression[]{base})
            : new BinaryExpression(BinaryOperator.MULTIPLY, base, base);
        if (degree == 2) {
            return square;
        }
        final var cube = enabledFuncs.contains("cube")
            ? new FunctionExpression("cube", new Expression[]{base})
            : new BinaryExpression(BinaryOperator.MULTIPLY, square, base);
        return switch (degree) {
            case 3 -> cube;
            case 4 -> enabledFuncs.contains("square")
                ? new FunctionExpression("square", new Expression[]{square})
                : new BinaryExpression(BinaryOperator.MULTIPLY, square, square);
            case 5 -> new BinaryExpression(BinaryOperator.MULTIPLY, square, cube);
            case 6 -> enabledFuncs.contains("square")
                ? new FunctionExpression("square", new Expression[]{cube})
                : enabledFuncs.contains("cube")
                    ? new FunctionExpression("cube", new Expression[]{square})
                    : new BinaryExpression(BinaryOperator.MULTIPLY, cube, cube);
            default -> throw new IllegalArgumentException("Unsupported polynomial degree: " + degree);
        };
    }

    /**
     * Fits the target on all varying columns at once in standardized units: Gram matrix of
     * z-scores, their dot products with the standardized target, a small ridge on the diagonal,
     * then Gaussian elimination and conversion back to raw units. A constant target or no varying
     * input yields the target mean as a constant seed; any non-finite or singular step yields
     * empty.
     */
    private static Optional<Expression> seedMultivariateLinear(
            final RegressionDataset data,
            final CancellationToken cancellationToken
    ) {
        final int variableCount = Math.min(data.variableCount(), MAX_BASIS_VARIABLES);
        final int rowCount = Math.min(data.rowCount(), MAX_STAT_ROWS);
        final var statistics = computeColumnStatistics(
            data,
            variableCount,
            rowCount,
            cancellationToken
        );
        if (statistics == null) {
            return Optional.empty();
        }

        // statistics has variableCount + 1 entries, the last describing the target.
        final var targetStatistics = statistics[variableCount];
        if (!targetStatistics.varying()) {
            return Optional.of(new ConstantExpression(targetStatistics.mean()));
        }

        // Active columns are listed in column order; inactive columns keep coefficient 0 and
        // produce no term.
        final var activeColumns = new int[variableCount];
        int activeCount = 0;
        for (int column = 0; column < variableCount; column++) {
            if (statistics[column].varying()) {
                activeColumns[activeCount++] = column;
            }
        }

        if (activeCount == 0) {
            return Optional.of(new ConstantExpression(targetStatistics.mean()));
        }

        final var gram = new double[activeCount][activeCount];
        final var correlations = new double[activeCount];

        for (int row = 0; row < rowCount; row++) {
            if ((row & 255) == 0) {
                cancellationToken.throwIfCancelled();
            }

            final int index = scaledIndex(row, data.rowCount(), rowCount);
            final double targetValue = targetStatistics.normalize(data.targetValue(index));
            for (int left = 0; left < activeCount; left++) {
                final int leftColumn = activeColumns[left];
                final double leftValue =
                    statistics[leftColumn].normalize(data.inputValue(leftColumn, index));
                correlations[left] = Math.fma(leftValue, targetValue, correlations[left]);
                // Only the lower triangle is accumulated per row and then mirrored, so gram stays
                // symmetric.
                for (int right = 0; right <= left; right++) {
                    final int rightColumn = activeColumns[right];
                    final double rightValue =
                        statistics[rightColumn].normalize(data.inputValue(rightColumn, index));
                    gram[left][right] = Math.fma(leftValue, rightValue, gram[left][right]);
                    if (left != right) {
                        gram[right][left] = gram[left][right];
                    }
                }
            }
        }

        // For finite data each z-score column has a sum of squares close to rowCount, so
        // averageDiagonal lands near rowCount.
        double trace = 0.0;
        for (int index = 0; index < activeCount; index++) {
            trace += gram[index][index];
        }
        final var averageDiagonal = trace / activeCount;
        if (!Double.isFinite(averageDiagonal) || averageDiagonal <= 0.0) {
            return Optional.empty();
        }

        // With 1000 rows averageDiagonal is about 1000 and the ridge about 1e-9, since the ulp
        // term is near 1.1e-13 per column; this keeps collinear columns from making the system
        // singular while shifting the diagonal by about 1e-12 of its size.
        final double ridge = Math.max(
            Math.ulp(averageDiagonal) * activeCount,
            averageDiagonal * RELATIVE_TOLERANCE
        );
        for (int index = 0; index < activeCount; index++) {
            gram[index][index] += ridge;
        }

        final var normalizedCoefficients = solveLinearSystem(gram, correlations);
        if (normalizedCoefficients == null) {
            return Optional.empty();
        }

        final var coefficients = new double[variableCount];
        for (int active = 0; active < activeCount; active++) {
            final int column = activeColumns[active];
            // A standardized coefficient b becomes b * sd_y / sd_x in raw units; safeScale
            // computes this without forming an intermediate that overflows or underflows.
            coefficients[column] =
                safeScale(
                    normalizedCoefficients[active],
                    targetStatistics.scale(),
                    statistics[column].scale()
                );
            if (!Double.isFinite(coefficients[column])) {
                return Optional.empty();
            }
        }

        // intercept = mean_y − Σ coefficient · mean_x; inactive columns add nothing because their
        // coefficient is 0.
        double intercept = targetStatistics.mean();
        for (int column = 0; column < variableCount; column++) {
            intercept = Math.fma(
                -coefficients[column],
                statistics[column].mean(),
                intercept
            );
        }
        if (!Double.isFinite(intercept)) {
            return Optional.empty();
        }

        final var terms = new ArrayList<Expression>(variableCount + 1);
        // The intercept is always the first term, so sumTree never receives an empty list.
        terms.add(new ConstantExpression(intercept));
        for (int column = 0; column < variableCount; column++) {
            final double coefficient = coefficients[column];
            if (coefficient == 0.0) {
                continue;
            }
            terms.add(new BinaryExpression(
                BinaryOperator.MULTIPLY,
                new ConstantExpression(coefficient),
                new VariableExpression(data.variableName(column))
            ));
        }

        return Optional.of(sumTree(terms).simplify());
    }

    /**
     * Two passes over the same sampled rows: the largest absolute value per column, target last,
     * then running mean and deviation of values divided by that magnitude. One failed column makes
     * the whole result null, and seedMultivariateLinear then returns empty.
     */
    private static Statistics[] computeColumnStatistics(
            final RegressionDataset data,
            final int variableCount,
            final int rowCount,
            final CancellationToken cancellationToken
    ) {
        final int columnCount = variableCount + 1;
        final var magnitudes = new double[columnCount];
        for (int row = 0; row < rowCount; row++) {
            if ((row & 255) == 0) {
                cancellationToken.throwIfCancelled();
            }
            final int index = scaledIndex(row, data.rowCount(), rowCount);
            for (int column = 0; column < variableCount; column++) {
                magnitudes[column] =
                    Math.max(magnitudes[column], Math.abs(data.inputValue(column, index)));
            }
            magnitudes[variableCount] =
                Math.max(magnitudes[variableCount], Math.abs(data.targetValue(index)));
        }

        final var means = new double[columnCount];
        final var squaredDeviations = new double[columnCount];
        for (int row = 0; row < rowCount; row++) {
            if ((row & 255) == 0) {
                cancellationToken.throwIfCancelled();
            }
            final int index = scaledIndex(row, data.rowCount(), rowCount);
            final int count = row + 1;
            for (int column = 0; column < variableCount; column++) {
                accumulateMoments(
                    data.inputValue(column, index), magnitudes[column], count,
                    means, squaredDeviations, column
                );
            }
            accumulateMoments(
                data.targetValue(index), magnitudes[variableCount], count,
                means, squaredDeviations, variableCount
            );
        }

        final var statistics = new Statistics[columnCount];
        for (int column = 0; column < columnCount; column++) {
            statistics[column] = makeStatistics(
                means[column], squaredDeviations[column], magnitudes[column], rowCount
            );
            if (statistics[column] == null) {
                return null;
            }
        }
        return statistics;
    }

    /**
     * Welford update for one column at one row, with count equal to row + 1. A scale of 0 from an
     * all-zero column makes every value 0, so its variance is 0 and the column is marked as not
     * varying.
     */
    private static void accumulateMoments(
            final double rawValue,
            final double scale,
            final int count,
            final double[] means,
            final double[] squaredDeviations,
            final int index
    ) {
        final double value = scale == 0.0 ? 0.0 : rawValue / scale;
        final double delta = value - means[index];
        means[index] += delta / count;
        squaredDeviations[index] =
            Math.fma(delta, value - means[index], squaredDeviations[index]);
    }

    /**
     * Converts normalized moments back to a raw mean and population standard deviation. For a
     * column 2, 4: magnitude 4, normalized 0.5 and 1, mean 0.75 becoming 3, squared deviations
     * 0.125, variance 0.0625, deviation 0.25 × 4 = 1.
     */
    private static Statistics makeStatistics(
            final double normalizedMean,
            final double squaredDeviation,
            final double magnitude,
            final int rowCount
    ) {
        // The clamp keeps rounding in the running mean from pushing it outside [-1, 1], the range
        // the scaled values occupy.
        final double mean = Math.clamp(normalizedMean, -1.0, 1.0) * magnitude;
        final double variance = squaredDeviation / rowCount;
        // Zero variance gives a non-varying column with scale 1, so normalize only subtracts the
        // mean.
        if (variance == 0.0) {
            return new Statistics(mean, 1.0, false);
        }
        // NaN or infinite sampled values in the column reach here as a non-finite variance.
        if (!Double.isFinite(variance) || variance < 0.0) {
            return null;
        }

        // Capping at 1 keeps the variance within the bound that values in [-1, 1] allow.
        double standardDeviation =
            Math.sqrt(Math.min(1.0, variance)) * magnitude;
        if (!Double.isFinite(standardDeviation)) {
            return null;
        }
        // A product that underflowed to 0 is replaced by the smallest positive double so normalize
        // never divides by zero.
        if (standardDeviation == 0.0) {
            standardDeviation = Double.MIN_VALUE;
        }
        return new Statistics(mean, standardDeviation, true);
    }

    /**
     * Maps sample position row onto a dataset row, spreading requested positions evenly over
     * available rows; with 10000 available and 4096 requested, row 4095 maps to 9997. The long
     * product avoids int overflow, the result stays below available when row is below requested,
     * and equal counts give the identity.
     */
    private static int scaledIndex(
            final int row,
            final int available,
            final int requested
    ) {
        return (int) (((long) row * available) / requested);
    }

    /**
     * Computes value * first / second by splitting off exponents: 0.5, 8 and 2 have exponents -1,
     * 3 and 1 and mantissas 1, so the result is scalb(1, 1) = 2. Zero returns at once.
     */
    private static double safeScale(
            final double value,
            final double first,
            final double second
    ) {
        if (value == 0.0) {
            return 0.0;
        }

        final int valueExponent = Math.getExponent(Math.abs(value));
        final int firstExponent = Math.getExponent(first);
        final int secondExponent = Math.getExponent(second);
        final double reducedValue = Math.scalb(value, -valueExponent);
        final double reducedFirst = Math.scalb(first, -firstExponent);
        final double reducedSecond = Math.scalb(second, -secondExponent);

        return Math.scalb(
            reducedValue * reducedFirst / reducedSecond,
            valueExponent + firstExponent - secondExponent
        );
    }

    /**
     * Bayesian information criterion form n ln(RSS / n) + k ln n; lower is better. The
     * Double.MIN_NORMAL floor keeps a perfect fit from taking log 0 = -infinity.
     */
    private static double informationCriterion(
            final double residualSumSquares,
            final int rowCount,
            final int parameterCount
    ) {
        return rowCount * Math.log(
            Math.max(
                Double.MIN_NORMAL,
                residualSumSquares / rowCount
            )
        ) + parameterCount * Math.log(rowCount);
    }

    /**
     * Iterates over left's length, so callers pass arrays of equal length; fma rounds once per
     * step.
     */
    private static double dotProduct(final double[] left, final double[] right) {
        double sum = 0.0;
        for (int index = 0; index < left.length; index++) {
            sum = Math.fma(left[index], right[index], sum);
        }
        return sum;
    }

    /**
     * In place: target becomes target − scale × source, element by element.
     */
    private static void subtractScaled(
            final double[] target,
            final double[] source,
            final double scale
    ) {
        for (int index = 0; index < target.length; index++) {
            target[index] = Math.fma(-scale, source[index], target[index]);
        }
    }

    /**
     * Pairs neighbours level by level to build a balanced sum: a, b, c, d, e become a+b, c+d, e,
     * then (a+b)+(c+d), e, then one tree. An empty list would make getFirst throw.
     */
    private static Expression sumTree(final List<Expression> terms) {
        var current = new ArrayList<>(terms);
        while (current.size() > 1) {
            final var next = new ArrayList<Expression>((current.size() + 1) / 2);
            for (int index = 0; index < current.size(); index += 2) {
                next.add(index + 1 == current.size()
                    ? current.get(index)
                    : new BinaryExpression(
                        BinaryOperator.ADD,
                        current.get(index),
                        current.get(index + 1)
                    ));
            }
            current = next;
        }
        return current.getFirst();
    }

    /**
     * Gaussian elimination with partial pivoting on a copy, so the caller's matrix and rhs are not
     * modified. Returns null when a pivot is non-finite or too small, or when a solved value is
     * non-finite.
     */
    private static double[] solveLinearSystem(
            final double[][] coefficients,
            final double[] rhs
    ) {
        final int variableCount = rhs.length;
        final var matrix = new double[variableCount][variableCount];
        double scale = 0.0;
        for (int row = 0; row < variableCount; row++) {
            matrix[row] = coefficients[row].clone();
            for (final double value : matrix[row]) {
                scale = Math.max(scale, Math.abs(value));
            }
        }

        // The singularity bound is relative to the largest entry, so uniformly scaled systems are
        // treated alike.
        final double singularityTolerance = scale * PIVOT_TOLERANCE;
        final var solution = rhs.clone();
        for (int pivotRow = 0; pivotRow < variableCount; pivotRow++) {
            // Partial pivoting for numerical stability.
            int maxPivotRow = pivotRow;
            for (int searchRow = pivotRow + 1; searchRow < variableCount; searchRow++) {
                if (Math.abs(matrix[searchRow][pivotRow]) > Math.abs(matrix[maxPivotRow][pivotRow])) {
                    maxPivotRow = searchRow;
                }
            }

            final double pivot = matrix[maxPivotRow][pivotRow];
            if (!Double.isFinite(pivot) || Math.abs(pivot) <= singularityTolerance) {
                return null;
            }

            // Matrix rows and right-hand side are swapped together so each equation keeps its own
            // value.
            final double[] temporaryRow = matrix[pivotRow];
            matrix[pivotRow] = matrix[maxPivotRow];
            matrix[maxPivotRow] = temporaryRow;
            final double temporaryRhs = solution[pivotRow];
            solution[pivotRow] = solution[maxPivotRow];
            solution[maxPivotRow] = temporaryRhs;

            for (int row = pivotRow + 1; row < variableCount; row++) {
                final double factor = matrix[row][pivotRow] / matrix[pivotRow][pivotRow];
                // Set to exact zero instead of computed; back substitution reads only entries
                // right of the diagonal.
                matrix[row][pivotRow] = 0.0;
                for (int column = pivotRow + 1; column < variableCount; column++) {
                    matrix[row][column] = Math.fma(
                        -factor,
                        matrix[pivotRow][column],
                        matrix[row][column]
                    );
                }
                solution[row] =
                    Math.fma(-factor, solution[pivotRow], solution[row]);
            }
        }

        final var result = new double[variableCount];
        for (int row = variableCount - 1; row >= 0; row--) {
            double value = solution[row];
            for (int column = row + 1; column < variableCount; column++) {
                value = Math.fma(
                    -matrix[row][column],
                    result[column],
                    value
                );
            }
            result[row] = value / matrix[row][row];
            if (!Double.isFinite(result[row])) {
                return null;
            }
        }

        return result;
    }

    /**
     * Without rounding this is addUnique. With rounding, constants are rounded, the tree
     * simplified, then rounded again so any non-integer constant simplify leaves or creates is
     * also rounded; the stored expression is the one keyed, with no further simplify.
     */
    private static void addCanonical(
            final Map<String, Expression> candidates,
            final Expression expression,
            final boolean integerConstantsOnly
    ) {
        if (!integerConstantsOnly) {
            addUnique(candidates, expression);
            return;
        }

        final var normalized = roundConstants(expression);
        final var canonical = normalized.simplify();
        final var rounded = roundConstants(canonical);
        candidates.putIfAbsent(rounded.canonicalForm(), rounded);
    }

    /**
     * Math.rint rounds half to even, so 2.5 becomes 2 and 3.5 becomes 4, while -0.4 becomes -0.0,
     * which is replaced by 0.0. Subtrees with nothing to round come back as the same object, and
     * the reference comparisons below rely on that to skip rebuilding.
     */
    private static Expression roundConstants(final Expression expression) {
        return switch (expression) {
            case ConstantExpression constant -> {
                final double rounded = Math.rint(constant.value());
                yield rounded == constant.value()
                    ? constant
                    : new ConstantExpression(rounded == 0.0 ? 0.0 : rounded);
            }
            case UnaryExpression unary -> {
                final var operand = roundConstants(unary.operand());
                yield operand == unary.operand() ? unary : new UnaryExpression(unary.operator(), operand);
            }
            case BinaryExpression binary -> {
                final var left = roundConstants(binary.left());
                final var right = roundConstants(binary.right());
                yield left == binary.left() && right == binary.right()
                    ? binary
                    : new BinaryExpression(binary.operator(), left, right);
            }
            case FunctionExpression function -> {
                final var arguments = new ArrayList<Expression>(function.arguments().size());
                boolean changed = false;
                for (final var argument : function.arguments()) {
                    final var rounded = roundConstants(argument);
                    arguments.add(rounded);
                    // Reference inequality flags an argument whose subtree held a constant that
                    // rounding changed.
                    changed |= rounded != argument;
                }
                yield changed ? new FunctionExpression(function.functionName(), arguments) : function;
            }
            default -> expression;
        };
    }

    /**
     * Simplifies first so equivalent expressions share one key; the first one inserted for a key
     * stays.
     */
    private static void addUnique(final Map<String, Expression> candidates, final Expression expression) {
        final var simplified = expression.simplify();
        candidates.putIfAbsent(simplified.canonicalForm(), simplified);
    }

    /**
     * magnitude is the largest absolute sampled target, normalizedMean the mean of target /
     * magnitude, centered that scaled target minus the mean per sample position, and
     * centeredSumSquares its sum of squares.
     */
    private record TargetProfile(
            double magnitude,
            double normalizedMean,
            double[] centered,
            double centeredSumSquares
    ) {
    }

    /**
     * Mean and unit-norm scale of (x / magnitude)^degree over the sample rows, with degree from 1
     * to MAX_POLYNOMIAL_DEGREE, used to standardize that power.
     */
    private record PowerProfile(int degree, double mean, double norm) {
    }

    /**
     * powers is indexed by degree − 1 with null for skipped powers; relevance is always above
     * zero, because computeVariableBasis returns null otherwise.
     */
    private record VariableBasis(
            int variable,
            double magnitude,
            PowerProfile[] powers,
            double relevance
    ) {
    }

    /**
     * values is the standardized power column, parallel to the target profile's centered array;
     * inputMagnitude is the divisor applied to the raw variable.
     */
    private record PolynomialFeature(
            int variable,
            int degree,
            double inputMagnitude,
            PowerProfile profile,
            double[] values
    ) {
    }

    /**
     * coefficients[i] belongs to the feature at featureIndexes[i], in standardized feature and
     * scaled target units.
     */
    private record SparseFit(int[] featureIndexes, double[] coefficients) {
    }
    /**
     * mean and scale are in raw units; scale is the population standard deviation, or 1 for a
     * non-varying column.
     */
    private record Statistics(double mean, double scale, boolean varying) {
        private double normalize(final double value) {
            final double centered = value - mean;
            // When value − mean overflows, as with value 1.5e308 and mean −1.5e308, each is
            // divided by scale first so the difference is formed in a smaller range.
            return Double.isFinite(centered)
                ? centered / scale
                : value / scale - mean / scale;
        }
    }
}
