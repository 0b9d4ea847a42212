/*
 * Evaluates a batch of expressions against one dataset view by merging equal subtrees into one
 * list of unique nodes, computing each node row by row in tiles, and then passing each
 * expression's complete prediction vector to the FitnessEvaluator for its attempt. The evaluate
 * method validates its input and builds the ExpressionDag, which uses analyzeSupport to decide
 * which expressions join the DAG and addNode to insert them. canBatch then decides whether the
 * sharing pays off. If it does, TileShape sizes the tiles, runTiles fills the prediction arrays,
 * and evaluateBatched scores them. All other expressions go through evaluateFallback. Participants
 * share the attempts and predictions arrays, but each one writes only the slots or row ranges it
 * has claimed. All tiles must finish before any loss is computed.
 */
package com.cytenor.engine.cytenor.eval;

import com.cytenor.engine.api.search.CancellationToken;
import com.cytenor.engine.cytenor.data.RegressionDataset;
import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.BinaryOperator;
import com.cytenor.expression.BuiltInFunction;
import com.cytenor.expression.ConstantExpression;
import com.cytenor.expression.Expression;
import com.cytenor.expression.FunctionExpression;
import com.cytenor.expression.HistoryExpression;
import com.cytenor.expression.HistoryFunctionExpression;
import com.cytenor.expression.NamedConstantExpression;
import com.cytenor.expression.SpecialFunctions;
import com.cytenor.expression.TemplatePlaceholderExpression;
import com.cytenor.expression.UnaryExpression;
import com.cytenor.expression.UnaryOperator;
import com.cytenor.expression.VariableExpression;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loss-neutral evaluator for large admissible batches with repeated structure.
 *
 * <p>The evaluator builds a canonical expression DAG, evaluates every unique
 * node once per dataset tile, and delegates final loss computation to the
 * existing {@link FitnessEvaluator}. A tile is an internal work partition, not
 * a statistical train/test holdout. Inadmissible, deeply nested,
 * template-bearing, or historical batches use the independent attempt path.
 */
public final class SharedSubexpressionBatchEvaluator {
    /**
     * Upper bound on rows per tile. balancedTileRows clamps to it, so a worker's arena holds at
     * most nodeCount × 128 cells.
     */
    private static final int MAX_TILE_ROWS = 128;

    /**
     * Cell budget shared by the prediction vectors and the per-worker tile
     * arenas. Each arena is reused across tiles.
     */
    private static final long CELL_BUDGET = 1L << 23;
    /**
     * Hard cap of 262,144 unique nodes. addNode throws NodeLimitSignal at this size, and build
     * then sends the whole batch to the independent path.
     */
    private static final int MAX_DAG_NODES = 1 << 18;
    /**
     * canBatch requires the saved nodes beyond the margin to reach ceil(8192 / rowCount). For
     * example, 64 rows need 128 saved nodes, while 10,000 rows need only 1.
     */
    private static final long MIN_SAVINGS = 8_192L;
    /** Minimum percentage of all nodes that must be shared. */
    private static final int MIN_SHARED_PERCENT = 10;
    /**
     * Functions with a larger arity are rejected by analyzeSupport and functionNode. Functions
     * with exactly this arity get a second child node.
     */
    private static final int BINARY_ARITY = 2;

    /**
     * Holds only static entry points, so it is never instantiated.
     */
    private SharedSubexpressionBatchEvaluator() {}

    /**
     * Single-participant form: with maximumParallelism 1 the null executor passes validation and
     * every phase runs on the calling thread.
     */
    public static BatchResult evaluate(
            List<Expression> expressions,
            RegressionDataset dataset,
            FitnessEvaluator evaluator,
            CancellationToken cancellationToken) {
        return evaluate(expressions, dataset, evaluator, cancellationToken, null, 1);
    }

    /**
     * Evaluates a batch while borrowing, not owning, the supplied executor.
     *
     * <p>The calling thread runs one share of the work itself and runs any
     * task the executor has not started yet, so a saturated executor cannot
     * stall the batch. At most {@code maximumParallelism} participants run;
     * the executor is never shut down here.
     */
    public static BatchResult evaluate(
            List<Expression> expressions,
            RegressionDataset dataset,
            FitnessEvaluator evaluator,
            CancellationToken cancellationToken,
            ExecutorService executor,
            int maximumParallelism) {
        // List.copyOf rejects null elements and gives a fixed snapshot, so indices stay stable for
        // the attempts array and the root indices.
        List<Expression> expressionBatch = List.copyOf(Objects.requireNonNull(
                expressions,
                "expressions"));
        Objects.requireNonNull(dataset, "dataset");
        Objects.requireNonNull(evaluator, "evaluator");
        Objects.requireNonNull(cancellationToken, "cancellationToken");
        // Zero or negative parallelism is rejected before any work starts.
        if (maximumParallelism < 1) {
            throw new IllegalArgumentException(
                    "maximumParallelism must be positive");
        }
        // The executor is only consulted when more than one participant may run, so it may be null
        // in the serial case.
        if (maximumParallelism > 1) {
            // Required even for a tiny input, where no worker may be started.
            Objects.requireNonNull(executor, "executor");
        }
        if (!evaluator.matchesDataset(dataset)) {
            // The DAG reads named variables and constants from this exact view.
            throw new IllegalArgumentException(
                    "FitnessEvaluator must own the supplied dataset view");
        }
        // Cancellation is checked before the DAG is built, so a cancelled search does no analysis
        // work.
        cancellationToken.throwIfCancelled();
        // The attempts array is filled slot by slot by the batched and fallback phases, and each
        // index is written by exactly one of them.
        int expressionCount = expressionBatch.size();
        var attempts = new FitnessEvaluationAttempt[expressionCount];
        // An empty batch returns an empty array with all-zero statistics and never touches the
        // dataset rows.
        if (expressionCount == 0) {
            return new BatchResult(attempts, Statistics.empty());
        }

        // Every expression ends up with either a root node index or -1, which means it takes the
        // fallback path.
        ExpressionDag dag = ExpressionDag.build(
                expressionBatch,
                dataset,
                evaluator,
                cancellationToken);
        // Counts the expressions that have a root, and therefore need a full-length prediction
        // vector.
        int batchedExpressions = dag.countBatched();
        // Cells left for tile arenas once the prediction vectors are paid for. For example, 10
        // batched expressions × 100,000 rows use 1,000,000 cells, leaving 7,388,608. The result
        // can be negative when predictions alone exceed the budget.
        long arenaCellBudget = CELL_BUDGET
                - (long) batchedExpressions * dataset.rowCount();
        // Falls back entirely when sharing is too small, or when the remaining budget cannot give
        // one row to every unique node. An empty DAG always fails canBatch because it saves no
        // nodes.
        if (!canBatch(dag, dataset.rowCount(), maximumParallelism)
                || batchedExpressions > 0
                && arenaCellBudget < dag.nodes.size()) {
            // Do not build the full row-length DAG when row-aware admission
            // proves sharing cannot fit in even the smallest legal arena.
            int fallbackWorkers = evaluateFallback(
                    expressionBatch,
                    attempts,
                    evaluator,
                    cancellationToken,
                    null,
                    executor,
                    maximumParallelism);
            // Fallback statistics: nothing is batched, there are no nodes or tiles, and the worker
            // count is whatever evaluateFallback used.
            return new BatchResult(
                    attempts,
                    new Statistics(
                            expressionCount,
                            0,
                            expressionCount,
                            0L,
                            0,
                            0,
                            fallbackWorkers,
                            0L));
        }
        // Tile rows, tile count and worker count all come from the row count, the unique-node
        // count, the parallelism and the arena budget.
        TileShape shape = TileShape.forBatch(
                dataset.rowCount(),
                dag.nodes.size(),
                maximumParallelism,
                batchedExpressions > 0,
                arenaCellBudget);

        // Accumulates the participants used by the finalization and fallback phases. The
        // statistics add this to the tile worker count.
        long batchedTasks = 0L;
        if (batchedExpressions > 0) {
            // Only expressions with a root get an array. A null entry later tells evaluateBatched
            // to skip that expression.
            double[][] predictions = new double[expressionCount][];
            for (int index = 0; index < expressionCount; index++) {
                if (dag.rootIndices[index] >= 0) {
                    predictions[index] = new double[dataset.rowCount()];
                }
            }
            // Fills every row of every prediction array. It returns only after all tile ranges
            // have completed or a failure has been rethrown.
            runTiles(dag, dataset, predictions, shape, cancellationToken, executor);
            // Losses are computed only after all tiles finish so the existing
            // metric path sees one complete prediction vector.
            batchedTasks += evaluateBatched(
                    expressionBatch,
                    attempts,
                    predictions,
                    evaluator,
                    cancellationToken,
                    executor,
                    maximumParallelism);
        }
        // Scores the expressions whose root index is -1. With rootIndices given, batched
        // expressions are not evaluated twice.
        batchedTasks += evaluateFallback(
                expressionBatch,
                attempts,
                evaluator,
                cancellationToken,
                dag.rootIndices,
                executor,
                maximumParallelism);
        // nodeRowEvaluations is the unique nodes times the rows. For example, 500 nodes × 1,000
        // rows gives 500,000 node evaluations.
        return new BatchResult(
                attempts,
                new Statistics(
                        expressionCount,
                        batchedExpressions,
                        expressionCount - batchedExpressions,
                        dag.totalNodeCount,
                        dag.nodes.size(),
                        shape.tileCount,
                        shape.workerCount + batchedTasks,
                        (long) dag.nodes.size() * dataset.rowCount()));
    }

    /**
     * Admits batching only when at least one node is saved, the savings are at least 10% of all
     * tree nodes, and the savings beyond a margin reach ceil(8192 / rowCount). For example, with
     * 200 total and 150 unique nodes, 50 are saved; 10 batched expressions and parallelism 4 give
     * a margin of 24; the 10% bar is 20 and 50 ≥ 20; 26 nodes remain beyond the margin; 1,000 rows
     * need 9, so it returns true.
     */
    private static boolean canBatch(
            ExpressionDag dag,
            int rowCount,
            int maximumParallelism) {
        // totalNodeCount counts repeated subtrees once per occurrence, while nodes.size() counts
        // each distinct subtree once.
        long totalNodes = dag.totalNodeCount;
        long uniqueNodes = dag.nodes.size();
        long savedNodes = totalNodes - uniqueNodes;
        long margin;
        // multiplyExact and addExact turn an impossible overflow into the catch below, not into a
        // wrapped negative margin.
        try {
            // Margin of two nodes per batched expression plus one per
            // participant.
            long batchedExpressions = dag.countBatched();
            long expressionMargin = Math.multiplyExact(batchedExpressions, 2);
            long participantMargin = Math.max(1, maximumParallelism);
            margin = Math.addExact(expressionMargin, participantMargin);
        } catch (ArithmeticException overflow) {
            // A saturated margin leaves zero savings beyond it, which can never meet the positive
            // row threshold, so batching is refused.
            margin = Long.MAX_VALUE;
        }
        // Clamped at zero so that savings smaller than the margin never become negative.
        long savedBeyondMargin = savedNodes > margin
                ? savedNodes - margin
                : 0L;
        // The rowCount divisor makes small datasets demand more structural sharing than large
        // ones.
        return savedNodes > 0L
                && savedNodes >= scaleRoundUp(totalNodes, MIN_SHARED_PERCENT)
                && savedBeyondMargin
                >= ceilDivide(MIN_SAVINGS, rowCount);
    }

    /**
     * For example, 205 at 10 percent gives 205 / 100 × 10 = 20, plus ceil(5 × 10 / 100) = 1, which
     * is 21 = ceil(20.5).
     */
    private static long scaleRoundUp(long value, int multiplier) {
        // Compute ceil(value * multiplier / 100) without an intermediate
        // overflow.
        return value / 100L * multiplier
                + ceilDivide(value % 100L * multiplier, 100L);
    }

    /**
     * Rounds up for a non-negative numerator and a positive denominator. For example, 8192 / 1000
     * is 8 with a remainder, so the result is 9.
     */
    private static long ceilDivide(long numerator, long denominator) {
        return numerator / denominator
                + (numerator % denominator == 0L ? 0L : 1L);
    }

    /**
     * Turns each filled prediction vector into an attempt. It returns the number of participants
     * used: 0 when nothing was batched, 1 when it runs serially, otherwise the worker count. The
     * calling thread is one participant and submits the others as FutureTasks.
     */
    private static int evaluateBatched(
            List<Expression> expressions,
            FitnessEvaluationAttempt[] attempts,
            double[][] predictions,
            FitnessEvaluator evaluator,
            CancellationToken cancellationToken,
            ExecutorService executor,
            int maximumParallelism) {
        // Collects the expression indices that received a prediction vector, in batch order.
        var indices = new ArrayList<Integer>();
        for (int expressionIndex = 0;
                expressionIndex < expressions.size();
                expressionIndex++) {
            // Only expressions with a DAG root have a prediction vector.
            if (predictions[expressionIndex] != null) {
                indices.add(expressionIndex);
            }
        }
        if (indices.isEmpty()) {
            return 0;
        }

        // Never starts more participants than there are expressions to score.
        int workerCount = Math.min(maximumParallelism, indices.size());
        // The serial path avoids the executor entirely and checks cancellation before each
        // expression.
        if (workerCount == 1) {
            for (int expressionIndex : indices) {
                cancellationToken.throwIfCancelled();
                attempts[expressionIndex] = evaluator.evaluatePredictionsTrusted(
                        expressions.get(expressionIndex),
                        predictions[expressionIndex]);
            }
            return 1;
        }

        // Shared claim counter: getAndIncrement gives each task index to exactly one participant,
        // so no expression is scored twice.
        AtomicInteger nextTask = new AtomicInteger();
        var workerTasks = new ArrayList<FutureTask<Void>>(workerCount - 1);
        // The same loop runs on every participant. It stops once the counter passes the list size,
        // which makes fast participants take more items.
        Runnable worker = () -> {
            int taskIndex;
            while ((taskIndex = nextTask.getAndIncrement()) < indices.size()) {
                cancellationToken.throwIfCancelled();
                int expressionIndex = indices.get(taskIndex);
                attempts[expressionIndex] = evaluator.evaluatePredictionsTrusted(
                        expressions.get(expressionIndex),
                        predictions[expressionIndex]);
            }
        };
        // If submission is rejected partway, the tasks already queued are cancelled before the
        // failure is reported.
        try {
            for (int workerIndex = 1; workerIndex < workerCount; workerIndex++) {
                // Each worker writes distinct result slots.
                var task = new FutureTask<Void>(worker, null);
                workerTasks.add(task);
                executor.execute(task);
            }
        } catch (RejectedExecutionException rejected) {
            // cancel(true) also interrupts any submitted worker that has already started.
            cancelAll(workerTasks);
            throw new IllegalStateException(
                    "Shared-subexpression finalization executor rejected a worker",
                    rejected);
        }
        // The caller's own share. On failure, the other workers are cancelled and the original
        // throwable is rethrown unchanged.
        try {
            worker.run();
        } catch (RuntimeException | Error failure) {
            cancelAll(workerTasks);
            throw failure;
        }
        // Run any task the executor has not started yet on this thread.
        runAll(workerTasks);
        // Waits for every task. A worker's exception is unwrapped and rethrown on the calling
        // thread.
        awaitAll(
                workerTasks,
                "Interrupted while waiting for shared-subexpression finalization");
        // Reports the participants used, counting the calling thread.
        return workerCount;
    }

    /**
     * Same claim-loop scheme as evaluateBatched, but it evaluates each expression independently
     * with evaluateAttempt. A null rootIndices selects every expression.
     */
    private static int evaluateFallback(
            List<Expression> expressions,
            FitnessEvaluationAttempt[] attempts,
            FitnessEvaluator evaluator,
            CancellationToken cancellationToken,
            int[] rootIndices,
            ExecutorService executor,
            int maximumParallelism) {
        var fallbackIndices = new ArrayList<Integer>();
        for (int index = 0; index < expressions.size(); index++) {
            // An expression is a fallback when there is no DAG at all or its root index is -1.
            if (rootIndices == null || rootIndices[index] < 0) {
                fallbackIndices.add(index);
            }
        }
        if (fallbackIndices.isEmpty()) {
            return 0;
        }
        // For example, parallelism 8 with 3 fallback expressions uses 3 participants: the caller
        // and 2 submitted tasks.
        int workerCount = Math.min(maximumParallelism, fallbackIndices.size());
        if (workerCount == 1) {
            for (int index : fallbackIndices) {
                cancellationToken.throwIfCancelled();
                attempts[index] = evaluator.evaluateAttempt(
                        expressions.get(index));
            }
            return 1;
        }
        // Each fallback index is claimed exactly once through this counter, so attempts slots are
        // never written concurrently.
        AtomicInteger nextTask = new AtomicInteger();
        var workerTasks = new ArrayList<FutureTask<Void>>(workerCount - 1);
        Runnable worker = () -> {
            int taskIndex;
            while ((taskIndex = nextTask.getAndIncrement())
                    < fallbackIndices.size()) {
                cancellationToken.throwIfCancelled();
                int expressionIndex = fallbackIndices.get(taskIndex);
                attempts[expressionIndex] = evaluator.evaluateAttempt(
                        expressions.get(expressionIndex));
            }
        };
        // Submits one fewer task than the participant count because the calling thread runs the
        // worker itself below.
        try {
            for (int workerIndex = 1; workerIndex < workerCount; workerIndex++) {
                var task = new FutureTask<Void>(worker, null);
                workerTasks.add(task);
                executor.execute(task);
            }
        } catch (RejectedExecutionException rejected) {
            cancelAll(workerTasks);
            throw new IllegalStateException(
                    "Shared-subexpression fallback executor rejected a worker",
                    rejected);
        }
        try {
            worker.run();
        } catch (RuntimeException | Error failure) {
            cancelAll(workerTasks);
            throw failure;
        }
        // Runs inline any fallback task that the executor has not started, so a saturated executor
        // cannot stall the batch.
        runAll(workerTasks);
        awaitAll(workerTasks,
                "Interrupted while waiting for shared-subexpression fallbacks");
        // The participant count, including the calling thread.
        return workerCount;
    }

    /**
     * Splits the tiles among shape.workerCount participants. The caller runs stride start 0, and
     * each submitted task starts at its own tile index. Failures cancel the other participants and
     * propagate to the caller.
     */
    private static void runTiles(
            ExpressionDag dag,
            RegressionDataset dataset,
            double[][] predictions,
            TileShape shape,
            CancellationToken cancellationToken,
            ExecutorService executor) {
        // With one worker every tile runs on the calling thread and no task is created.
        if (shape.workerCount == 1) {
            computeTileRange(
                    0,
                    dag,
                    dataset,
                    predictions,
                    shape,
                    cancellationToken);
            return;
        }
        // Worker k handles tiles k, k + workerCount, ...; each writes distinct
        // row slices. The caller handles the share of worker 0.
        var futures = new ArrayList<FutureTask<Void>>(shape.workerCount - 1);
        try {
            for (int worker = 1; worker < shape.workerCount; worker++) {
                // Captured as a final copy so that each lambda keeps its own starting tile.
                final int firstTile = worker;
                // Each task allocates its own arena inside computeTileRange, so participants share
                // only the read-only DAG and dataset.
                var future = new FutureTask<Void>(() -> computeTileRange(
                        firstTile,
                        dag,
                        dataset,
                        predictions,
                        shape,
                        cancellationToken), null);
                futures.add(future);
                executor.execute(future);
            }
        } catch (RejectedExecutionException rejected) {
            // Cancels any tile tasks already queued before reporting the rejection.
            cancelAll(futures);
            throw new IllegalStateException(
                    "Shared-subexpression tile executor rejected a worker",
                    rejected);
        }
        try {
            // The caller's stride starts at tile 0.
            computeTileRange(
                    0,
                    dag,
                    dataset,
                    predictions,
                    shape,
                    cancellationToken);
        } catch (RuntimeException | Error failure) {
            cancelAll(futures);
            throw failure;
        }
        // Execute any unclaimed tile range inline, so the calling thread makes
        // progress independent of a saturated executor.
        runAll(futures);
        awaitAll(futures, "Interrupted while waiting for shared-subexpression tiles");
    }

    /**
     * FutureTask.run does nothing once a task has started, finished or been cancelled, so each
     * task body still runs at most once even if the executor also picks it up.
     */
    private static void runAll(List<? extends FutureTask<?>> futures) {
        for (FutureTask<?> future : futures) {
            // Runs in list order on the calling thread.
            future.run();
        }
    }

    /**
     * Waits in list order. On interruption it cancels everything, restores the interrupt flag and
     * throws CancellationException. On a task failure it cancels the rest and rethrows the cause.
     */
    private static void awaitAll(List<? extends Future<?>> futures, String message) {
        try {
            for (Future<?> future : futures) {
                future.get();
            }
        } catch (InterruptedException interrupted) {
            cancelAll(futures);
            // Re-sets the interrupt flag that Future.get cleared, so callers further up can still
            // see it.
            Thread.currentThread().interrupt();
            throw new CancellationException(message);
        } catch (ExecutionException failed) {
            // rethrowFailure always throws, so control never returns normally from here.
            cancelAll(futures);
            rethrowFailure(failed.getCause());
        }
    }

    /**
     * Processes tiles firstTile, firstTile + workerCount, and so on. For example, with 3 workers
     * and 8 tiles, worker 0 gets tiles 0, 3 and 6; worker 1 gets 1, 4 and 7; worker 2 gets 2 and
     * 5. Each tile is evaluated into the arena and its root slices are copied out.
     */
    private static void computeTileRange(
            int firstTile,
            ExpressionDag dag,
            RegressionDataset dataset,
            double[][] predictions,
            TileShape shape,
            CancellationToken cancellationToken) {
        // Arena layout: node i owns cells [i × tileRows, (i + 1) × tileRows). For example, 500
        // nodes × 128 rows is 64,000 doubles, reused for every tile of this participant.
        double[] intermediate = new double[Math.multiplyExact(
                dag.nodes.size(),
                shape.tileRows)];
        // The stride equals the worker count, so no two participants ever handle the same tile.
        for (int tile = firstTile;
                tile < shape.tileCount;
                tile += shape.workerCount) {
            // Check cancellation and interruption at every tile boundary.
            cancellationToken.throwIfCancelled();
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException(
                        "Shared-subexpression tile worker interrupted");
            }
            // multiplyExact throws rather than producing a wrapped, negative start row.
            int startRow = Math.multiplyExact(tile, shape.tileRows);
            // The last tile may be short. For example, 1,000 rows with 128-row tiles gives tile 7
            // starting at 896 with 104 rows.
            int rows = Math.min(shape.tileRows, dataset.rowCount() - startRow);
            evaluateTile(
                    dag.nodes,
                    dataset,
                    startRow,
                    rows,
                    shape.tileRows,
                    intermediate,
                    cancellationToken);
            // Copies each root's slice into rows startRow to startRow + rows of its prediction
            // vector. Different tiles cover disjoint rows, so parallel copies never overlap.
            for (int expressionIndex = 0;
                    expressionIndex < dag.rootIndices.length;
                    expressionIndex++) {
                int rootIndex = dag.rootIndices[expressionIndex];
                if (rootIndex >= 0) {
                    // Only the first rows cells of the slice are copied, so cells past a short
                    // final tile are never read.
                    System.arraycopy(
                            intermediate,
                            rootIndex * shape.tileRows,
                            predictions[expressionIndex],
                            startRow,
                            rows);
                }
            }
        }
    }

    /**
     * Evaluates the nodes in index order. addNode appends each node after its operands, so every
     * operand slice has already been written for this tile when its parent reads it.
     */
    private static void evaluateTile(
            List<Node> nodes,
            RegressionDataset dataset,
            int startRow,
            int rows,
            int tileRows,
            double[] intermediate,
            CancellationToken cancellationToken) {
        // Only the first rows cells of each slice are written. Trailing cells from an earlier,
        // longer tile are left in place but never read.
        for (int nodeIndex = 0; nodeIndex < nodes.size(); nodeIndex++) {
            // (nodeIndex & 0xFF) == 0 is true at 0, 256, 512 and so on, which bounds the work
            // between polls of cancellation.
            if ((nodeIndex & 0xFF) == 0) {
                // Poll cancellation every 256 nodes.
                cancellationToken.throwIfCancelled();
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancellationException(
                            "Shared-subexpression tile worker interrupted");
                }
            }
            Node node = nodes.get(nodeIndex);
            // Start of this node's slice within the arena.
            int target = nodeIndex * tileRows;
            switch (node.kind) {
                // Constants are replicated into every row, so that parents can treat them like any
                // other slice.
                case CONSTANT -> Arrays.fill(intermediate, target,
                        target + rows, node.constant);
                // first holds the column index that addNode resolved through dataset.indexOf.
                case VARIABLE -> {
                    for (int row = 0; row < rows; row++) {
                        intermediate[target + row] = dataset.inputValue(
                                node.first,
                                startRow + row);
                    }
                }
                // Unary kinds read their single operand slice, which starts at first × tileRows.
                case POSITIVE, NEGATE, SIN, COS, TAN, ASIN, ACOS, ATAN,
                        SINH, COSH, TANH, ASINH, ACOSH, ATANH, EXP, EXPM1,
                        SAFE_EXP, LOG, LOG2, LOG10,
                        LOG1P, SAFE_LOG, SQRT, CBRT, SAFE_SQRT, ABS, CEIL,
                        FLOOR, ROUND, SIGN, SQUARE, CUBE, TGAMMA, LGAMMA,
                        ERF, ERFC, SIGMOID, SOFTPLUS, GAUSSIAN, SINC, INV,
                        RELU -> {
                    // Offset of the operand slice.
                    int source = node.first * tileRows;
                    for (int row = 0; row < rows; row++) {
                        intermediate[target + row] = applyUnary(
                                node.kind,
                                intermediate[source + row]);
                    }
                }
                // Binary kinds read left and right operand slices, whose node indices are stored
                // in first and second.
                case ADD, SUBTRACT, MULTIPLY, DIVIDE, MODULO, POWER, MIN, MAX,
                        ANALYTIC_QUOTIENT, ATAN2, HYPOT, FMOD, SMALLER, GREATER,
                        EQUAL, DIFFERENT, LOGICAL_OR, LOGICAL_AND, SAFE_DIV -> {
                    int left = node.first * tileRows;
                    int right = node.second * tileRows;
                    for (int row = 0; row < rows; row++) {
                        intermediate[target + row] = applyBinary(
                                node.kind,
                                intermediate[left + row],
                                intermediate[right + row]);
                    }
                }
            }
        }
    }

    /**
     * Computes one row of a unary node. Every case either returns a finite value or NaN:
     * non-finite results pass through finiteOrNaN or an explicit guard. The default throws
     * IllegalStateException for leaf and binary kinds.
     */
    static double applyUnary(Kind kind, double operand) {
        return switch (kind) {
            // Identity, except that infinity is normalized to NaN like every other result.
            case POSITIVE -> finiteOrNaN(operand);
            case NEGATE -> finiteOrNaN(-operand);
            case SIN -> finiteOrNaN(Math.sin(operand));
            case COS -> finiteOrNaN(Math.cos(operand));
            case TAN -> finiteOrNaN(Math.tan(operand));
            case ASIN -> finiteOrNaN(Math.asin(operand));
            case ACOS -> finiteOrNaN(Math.acos(operand));
            case ATAN -> finiteOrNaN(Math.atan(operand));
            case SINH -> finiteOrNaN(Math.sinh(operand));
            case COSH -> finiteOrNaN(Math.cosh(operand));
            case TANH -> finiteOrNaN(Math.tanh(operand));
            case ASINH -> finiteOrNaN(SpecialFunctions.asinh(operand));
            case ACOSH -> finiteOrNaN(SpecialFunctions.acosh(operand));
            case ATANH -> finiteOrNaN(SpecialFunctions.atanh(operand));
            case EXP -> finiteOrNaN(Math.exp(operand));
            case EXPM1 -> finiteOrNaN(Math.expm1(operand));
            // The argument is clamped to [-60, 60] first. For example, an input of 100 yields
            // exp(60), which stays finite.
            case SAFE_EXP -> finiteOrNaN(Math.exp(
                    Math.clamp(operand, -60.0, 60.0)));
            // Zero, negative and non-finite inputs give NaN. Only positive finite inputs reach
            // Math.log.
            case LOG -> Double.isFinite(operand) && operand > 0.0
                    ? Math.log(operand)
                    : Double.NaN;
            case LOG2 -> finiteOrNaN(SpecialFunctions.log2(operand));
            case LOG10 -> finiteOrNaN(SpecialFunctions.log10(operand));
            case LOG1P -> finiteOrNaN(Math.log1p(operand));
            // Takes the log of |x| + 1e-12, so an input of 0 gives about -27.63 instead of
            // negative infinity.
            case SAFE_LOG -> Double.isFinite(operand)
                    ? finiteOrNaN(Math.log(Math.abs(operand) + 1.0e-12))
                    : Double.NaN;
            // Negative inputs give NaN here, whereas SAFE_SQRT takes the root of the absolute
            // value.
            case SQRT -> Double.isFinite(operand) && operand >= 0.0
                    ? Math.sqrt(operand)
                    : Double.NaN;
            case CBRT -> finiteOrNaN(Math.cbrt(operand));
            // For example, -4 gives 2, while NaN and infinite inputs give NaN.
            case SAFE_SQRT -> Double.isFinite(operand)
                    ? Math.sqrt(Math.abs(operand))
                    : Double.NaN;
            case ABS -> finiteOrNaN(Math.abs(operand));
            case CEIL -> finiteOrNaN(Math.ceil(operand));
            case FLOOR -> finiteOrNaN(Math.floor(operand));
            case ROUND -> finiteOrNaN(SpecialFunctions.round(operand));
            case SIGN -> finiteOrNaN(Math.signum(operand));
            case SQUARE -> finiteOrNaN(operand * operand);
            case CUBE -> finiteOrNaN(operand * operand * operand);
            case TGAMMA -> finiteOrNaN(SpecialFunctions.gamma(operand));
            case LGAMMA -> finiteOrNaN(SpecialFunctions.logGamma(operand));
            case ERF -> finiteOrNaN(SpecialFunctions.erf(operand));
            case ERFC -> finiteOrNaN(SpecialFunctions.erfc(operand));
            case SIGMOID -> finiteOrNaN(SpecialFunctions.sigmoid(operand));
            case SOFTPLUS -> finiteOrNaN(SpecialFunctions.softplus(operand));
            case GAUSSIAN -> finiteOrNaN(SpecialFunctions.gaussian(operand));
            case SINC -> finiteOrNaN(SpecialFunctions.sinc(operand));
            // Exactly 0.0 gives NaN, and a tiny operand whose reciprocal overflows also gives NaN
            // through finiteOrNaN.
            case INV -> Double.isFinite(operand) && operand != 0.0
                    ? finiteOrNaN(1.0 / operand)
                    : Double.NaN;
            // Negative finite inputs give 0.0, while non-finite inputs give NaN.
            case RELU -> Double.isFinite(operand)
                    ? Math.max(0.0, operand)
                    : Double.NaN;
            // Reached for CONSTANT, VARIABLE and every binary kind, because those are not unary
            // operations.
            default -> throw new IllegalStateException(
                    "Not a unary shared-subexpression operation: " + kind);
        };
    }

    /**
     * Computes one row of a binary node. Every case rejects non-finite operands except
     * ANALYTIC_QUOTIENT, whose result is still filtered. Comparisons and logical kinds return 1.0
     * or 0.0.
     */
    static double applyBinary(
            Kind kind,
            double left,
            double right) {
        return switch (kind) {
            case ADD -> finiteOrNaN(left + right);
            case SUBTRACT -> finiteOrNaN(left - right);
            case MULTIPLY -> finiteOrNaN(left * right);
            // Divisors with |right| ≤ 1e-12 give NaN. For example, 5 / 1e-13 is rejected rather
            // than computed.
            case DIVIDE -> Double.isFinite(left)
                    && Double.isFinite(right)
                    && Math.abs(right) > 1.0e-12
                    ? finiteOrNaN(left / right)
                    : Double.NaN;
            // Uses the same 1e-12 divisor threshold as DIVIDE. FMOD, by contrast, only rejects an
            // exact zero.
            case MODULO -> Double.isFinite(left)
                    && Double.isFinite(right)
                    && Math.abs(right) > 1.0e-12
                    ? finiteOrNaN(left % right)
                    : Double.NaN;
            // Math.pow results that are NaN or overflow also become NaN. For example, pow(-8,
            // 1/3.0) gives NaN, and pow(10, 400) overflows to NaN.
            case POWER -> Double.isFinite(left) && Double.isFinite(right)
                    ? finiteOrNaN(Math.pow(left, right))
                    : Double.NaN;
            // Non-finite operands give NaN instead of Math.min's usual NaN or infinity
            // propagation.
            case MIN -> Double.isFinite(left) && Double.isFinite(right)
                    ? Math.min(left, right)
                    : Double.NaN;
            case MAX -> Double.isFinite(left) && Double.isFinite(right)
                    ? Math.max(left, right)
                    : Double.NaN;
            case ANALYTIC_QUOTIENT -> finiteOrNaN(
                    SpecialFunctions.analyticQuotient(left, right));
            case ATAN2 -> Double.isFinite(left) && Double.isFinite(right)
                    ? Math.atan2(left, right)
                    : Double.NaN;
            case HYPOT -> Double.isFinite(left) && Double.isFinite(right)
                    ? Math.hypot(left, right)
                    : Double.NaN;
            // Only an exact 0.0 divisor gives NaN, so 5 fmod 1e-13 is still computed.
            case FMOD -> Double.isFinite(left)
                    && Double.isFinite(right)
                    && right != 0.0
                    ? finiteOrNaN(left % right)
                    : Double.NaN;
            // Comparison kinds return 1.0 for true and 0.0 for false on finite operands.
            case SMALLER -> Double.isFinite(left)
                    && Double.isFinite(right)
                    ? left < right ? 1.0 : 0.0
                    : Double.NaN;
            case GREATER -> Double.isFinite(left)
                    && Double.isFinite(right)
                    ? left > right ? 1.0 : 0.0
                    : Double.NaN;
            case EQUAL -> Double.isFinite(left)
                    && Double.isFinite(right)
                    ? left == right ? 1.0 : 0.0
                    : Double.NaN;
            case DIFFERENT -> Double.isFinite(left)
                    && Double.isFinite(right)
                    ? left != right ? 1.0 : 0.0
                    : Double.NaN;
            // Any nonzero finite value counts as true. For example, 0.0 OR -2.5 gives 1.0.
            case LOGICAL_OR -> Double.isFinite(left)
                    && Double.isFinite(right)
                    ? left == 0.0 && right == 0.0 ? 0.0 : 1.0
                    : Double.NaN;
            case LOGICAL_AND -> Double.isFinite(left)
                    && Double.isFinite(right)
                    ? left != 0.0 && right != 0.0 ? 1.0 : 0.0
                    : Double.NaN;
            // A divisor with |right| ≤ 1e-12 returns left unchanged. For example, 5 SAFE_DIV 1e-13
            // gives 5, not NaN.
            case SAFE_DIV -> Double.isFinite(left)
                    && Double.isFinite(right)
                    ? Math.abs(right) <= 1.0e-12
                    ? left
                    : finiteOrNaN(left / right)
                    : Double.NaN;
            // Reached for leaf and unary kinds.
            default -> throw new IllegalStateException(
                    "Not a binary shared-subexpression operation: " + kind);
        };
    }

    /**
     * Maps positive and negative infinity to NaN. NaN stays NaN.
     */
    private static double finiteOrNaN(double value) {
        return Double.isFinite(value) ? value : Double.NaN;
    }

    /**
     * Interrupts running tasks and stops unstarted ones. Tasks that have already completed are
     * unaffected.
     */
    private static void cancelAll(List<? extends Future<?>> futures) {
        for (Future<?> future : futures) {
            future.cancel(true);
        }
    }

    /**
     * Unchecked throwables are rethrown as they are, so callers see the worker's own exception
     * type.
     */
    private static void rethrowFailure(Throwable cause) {
        if (cause instanceof CancellationException cancellation) {
            throw cancellation;
        }
        if (cause instanceof RuntimeException runtime) {
            throw runtime;
        }
        if (cause instanceof Error error) {
            throw error;
        }
        // A checked cause cannot be rethrown directly, so it is wrapped as the cause of an
        // IllegalStateException.
        throw new IllegalStateException(
                "Shared-subexpression tile worker failed",
                cause);
    }

    /**
     * Walks the expression tree iteratively with an explicit stack and counts every occurrence of
     * a node. It returns UNSUPPORTED for trees that exceed the compiled limits, non-finite named
     * constants, unknown variables, unknown functions or mismatched arity, functions of arity
     * above 2, and history or template nodes. Otherwise it reports the node count and whether a
     * risky operation appears.
     */
    private static Support analyzeSupport(
            Expression expression,
            RegressionDataset dataset,
            CancellationToken cancellationToken) {
        // The size and depth limits are checked before any traversal.
        if (!CompiledProgram.fitsLimits(
                expression,
                CompiledProgram.MAX_DEPTH,
                CompiledProgram.MAX_NODES)) {
            return Support.UNSUPPORTED;
        }
        // Traversal order does not matter here because only counts and flags are collected.
        var pending = new ArrayDeque<Expression>();
        pending.addLast(expression);
        long nodes = 0L;
        // Set when an operation in the tree may reject finite inputs; such
        // expressions use the independent path instead of the DAG.
        boolean earlyRejectionRisk = false;
        // Any early return stops the walk. The count gathered so far is then discarded because
        // UNSUPPORTED carries 0.
        while (!pending.isEmpty()) {
            if ((nodes & 0xFF) == 0) {
                cancellationToken.throwIfCancelled();
            }
            Expression current = pending.removeLast();
            nodes++;
            // Each case either pushes its children, checks a leaf against the dataset, or rejects
            // the expression.
            switch (current) {
                case ConstantExpression ignored -> { }
                // A named constant must resolve to a finite value in this dataset, because addNode
                // inlines that value.
                case NamedConstantExpression constant -> {
                    if (!Double.isFinite(
                            dataset.constantValue(constant.name()))) {
                        return Support.UNSUPPORTED;
                    }
                }
                // The variable must exist in the dataset, because addNode resolves it to a column
                // index.
                case VariableExpression variable -> {
                    if (!dataset.hasVariable(variable.name())) {
                        return Support.UNSUPPORTED;
                    }
                }
                case UnaryExpression unary -> pending.addLast(unary.operand());
                case BinaryExpression binary -> {
                    // This switch expression has no default, so adding a BinaryOperator constant
                    // fails to compile until it is classified here.
                    earlyRejectionRisk |= switch (binary.operator()) {
                        case DIVIDE, MODULO, POWER -> true;
                        case ADD, SUBTRACT, MULTIPLY -> false;
                    };
                    pending.addLast(binary.left());
                    pending.addLast(binary.right());
                }
                case FunctionExpression function -> {
                    BuiltInFunction builtInFunction =
                            BuiltInFunction.find(function
                                    .functionName())
                                    .orElse(null);
                    // Unknown names and wrong argument counts are rejected here, which lets
                    // functionNode call orElseThrow and getFirst without further checks.
                    if (builtInFunction == null
                            || function.arguments().size()
                            != builtInFunction.arity()) {
                        return Support.UNSUPPORTED;
                    }
                    // Rejecting arity above 2 here keeps toFunctionKind's IF_ELSE and CLAMP branch
                    // out of DAG construction.
                    if (builtInFunction.arity() > BINARY_ARITY) {
                        // Ternary functions are left to the independent
                        // evaluator.
                        return Support.UNSUPPORTED;
                    }
                    // The flags are ORed together, so one risky function anywhere in the tree
                    // routes the whole expression to the fallback.
                    earlyRejectionRisk |= hasEarlyRejectionRisk(
                            builtInFunction);
                    for (Expression argument : function.arguments()) {
                        pending.addLast(argument);
                    }
                }
                // Expressions that refer to history or templates cannot be expressed as per-row
                // nodes, so they stay on the fallback path.
                case HistoryFunctionExpression ignored -> {
                    return Support.UNSUPPORTED;
                }
                case HistoryExpression ignored -> {
                    return Support.UNSUPPORTED;
                }
                case TemplatePlaceholderExpression ignored -> {
                    return Support.UNSUPPORTED;
                }
            }
        }
        // nodeCount counts repeated subtrees once per occurrence, which is what canBatch measures
        // savings against.
        return new Support(true, nodes, earlyRejectionRisk);
    }

    /**
     * Marks the functions that route an expression to the independent
     * evaluator instead of the shared DAG.
     */
    private static boolean hasEarlyRejectionRisk(
            BuiltInFunction function) {
        // Exhaustive over BuiltInFunction without a default, so a new function constant fails to
        // compile until it is classified. IF_ELSE and CLAMP are also excluded earlier by the arity
        // check.
        return switch (function) {
            case ASIN, ACOS, ACOSH, ATANH, SINH, COSH, EXP, EXPM1, LOG, LOG2,
                    LOG10, LOG1P, SQRT, TGAMMA, LGAMMA, INV, FMOD, POW,
                    IF_ELSE, CLAMP -> true;
            case SIN, COS, TAN, ATAN, TANH, ASINH, SAFE_EXP, SAFE_LOG,
                    CBRT, SAFE_SQRT, ABS, CEIL, FLOOR, ROUND, SIGN, SQUARE,
                    CUBE, ERF, ERFC, SIGMOID, SOFTPLUS, GAUSSIAN, SINC, RELU,
                    MIN, MAX, ANALYTIC_QUOTIENT, ATAN2, HYPOT, SMALLER,
                    GREATER, EQUAL, DIFFERENT, LOGICAL_OR, LOGICAL_AND,
                    SAFE_DIV -> false;
        };
    }

    /**
     * Exhaustive over BinaryOperator, so a new operator must be given a Kind and handled in
     * applyBinary.
     */
    static Kind toBinaryKind(BinaryOperator operator) {
        return switch (operator) {
            case ADD -> Kind.ADD;
            case SUBTRACT -> Kind.SUBTRACT;
            case MULTIPLY -> Kind.MULTIPLY;
            case DIVIDE -> Kind.DIVIDE;
            case MODULO -> Kind.MODULO;
            case POWER -> Kind.POWER;
        };
    }

    /**
     * Maps every built-in function to the Kind that applyUnary or applyBinary evaluates. The unary
     * or binary grouping must match the case lists in evaluateTile.
     */
    static Kind toFunctionKind(BuiltInFunction function) {
        return switch (function) {
            case ASIN -> Kind.ASIN;
            case ACOS -> Kind.ACOS;
            case ACOSH -> Kind.ACOSH;
            case ATANH -> Kind.ATANH;
            case SINH -> Kind.SINH;
            case COSH -> Kind.COSH;
            case EXP -> Kind.EXP;
            case EXPM1 -> Kind.EXPM1;
            case LOG -> Kind.LOG;
            case LOG2 -> Kind.LOG2;
            case LOG10 -> Kind.LOG10;
            case LOG1P -> Kind.LOG1P;
            case SQRT -> Kind.SQRT;
            case TGAMMA -> Kind.TGAMMA;
            case LGAMMA -> Kind.LGAMMA;
            case INV -> Kind.INV;
            case FMOD -> Kind.FMOD;
            // The POW function reuses the binary POWER kind. It still becomes its own node,
            // because deduplication compares Expression keys, not kinds.
            case POW -> Kind.POWER;
            // Ternary functions never reach this point because analyzeSupport rejects them first.
            case IF_ELSE, CLAMP -> throw new IllegalStateException(
                    "Ternary functions are not represented in the DAG");
            case SIN -> Kind.SIN;
            case COS -> Kind.COS;
            case TAN -> Kind.TAN;
            case ATAN -> Kind.ATAN;
            case TANH -> Kind.TANH;
            case ASINH -> Kind.ASINH;
            case SAFE_EXP -> Kind.SAFE_EXP;
            case SAFE_LOG -> Kind.SAFE_LOG;
            case CBRT -> Kind.CBRT;
            case SAFE_SQRT -> Kind.SAFE_SQRT;
            case ABS -> Kind.ABS;
            case CEIL -> Kind.CEIL;
            case FLOOR -> Kind.FLOOR;
            case ROUND -> Kind.ROUND;
            case SIGN -> Kind.SIGN;
            case SQUARE -> Kind.SQUARE;
            case CUBE -> Kind.CUBE;
            case ERF -> Kind.ERF;
            case ERFC -> Kind.ERFC;
            case SIGMOID -> Kind.SIGMOID;
            case SOFTPLUS -> Kind.SOFTPLUS;
            case GAUSSIAN -> Kind.GAUSSIAN;
            case SINC -> Kind.SINC;
            case RELU -> Kind.RELU;
            case MIN -> Kind.MIN;
            case MAX -> Kind.MAX;
            case ANALYTIC_QUOTIENT -> Kind.ANALYTIC_QUOTIENT;
            case ATAN2 -> Kind.ATAN2;
            case HYPOT -> Kind.HYPOT;
            case SMALLER -> Kind.SMALLER;
            case GREATER -> Kind.GREATER;
            case EQUAL -> Kind.EQUAL;
            case DIFFERENT -> Kind.DIFFERENT;
            case LOGICAL_OR -> Kind.LOGICAL_OR;
            case LOGICAL_AND -> Kind.LOGICAL_AND;
            case SAFE_DIV -> Kind.SAFE_DIV;
        };
    }

    /**
     * Holds the unique nodes in operand-first order, the root index for each expression, and the
     * total tree size of the admitted expressions.
     */
    private static final class ExpressionDag {
        /**
         * The list is immutable once built, so tile workers can read it concurrently.
         */
        private final List<Node> nodes;
        /**
         * One slot per input expression. The value is -1 for expressions on the fallback path.
         */
        private final int[] rootIndices;
        /**
         * The sum of Support.nodeCount over admitted expressions only.
         */
        private final long totalNodeCount;

        private ExpressionDag(
                List<Node> nodes,
                int[] rootIndices,
                long totalNodeCount) {
            this.nodes = nodes;
            this.rootIndices = rootIndices;
            this.totalNodeCount = totalNodeCount;
        }

        /**
         * Admits an expression only if it is supported, carries no early-rejection risk, and the
         * evaluator deems it admissible. Admitted expressions are inserted into one shared node
         * list. Exceeding MAX_DAG_NODES discards everything and returns an empty DAG.
         */
        private static ExpressionDag build(List<Expression> expressions,
                                          RegressionDataset dataset,
                                          FitnessEvaluator evaluator,
                                          CancellationToken cancellationToken) {
            // Deduplication uses a HashMap keyed by Expression, so two subtrees share a node
            // exactly when they are equal under Expression.equals and hashCode.
            var uniqueNodes = new HashMap<Expression, Integer>();
            var nodes = new ArrayList<Node>();
            int[] roots = new int[expressions.size()];
            // -1 marks a fallback expression, and this is the default for every slot.
            Arrays.fill(roots, -1);
            long totalNodeCount = 0L;
            for (int index = 0; index < expressions.size(); index++) {
                cancellationToken.throwIfCancelled();
                Expression expression = expressions.get(index);
                // The analysis runs once per expression, including repeats, because Support
                // carries the per-expression node count.
                Support support = analyzeSupport(
                        expression,
                        dataset,
                        cancellationToken);
                // A likely rejection needs no row materialization; the
                // independent fallback owns its classification and metric.
                if (support.supported
                        && !support.earlyRejectionRisk
                        && evaluator.isAdmissible(expression)) {
                    // An addNode failure can occur partway through an expression, after some of
                    // its nodes are already in the list.
                    try {
                        roots[index] = addNode(
                                expression, dataset, uniqueNodes, nodes);
                    } catch (NodeLimitSignal exceeded) {
                        // Too many unique nodes: the whole batch falls back to
                        // independent evaluation.
                        Arrays.fill(roots, -1);
                        // An empty DAG with a zero node count fails canBatch, which sends the
                        // whole batch through evaluateFallback.
                        return new ExpressionDag(List.of(), roots, 0L);
                    }
                    // addExact throws rather than letting the running total wrap past
                    // Long.MAX_VALUE.
                    totalNodeCount = Math.addExact(
                            totalNodeCount,
                            support.nodeCount);
                }
            }
            // Freezes the list so that workers share an immutable view.
            return new ExpressionDag(
                    List.copyOf(nodes),
                    roots,
                    totalNodeCount);
        }

        /**
         * Counts the expressions that got a root, which is the number of prediction vectors to
         * allocate.
         */
        private int countBatched() {
            int count = 0;
            for (int rootIndex : rootIndices) {
                if (rootIndex >= 0) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Returns the index of an existing equal node, or inserts the operands first and then this
         * node. Every operand index is therefore smaller than its parent's index, which
         * evaluateTile relies on. The recursion depth follows the expression depth.
         */
        private static int addNode(
                Expression expression,
                RegressionDataset dataset,
                Map<Expression, Integer> uniqueNodes,
                List<Node> nodes) {
            // A hit returns immediately, so a repeated subtree adds no nodes and is not walked
            // again.
            Integer existing = uniqueNodes.get(expression);
            if (existing != null) {
                return existing;
            }
            Node node = switch (expression) {
                case ConstantExpression constant ->
                        Node.constant(constant.value());
                // The named constant is inlined as its dataset value at build time and evaluated
                // like a literal.
                case NamedConstantExpression constant ->
                        Node.constant(dataset.constantValue(
                                constant.name()));
                // The column index is fixed here, so tiles never look up variable names.
                case VariableExpression variable ->
                        Node.variable(dataset.indexOf(variable.name()));
                // Any operator other than POSITIVE is mapped to NEGATE.
                case UnaryExpression unary ->
                        new Node(
                                unary.operator() == UnaryOperator.POSITIVE
                                        ? Kind.POSITIVE
                                        : Kind.NEGATE,
                                addNode(unary.operand(),
                                        dataset,
                                        uniqueNodes,
                                        nodes),
                                -1,
                                0.0);
                case BinaryExpression binary ->
                        new Node(
                                toBinaryKind(binary.operator()),
                                addNode(binary.left(),
                                        dataset,
                                        uniqueNodes,
                                        nodes),
                                addNode(binary.right(),
                                        dataset,
                                        uniqueNodes,
                                        nodes),
                                0.0);
                case FunctionExpression function ->
                        functionNode(function,
                                dataset,
                                uniqueNodes,
                                nodes);
                case HistoryFunctionExpression ignored -> throw new IllegalStateException(
                        "Unsupported history function in DAG");
                case HistoryExpression ignored -> throw new IllegalStateException(
                        "Unsupported history expression in DAG");
                case TemplatePlaceholderExpression ignored -> throw new IllegalStateException(
                        "Unsupported template placeholder in DAG");
            };
            // Checked after the operands are inserted and before this node is appended, so the
            // list never exceeds MAX_DAG_NODES.
            if (nodes.size() >= MAX_DAG_NODES) {
                // A single preallocated signal without a stack trace keeps this abort cheap. build
                // catches it.
                throw NodeLimitSignal.LIMIT_SIGNAL;
            }
            // The new index equals the list size before the add, so indices stay dense from 0.
            int index = nodes.size();
            nodes.add(node);
            uniqueNodes.put(expression, index);
            return index;
        }

        /**
         * Builds the node for a function call with one or two arguments. Argument 0 becomes first,
         * and argument 1, if present, becomes second.
         */
        private static Node functionNode(
                FunctionExpression function,
                RegressionDataset dataset,
                Map<Expression, Integer> uniqueNodes,
                List<Node> nodes) {
            // orElseThrow relies on analyzeSupport having already confirmed the function exists.
            BuiltInFunction builtIn = BuiltInFunction.find(
                            function.functionName())
                            .orElseThrow();
            // A guard that throws if a ternary function ever reaches this point.
            if (builtIn.arity() > BINARY_ARITY) {
                throw new IllegalStateException(
                        "Ternary functions use the independent compiled evaluator");
            }
            int first = addNode(function.arguments().getFirst(),
                    dataset,
                    uniqueNodes,
                    nodes);
            // Unary functions store -1 as their unused second operand.
            int second = builtIn.arity() == BINARY_ARITY
                    ? addNode(function.arguments().get(1),
                    dataset,
                    uniqueNodes,
                    nodes)
                    : -1;
            // The constant field is unused for operation nodes.
            return new Node(toFunctionKind(builtIn), first, second, 0.0);
        }
    }

    /**
     * CONSTANT and VARIABLE are leaves. Each other kind appears in exactly one of the unary or
     * binary case lists in evaluateTile and is evaluated by the matching apply method.
     */
    enum Kind {
        CONSTANT,
        VARIABLE,
        POSITIVE,
        NEGATE,
        ADD,
        SUBTRACT,
        MULTIPLY,
        DIVIDE,
        MODULO,
        POWER,
        SIN,
        COS,
        TAN,
        ASIN,
        ACOS,
        ATAN,
        SINH,
        COSH,
        TANH,
        ASINH,
        ACOSH,
        ATANH,
        EXP,
        EXPM1,
        SAFE_EXP,
        LOG,
        LOG2,
        LOG10,
        LOG1P,
        SAFE_LOG,
        SQRT,
        CBRT,
        SAFE_SQRT,
        ABS,
        CEIL,
        FLOOR,
        ROUND,
        SIGN,
        SQUARE,
        CUBE,
        TGAMMA,
        LGAMMA,
        ERF,
        ERFC,
        SIGMOID,
        SOFTPLUS,
        GAUSSIAN,
        SINC,
        INV,
        RELU,
        MIN,
        MAX,
        ANALYTIC_QUOTIENT,
        ATAN2,
        HYPOT,
        FMOD,
        SMALLER,
        GREATER,
        EQUAL,
        DIFFERENT,
        LOGICAL_OR,
        LOGICAL_AND,
        SAFE_DIV
    }

    /**
     * The meaning of the fields depends on kind. CONSTANT uses constant. VARIABLE uses first as a
     * column index. Unary kinds use first as the operand node. Binary kinds use first and second.
     * Unused slots hold -1 or 0.0.
     */
    private record Node(Kind kind,
                        int first,
                        int second,
                        double constant) {
        /**
         * Rejects a null kind, which evaluateTile's switch would otherwise fail on.
         */
        private Node {
            Objects.requireNonNull(kind, "kind");
        }

        /**
         * Leaf whose slice is filled with the value in every row.
         */
        private static Node constant(double value) {
            return new Node(Kind.CONSTANT, -1, -1, value);
        }

        /**
         * Leaf that reads column columnIndex row by row from the dataset.
         */
        private static Node variable(int columnIndex) {
            return new Node(Kind.VARIABLE, columnIndex, -1, 0.0);
        }
    }

    /**
     * Rows per tile, number of tiles, and number of tile participants. All three are zero when
     * nothing is batched.
     */
    private record TileShape(int tileRows, int tileCount, int workerCount) {
        private static TileShape forBatch(int rowCount,
                                          int nodeCount,
                                          int maximumParallelism,
                                          boolean hasBatched,
                                          long arenaCellBudget) {
            // The zero shape means runTiles is never called and contributes 0 workers to the
            // statistics.
            if (!hasBatched) {
                return new TileShape(0, 0, 0);
            }

            // The cast is exact because arenaCellBudget never exceeds CELL_BUDGET, which is 8,388,608.
            int maxRowsForAllWorkers = (int) Math.max(
                    1L,
                    arenaCellBudget / Math.max(1, nodeCount));
            // boundedWorkers never exceeds arenaCellBudget / nodeCount, so nodeCount × workers ≤
            // arenaCellBudget and the budget quotient in balancedTileRows is at least 1 without
            // clamping. This relies on the caller having checked arenaCellBudget ≥ nodeCount.
            int boundedWorkers = Math.min(
                    Math.min(maximumParallelism, rowCount),
                    maxRowsForAllWorkers);
            // Cap the workers at the tile count of a first balanced shape,
            // then rebalance the rows over the remaining workers.
            int initialTileRows = balancedTileRows(
                    rowCount,
                    nodeCount,
                    boundedWorkers,
                    arenaCellBudget);
            // For example, 5 rows and parallelism 4 give a balanced size of ceil(5/4) = 2 rows and
            // ceil(5/2) = 3 tiles, so the workers drop to 3.
            int initialTileCount = divideRoundingUp(rowCount, initialTileRows);
            // Prevents a participant from being started with no tile to process.
            boundedWorkers = Math.min(boundedWorkers, initialTileCount);
            // The recomputation for the reduced worker count. For example, 5 rows over 3 workers
            // gives ceil(5/3) = 2 rows.
            int tileRows = balancedTileRows(
                    rowCount, nodeCount, boundedWorkers, arenaCellBudget);
            // For example, 1,000 rows at 125 rows per tile gives 8 tiles.
            int tileCount = divideRoundingUp(rowCount, tileRows);
            // The final clamp ensures every participant owns at least tile index workerIndex.
            boundedWorkers = Math.min(boundedWorkers, tileCount);
            return new TileShape(tileRows, tileCount, boundedWorkers);
        }

        /**
         * Returns the smallest of three limits, but never less than 1: rows that keep every
         * worker's arena within budget, rows that spread the data evenly over the workers, and
         * MAX_TILE_ROWS. For example, a budget of 7,388,608 with 500 nodes and 8 workers allows
         * 1,847 rows; 1,000 rows split 8 ways gives 125; so the result is 125.
         */
        private static int balancedTileRows(
                int rowCount,
                int nodeCount,
                int workerCount,
                long arenaCellBudget) {
            int workers = Math.max(1, workerCount);
            // The product is computed in long to avoid int overflow. The quotient never exceeds
            // arenaCellBudget, so it fits in an int.
            int rowsForBudget = (int) Math.max(
                    1L,
                    arenaCellBudget / Math.max(1L, (long) nodeCount * workers));
            // Ceiling division, so workers × rows always covers every row.
            int rowsForBalance = divideRoundingUp(rowCount, workers);
            // The lower bound of 1 keeps tiles non-empty even with a tiny budget.
            return Math.max(
                    1,
                    Math.min(
                            MAX_TILE_ROWS,
                            Math.min(rowsForBudget, rowsForBalance)));
        }

        /**
         * Computed in long so that value + divisor - 1 cannot overflow. For example, (1000 + 125 -
         * 1) / 125 = 8.
         */
        private static int divideRoundingUp(int value, int divisor) {
            return (int) (((long) value + divisor - 1L) / divisor);
        }
    }

    /**
     * Holds one attempt per input expression, in input order, plus the run statistics.
     */
    public record BatchResult(FitnessEvaluationAttempt[] attempts,
                              Statistics statistics) {
        public BatchResult {
            // The constructor stores a copy of the array, so later writes to the caller's array do
            // not reach the record.
            attempts = Objects.requireNonNull(attempts, "attempts").clone();
            statistics = Objects.requireNonNull(statistics, "statistics");
        }

        @Override
        public FitnessEvaluationAttempt[] attempts() {
            // Returns a new copy on every call, so modifying the returned array leaves the record
            // unchanged.
            return attempts.clone();
        }
    }

    /**
     * Counters for one evaluate call. workerTasks adds the tile participants to the finalization
     * and fallback participants.
     */
    public record Statistics(int expressionCount,
                             int batchedExpressions,
                             int fallbackExpressions,
                             long totalNodes,
                             int uniqueNodes,
                             int tileCount,
                             long workerTasks,
                             long nodeRowEvaluations) {
        public Statistics {
            // All counters must be non-negative.
            if (expressionCount < 0
                    || batchedExpressions < 0
                    || fallbackExpressions < 0
                    || totalNodes < 0L
                    || uniqueNodes < 0
                    || tileCount < 0
                    || workerTasks < 0L
                    || nodeRowEvaluations < 0L) {
                throw new IllegalArgumentException(
                        "Shared-subexpression statistics cannot be negative");
            }
            // Every expression must be counted as exactly one of batched or fallback.
            if (batchedExpressions + fallbackExpressions
                    != expressionCount) {
                throw new IllegalArgumentException(
                        "Batched and fallback counts must cover every expression");
            }
        }

        /**
         * Nodes saved by sharing, clamped at zero.
         */
        public long sharedNodes() {
            return Math.max(0L, totalNodes - uniqueNodes);
        }

        /**
         * Used only for an empty batch.
         */
        private static Statistics empty() {
            return new Statistics(0, 0, 0, 0L, 0, 0, 0L, 0L);
        }
    }

    /**
     * Result of analyzeSupport. nodeCount is the tree size including repeats, and
     * earlyRejectionRisk keeps an expression out of the DAG.
     */
    private record Support(boolean supported,
                           long nodeCount,
                           boolean earlyRejectionRisk) {
        /**
         * Sets the risk flag as well, so the admission test in build fails on either field.
         */
        private static final Support UNSUPPORTED =
                new Support(false, 0L, true);
    }

    /**
     * Control-flow signal thrown by addNode and caught only in ExpressionDag.build.
     */
    private static final class NodeLimitSignal extends RuntimeException {
        /**
         * One shared instance is thrown every time. This is possible because it records no stack
         * trace and no suppressed exceptions.
         */
        private static final NodeLimitSignal LIMIT_SIGNAL =
                new NodeLimitSignal();

        private NodeLimitSignal() {
            // The false flags disable suppression and stack-trace capture, so throwing the shared
            // instance does not record per-throw state.
            super(null, null, false, false);
        }
    }

}
