/*
 * Solves small dense least-squares problems, minimizing ||A x − b|| for a row-major matrix A. Each
 * column is divided by its largest absolute entry before any factorization, and that scale is
 * divided back out of the answer. The entry point builds the scaled normal equations with an
 * optional ridge on the diagonal. It then tries a closed form for one or two columns or a Cholesky
 * factorization for more, and falls back to column-pivoted Gram–Schmidt QR when that attempt fails
 * or reports less than full rank. Scratch arrays and the returned result live in a caller-supplied
 * workspace that grows on demand and is reused, and an answer is kept only when every component is
 * finite and within a magnitude bound.
 */
package com.cytenor.engine.cytenor.optimization;

import java.util.Arrays;
import java.util.Objects;

/** Least-squares solver for small systems via column-scaled normal equations, falling back to pivoted QR. */
public final class SmallLeastSquaresSolver {
    private SmallLeastSquaresSolver() {
    }

    /**
     * Writes the least-squares solution of the row-major rows×cols matrix against target into the
     * first cols entries of solution. It returns the workspace's shared SolveResult, which the
     * next call with the same workspace resets and overwrites. rankToleranceRatio is the relative
     * rank cutoff in every path, and its inverse is the largest Cholesky condition estimate
     * accepted.
     */
    public static SolveResult solve(double[] matrix, int rows, int cols, double[] target,
                                    double ridge, double rankToleranceRatio, double maxAbs,
                                    double[] solution, SolveWorkspace workspace) {
        Objects.requireNonNull(matrix, "matrix");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(solution, "solution");
        Objects.requireNonNull(workspace, "workspace");
        // Rejects empty shapes, short arrays, a negative or non-finite ridge, a tolerance outside
        // the open interval (0, 1) and a non-positive maxAbs. If rows*cols overflows int,
        // multiplyExact throws ArithmeticException instead.
        if (rows < 1 || cols < 1 || matrix.length < Math.multiplyExact(rows, cols) || target.length < rows
                || solution.length < cols || !Double.isFinite(ridge) || ridge < 0.0
                || !Double.isFinite(rankToleranceRatio) || rankToleranceRatio <= 0.0
                || rankToleranceRatio >= 1.0 || !Double.isFinite(maxAbs) || maxAbs <= 0.0) {
            throw new IllegalArgumentException("Invalid small least-squares inputs");
        }
        // Only the column-sized buffers grow here; the rows×cols copy is sized later, and only if
        // the QR fallback runs.
        workspace.ensureCapacity(cols);
        SolveResult result = workspace.result.reset(ridge);
        // Zeroing first means every early return leaves a zero vector rather than the previous
        // call's answer.
        Arrays.fill(solution, 0, cols, 0.0);
        // Any NaN or infinity in matrix or target ends the call here with method NONE, rank 0 and
        // solved false.
        if (!buildNormalEquations(matrix, rows, cols, target, ridge, workspace)) {
            return result;
        }
        boolean solved;
        if (cols == 1) {
            solved = solveScalar(rankToleranceRatio, solution, workspace, result);
        } else if (cols == 2) {
            solved = solveTwoByTwo(rankToleranceRatio, solution, workspace, result);
        } else {
            solved = solveCholesky(cols, rankToleranceRatio, solution, workspace, result);
        }
        // When a fast path fails or reports rank short of cols, QR redoes the solve from the
        // original matrix and overwrites method, rank and condition number.
        if (!solved || result.rank < cols) {
            solved = solvePivotedQr(matrix, rows, cols, target, rankToleranceRatio,
                    solution, workspace, result);
        }
        // Even a successful solve is discarded and zeroed when some component is non-finite or
        // exceeds maxAbs; for example, maxAbs 1e6 rejects a component of 2e6.
        if (solved && allFiniteWithin(solution, cols, maxAbs)) {
            result.solved = true;
        } else {
            Arrays.fill(solution, 0, cols, 0.0);
            result.solved = false;
        }
        return result;
    }

    private static boolean buildNormalEquations(double[] matrix, int rows, int cols,
                                                double[] target, double ridge,
                                                SolveWorkspace workspace) {
        Arrays.fill(workspace.columnScales, 0, cols, 0.0);
        for (int r = 0; r < rows; r++) {
            if (!Double.isFinite(target[r])) {
                return false;
            }
            int rowBase = r * cols;
            for (int c = 0; c < cols; c++) {
                double value = matrix[rowBase + c];
                if (!Double.isFinite(value)) {
                    return false;
                }
                workspace.columnScales[c] = Math.max(workspace.columnScales[c], Math.abs(value));
            }
        }
        Arrays.fill(workspace.gram, 0, cols * cols, 0.0);
        Arrays.fill(workspace.rhs, 0, cols, 0.0);
        for (int r = 0; r < rows; r++) {
            int rowBase = r * cols;
            for (int c = 0; c < cols; c++) {
                double scale = workspace.columnScales[c];
                // An all-zero column keeps scale 0 and contributes a zero row and column to G
                // instead of dividing by zero.
                double scaled = scale == 0.0 ? 0.0 : matrix[rowBase + c] / scale;
                workspace.rhs[c] = Math.fma(scaled, target[r], workspace.rhs[c]);
                // Only the lower triangle (row c, column k ≤ c) is accumulated; the loop below
                // mirrors it into the upper half.
                for (int k = 0; k <= c; k++) {
                    double scaleK = workspace.columnScales[k];
                    double scaledK = scaleK == 0.0 ? 0.0 : matrix[rowBase + k] / scaleK;
                    int idx = c * cols + k;
                    workspace.gram[idx] = Math.fma(scaled, scaledK, workspace.gram[idx]);
                }
            }
        }
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < i; j++) {
                workspace.gram[j * cols + i] = workspace.gram[i * cols + j];
            }
            // The ridge is added in scaled units, so its effect is relative to each column's
            // largest entry rather than to the raw matrix.
            workspace.gram[i * cols + i] += ridge;
        }
        return true;
    }

    /**
     * Solves the 1×1 system g·z = h and unscales with x = z / scale, since A x = S (scale·x).
     * Example: column (2, -4) and target (1, 1) give scale 4, g = 1.25, h = -0.5, z = -0.4 and x =
     * -0.1. This matches AᵀA = 20 and Aᵀb = -2.
     */
    private static boolean solveScalar(double ratio, double[] solution, SolveWorkspace workspace,
                                       SolveResult result) {
        double gram = workspace.gram[0];
        // A nonzero scaled column has g ≥ 1, which is above any allowed tolerance, so rank 0
        // occurs here only for a zero column.
        result.rank = workspace.columnScales[0] > 0.0 && gram > ratio ? 1 : 0;
        result.conditionNumber = result.rank == 1 ? 1.0 : Double.POSITIVE_INFINITY;
        result.method = Method.FAST_ONE;
        if (result.rank == 0 || gram <= 0.0 || !Double.isFinite(gram)) {
            return false;
        }
        workspace.solution[0] = workspace.rhs[0] / gram;
        solution[0] = workspace.solution[0] / workspace.columnScales[0];
        return Double.isFinite(solution[0]);
    }

    /**
     * Solves the symmetric system [a b; b c] z = h by its explicit inverse, [c -b; -b a] divided
     * by the determinant. The eigenvalues come from (a + c ± hypot(a − c, 2b)) / 2; for a = c = 2
     * and b = 1 they are 1 and 3, giving condition number 3 and determinant 3.
     */
    private static boolean solveTwoByTwo(double ratio, double[] solution, SolveWorkspace workspace,
                                         SolveResult result) {
        double a = workspace.gram[0], b = workspace.gram[1], c = workspace.gram[3];
        double determinant = Math.fma(a, c, -b * b), max = Math.max(a, c);
        double smallEig = 0.5 * (a + c - Math.hypot(a - c, 2.0 * b));
        double largeEig = 0.5 * (a + c + Math.hypot(a - c, 2.0 * b));
        result.rank = (workspace.columnScales[0] > 0.0 ? 1 : 0) + (workspace.columnScales[1] > 0.0 ? 1 : 0);
        // Rank starts as the count of nonzero columns and is cut to at most 1 when the small
        // eigenvalue is not above the relative tolerance; the negated comparison also treats NaN
        // as deficient.
        if (!(smallEig > ratio * Math.max(1.0, largeEig))) {
            result.rank = Math.min(result.rank, 1);
        }
        result.conditionNumber = smallEig > 0.0 ? largeEig / smallEig : Double.POSITIVE_INFINITY;
        result.method = Method.FAST_TWO;
        // The determinant test is a second guard scaled by the larger diagonal squared, so
        // near-singular pairs still go to QR.
        if (result.rank < 2 || !(determinant > ratio * max * max)) {
            return false;
        }
        double invDet = 1.0 / determinant;
        workspace.solution[0] = (c * workspace.rhs[0] - b * workspace.rhs[1]) * invDet;
        workspace.solution[1] = (a * workspace.rhs[1] - b * workspace.rhs[0]) * invDet;
        solution[0] = workspace.solution[0] / workspace.columnScales[0];
        solution[1] = workspace.solution[1] / workspace.columnScales[1];
        return Double.isFinite(solution[0]) && Double.isFinite(solution[1]);
    }

    /**
     * Factors G = L Lᵀ into the lower triangle of factor, then solves L y = h forward and Lᵀ z = y
     * backward, reusing workspace.solution for y and z. A diagonal pivot that is NaN or not above
     * tolerance times max(1, G[i][i]) stops the factorization. Rank is then the number of pivots
     * accepted so far.
     */
    private static boolean solveCholesky(int cols, double ratio, double[] solution,
                                         SolveWorkspace workspace, SolveResult result) {
        Arrays.fill(workspace.factor, 0, cols * cols, 0.0);
        double maxDiag = 0.0;
        double minDiag = Double.POSITIVE_INFINITY;
        int rank = 0;
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j <= i; j++) {
                double sum = workspace.gram[i * cols + j];
                for (int k = 0; k < j; k++) {
                    sum = Math.fma(-workspace.factor[i * cols + k], workspace.factor[j * cols + k], sum);
                }
                if (i == j) {
                    if (!(sum > ratio * Math.max(1.0, workspace.gram[i * cols + i])) || !Double.isFinite(sum)) {
                        result.rank = rank;
                        result.conditionNumber = Double.POSITIVE_INFINITY;
                        result.method = Method.CHOLESKY;
                        return false;
                    }
                    double root = Math.sqrt(sum);
                    workspace.factor[i * cols + i] = root;
                    maxDiag = Math.max(maxDiag, root);
                    minDiag = Math.min(minDiag, root);
                    rank++;
                } else {
                    workspace.factor[i * cols + j] = sum / workspace.factor[j * cols + j];
                }
            }
        }
        for (int i = 0; i < cols; i++) {
            double sum = workspace.rhs[i];
            for (int j = 0; j < i; j++) {
                sum = Math.fma(-workspace.factor[i * cols + j], workspace.solution[j], sum);
            }
            workspace.solution[i] = sum / workspace.factor[i * cols + i];
        }
        // Lᵀ[i][j] is read as factor[j*cols + i], so no transposed copy is needed; each component
        // is unscaled as soon as it is final.
        for (int i = cols - 1; i >= 0; i--) {
            double sum = workspace.solution[i];
            for (int j = i + 1; j < cols; j++) {
                sum = Math.fma(-workspace.factor[j * cols + i], workspace.solution[j], sum);
            }
            workspace.solution[i] = sum / workspace.factor[i * cols + i];
            solution[i] = workspace.solution[i] / workspace.columnScales[i];
        }
        result.rank = rank;
        // The squared ratio of the largest to the smallest diagonal of L estimates the condition
        // of G. Results above 1/tolerance (1e12 for a tolerance of 1e-12) are rejected and sent to
        // QR, which then overwrites solution.
        result.conditionNumber = minDiag > 0.0 ? maxDiag / minDiag * (maxDiag / minDiag) : Double.POSITIVE_INFINITY;
        result.method = Method.CHOLESKY;
        return result.conditionNumber <= 1.0 / ratio;
    }

    /**
     * Runs modified Gram–Schmidt with column pivoting on a scaled copy of the matrix, building
     * orthonormal columns q_k, an upper-triangular R and projections q_kᵀ b. It then
     * back-substitutes R z = Qᵀ b for the accepted columns. It works from the scaled matrix rather
     * than from G, so the ridge does not enter this path, and columns past the detected rank keep
     * a zero coefficient.
     */
    private static boolean solvePivotedQr(double[] matrix, int rows, int cols, double[] target,
                                          double ratio, double[] solution,
                                          SolveWorkspace workspace, SolveResult result) {
        workspace.ensureMatrix(rows, cols);
        Arrays.fill(workspace.pivotedR, 0, cols * cols, 0.0);
        Arrays.fill(workspace.projections, 0, cols, 0.0);
        Arrays.fill(workspace.solution, 0, cols, 0.0);
        // Copies each column divided by its scale and records its squared norm; permutation starts
        // as the identity.
        for (int c = 0; c < cols; c++) {
            workspace.permutation[c] = c;
            double norm = 0.0;
            double colScale = workspace.columnScales[c];
            for (int r = 0; r < rows; r++) {
                double value = colScale == 0.0 ? 0.0 : matrix[r * cols + c] / colScale;
                workspace.scaledMatrix[r * cols + c] = value;
                norm = Math.fma(value, value, norm);
            }
            workspace.columnNorms[c] = norm;
        }
        int rank = 0;
        double leadingNorm = 0.0, lastPivot = 0.0;
        // Each step picks the remaining column with the largest residual squared norm, so the
        // diagonal of R comes out in decreasing order.
        for (int k = 0; k < cols; k++) {
            int pivot = k;
            for (int c = k + 1; c < cols; c++) {
                if (workspace.columnNorms[c] > workspace.columnNorms[pivot]) {
                    pivot = c;
                }
            }
            if (pivot != k) {
                swapColumns(workspace.scaledMatrix, rows, cols, k, pivot);
                swapValues(workspace.columnNorms, k, pivot);
                swapIndices(workspace.permutation, k, pivot);
                // R entries already computed for earlier rows belong to the columns being swapped,
                // so they move with them.
                for (int r = 0; r < k; r++) {
                    swapValues(workspace.pivotedR, r * cols + k, r * cols + pivot);
                }
            }
            double sqrtNorm = Math.sqrt(Math.max(0.0, workspace.columnNorms[k]));
            if (k == 0) {
                leadingNorm = sqrtNorm;
            }
            // Stops once the residual norm is not above tolerance times max(1, first pivot), and
            // NaN also stops here. A zero column is therefore never accepted, so the unscaling
            // below never divides by a zero scale.
            if (!(sqrtNorm > ratio * Math.max(1.0, leadingNorm))) {
                break;
            }
            workspace.pivotedR[k * cols + k] = sqrtNorm;
            double dot = 0.0;
            for (int r = 0; r < rows; r++) {
                int idx = r * cols + k;
                workspace.scaledMatrix[idx] /= sqrtNorm;
                dot = Math.fma(workspace.scaledMatrix[idx], target[r], dot);
            }
            workspace.projections[k] = dot;
            rank++;
            lastPivot = sqrtNorm;
            // Removes the q_k component from every later column and recomputes that column's
            // residual squared norm, which drives the next pivot choice.
            for (int c = k + 1; c < cols; c++) {
                double dotKC = 0.0;
                for (int r = 0; r < rows; r++) {
                    int rowBase = r * cols;
                    dotKC = Math.fma(workspace.scaledMatrix[rowBase + k], workspace.scaledMatrix[rowBase + c], dotKC);
                }
                workspace.pivotedR[k * cols + c] = dotKC;
                double norm = 0.0;
                for (int r = 0; r < rows; r++) {
                    int rowBase = r * cols;
                    double updated = Math.fma(-dotKC, workspace.scaledMatrix[rowBase + k], workspace.scaledMatrix[rowBase + c]);
                    workspace.scaledMatrix[rowBase + c] = updated;
                    norm = Math.fma(updated, updated, norm);
                }
                workspace.columnNorms[c] = norm;
            }
        }
        for (int k = rank - 1; k >= 0; k--) {
            double sum = workspace.projections[k];
            for (int j = k + 1; j < rank; j++) {
                sum = Math.fma(-workspace.pivotedR[k * cols + j], workspace.solution[j], sum);
            }
            workspace.solution[k] = sum / workspace.pivotedR[k * cols + k];
        }
        Arrays.fill(solution, 0, cols, 0.0);
        // Maps each pivoted coefficient back to its original column through permutation before
        // unscaling.
        for (int k = 0; k < rank; k++) {
            int c = workspace.permutation[k];
            solution[c] = workspace.solution[k] / workspace.columnScales[c];
        }
        result.rank = rank;
        // This figure is the ratio of the first to the last accepted R diagonal, so it measures
        // the scaled matrix itself. The two-column and Cholesky figures describe G, whose
        // condition is about the square of that when ridge is zero.
        result.conditionNumber = rank == 0 || lastPivot == 0.0 ? Double.POSITIVE_INFINITY : leadingNorm / lastPivot;
        result.method = Method.PIVOTED_QR;
        return rank > 0;
    }

    private static void swapColumns(double[] matrix, int rows, int cols, int a, int b) {
        for (int r = 0; r < rows; r++) {
            int rowBase = r * cols;
            swapValues(matrix, rowBase + a, rowBase + b);
        }
    }

    private static void swapValues(double[] values, int a, int b) {
        double temp = values[a];
        values[a] = values[b];
        values[b] = temp;
    }

    private static void swapIndices(int[] values, int a, int b) {
        int temp = values[a];
        values[a] = values[b];
        values[b] = temp;
    }

    /**
     * Checks only the first count entries; NaN fails the finiteness test before the magnitude test
     * is reached.
     */
    private static boolean allFiniteWithin(double[] values, int count, double limit) {
        for (int i = 0; i < count; i++) {
            if (!Double.isFinite(values[i]) || Math.abs(values[i]) > limit) {
                return false;
            }
        }
        return true;
    }

    /**
     * NONE remains only when non-finite input was rejected before any solver ran.
     */
    public enum Method {
        NONE, FAST_ONE, FAST_TWO, CHOLESKY, PIVOTED_QR
    }

    /**
     * A mutable report owned by a workspace; rank and condition number describe whichever method
     * ran last in the call.
     */
    public static final class SolveResult {
        private Method method = Method.NONE;
        private int rank;
        private double conditionNumber = Double.POSITIVE_INFINITY;
        private boolean solved;
        /**
         * Set from ridge > 0 at reset, whichever path produced the solution.
         */
        private boolean regularized;

        public Method getMethod() {
            return method;
        }

        public int getRank() {
            return rank;
        }

        public double getConditionNumber() {
            return conditionNumber;
        }

        public boolean isSolved() {
            return solved;
        }

        public boolean isRegularized() {
            return regularized;
        }

        private SolveResult reset(double ridge) {
            method = Method.NONE;
            rank = 0;
            conditionNumber = Double.POSITIVE_INFINITY;
            solved = false;
            regularized = ridge > 0.0;
            return this;
        }
    }

    /**
     * Holds reusable scratch buffers that grow but never shrink. Each call writes into these
     * arrays and into the shared result, so calls that share one workspace must not overlap.
     */
    public static final class SolveWorkspace {
        private double[] columnScales = new double[0], gram = new double[0], rhs = new double[0];
        private double[] factor = new double[0], scaledMatrix = new double[0], pivotedR = new double[0];
        private double[] projections = new double[0], columnNorms = new double[0], solution = new double[0];
        private int[] permutation = new int[0];
        private final SolveResult result = new SolveResult();

        private void ensureCapacity(int n) {
            columnScales = growDoubles(columnScales, n);
            rhs = growDoubles(rhs, n);
            projections = growDoubles(projections, n);
            columnNorms = growDoubles(columnNorms, n);
            solution = growDoubles(solution, n);
            permutation = growInts(permutation, n);
            // multiplyExact throws ArithmeticException if cols squared overflows int.
            int squared = Math.multiplyExact(n, n);
            gram = growDoubles(gram, squared);
            factor = growDoubles(factor, squared);
            pivotedR = growDoubles(pivotedR, squared);
        }

        private void ensureMatrix(int rows, int cols) {
            scaledMatrix = growDoubles(scaledMatrix, Math.multiplyExact(rows, cols));
        }

        /**
         * Returns the same array when it is large enough, otherwise a copy with length
         * max(required, 8, twice the old length). For example, length 0 needing 3 grows to 8, and
         * length 8 needing 20 grows to 20. Old contents are kept, but callers overwrite each
         * region before reading it.
         */
        private static double[] growDoubles(double[] values, int required) {
            if (values.length >= required) {
                return values;
            }
            return Arrays.copyOf(values, Math.max(required, Math.max(8, values.length << 1)));
        }

        private static int[] growInts(int[] values, int required) {
            if (values.length >= required) {
                return values;
            }
            return Arrays.copyOf(values, Math.max(required, Math.max(8, values.length << 1)));
        }
    }
}
