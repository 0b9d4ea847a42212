/*
 * Compiles a scalar expression tree into a flat postfix tape of byte opcodes and evaluates that
 * tape for each dataset row with a small operand stack. It can also return first derivatives for
 * chosen parameter slots. Compilation turns each numeric literal in a parameterized position into
 * a numbered parameter slot. Other literals and named constants go into a constant pool. It also
 * records, per slot, whether the slot is affine or linear and its periodic role, plus whether the
 * whole expression is smooth and a structural fingerprint. The tape, its input links and the
 * dataset schema are fixed once the program is built; the only mutable field is a volatile cache
 * of the last dataset that passed the schema check, and scratch buffers are always supplied by
 * callers. Callers either use the validating entry points, or run checkEvaluation, checkBuffers or
 * checkDerivativeArgs once and then call the unchecked row methods.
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
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stack-based tape evaluator for scalar expressions.
 *
 * <p>The compiler tracks the maximum operand-stack depth, so callers can
 * allocate one scratch buffer up front. Parameters are addressed by their
 * position in the parameter vector.
 */
public final class CompiledProgram {
    /**
     * Limits enforced by fitsLimits before compile or computeFingerprint do any recursive work;
     * compileNode and the fingerprint walk recurse once per tree level, so MAX_DEPTH bounds their
     * call depth, and MAX_NODES bounds the node count before any tape is built.
     */
    public static final int MAX_DEPTH = 256;
    public static final int MAX_NODES = 65_536;

    /**
     * Opcode values are stored in the tape, compared in every evaluator and shifted into the top
     * byte of each tapeHash and fingerprint step, so renumbering one changes every fingerprint.
     * OP_POWER comes from the ^ operator and OP_POW from the pow function; they evaluate alike but
     * hash differently.
     */
    private static final byte OP_CONSTANT = 0;
    private static final byte OP_VARIABLE = 1;
    private static final byte OP_UNARY_PLUS = 2;
    private static final byte OP_NEGATE = 3;
    private static final byte OP_ADD = 4;
    private static final byte OP_SUBTRACT = 5;
    private static final byte OP_MULTIPLY = 6;
    private static final byte OP_DIVIDE = 7;
    private static final byte OP_MODULO = 8;
    private static final byte OP_POWER = 9;
    private static final byte OP_SIN = 10;
    private static final byte OP_COS = 11;
    private static final byte OP_TAN = 12;
    private static final byte OP_EXP = 13;
    private static final byte OP_SAFE_EXP = 14;
    private static final byte OP_LOG = 15;
    private static final byte OP_SAFE_LOG = 16;
    private static final byte OP_SQRT = 17;
    private static final byte OP_SAFE_SQRT = 18;
    private static final byte OP_ABS = 19;
    private static final byte OP_SIGN = 20;
    private static final byte OP_SQUARE = 21;
    private static final byte OP_CUBE = 22;
    private static final byte OP_MIN = 23;
    private static final byte OP_MAX = 24;
    private static final byte OP_SAFE_DIV = 25;
    private static final byte OP_POW = 26;
    private static final byte OP_ASIN = 27;
    private static final byte OP_ACOS = 28;
    private static final byte OP_ATAN = 29;
    private static final byte OP_SINH = 30;
    private static final byte OP_COSH = 31;
    private static final byte OP_TANH = 32;
    private static final byte OP_LOG1P = 33;
    private static final byte OP_CBRT = 34;
    private static final byte OP_CEIL = 35;
    private static final byte OP_FLOOR = 36;
    /**
     * Pushes parameters[operand]; the operand is a slot number, not a constant-pool index.
     */
    private static final byte OP_PARAMETER = 37;
    private static final byte OP_ASINH = 38;
    private static final byte OP_ACOSH = 39;
    private static final byte OP_ATANH = 40;
    private static final byte OP_LOG2 = 41;
    private static final byte OP_LOG10 = 42;
    private static final byte OP_ROUND = 43;
    private static final byte OP_TGAMMA = 44;
    private static final byte OP_LGAMMA = 45;
    private static final byte OP_ERF = 46;
    private static final byte OP_FMOD = 47;
    private static final byte OP_SMALLER = 48;
    private static final byte OP_GREATER = 49;
    private static final byte OP_EQUAL = 50;
    private static final byte OP_DIFFERENT = 51;
    private static final byte OP_LOGICAL_OR = 52;
    private static final byte OP_LOGICAL_AND = 53;
    private static final byte OP_EXPM1 = 54;
    private static final byte OP_ERFC = 55;
    private static final byte OP_SIGMOID = 56;
    private static final byte OP_SOFTPLUS = 57;
    private static final byte OP_GAUSSIAN = 58;
    private static final byte OP_SINC = 59;
    private static final byte OP_INV = 60;
    private static final byte OP_RELU = 61;
    private static final byte OP_ANALYTIC_QUOTIENT = 62;
    private static final byte OP_ATAN2 = 63;
    private static final byte OP_HYPOT = 64;
    private static final byte OP_IF_ELSE = 65;
    private static final byte OP_CLAMP = 66;

    /**
     * One opcode per tape node in postfix order, so a node's inputs always sit at lower indexes
     * and the last node is the root.
     */
    private final byte[] opcodes;
    /**
     * Per node: the constant-pool index for OP_CONSTANT, the dataset variable index for
     * OP_VARIABLE, the slot for OP_PARAMETER, and 0 for every operator.
     */
    private final int[] operands;
    /**
     * Tape index of each node's first, second and third input, or -1 where the node has fewer
     * inputs; built by TapeInputs and read by the reverse-mode pass.
     */
    private final int[] leftInputs;
    private final int[] rightInputs;
    private final int[] thirdInputs;
    /**
     * Half-open range [first, last) of parameter slots read anywhere under each node; a node with
     * no slots keeps Integer.MAX_VALUE and -1. Slots are numbered in leaf order, so the slots
     * under one subtree are contiguous and the range test in intersectsActive is exact.
     */
    private final int[] firstParameters;
    private final int[] lastParameters;
    /**
     * parameterHeads[slot] is the last tape node reading that slot, and previousParameterNodes
     * links each such node to the one before it, with -1 ending the chain; the gradient sum walks
     * this list.
     */
    private final int[] parameterHeads;
    private final int[] previousParameterNodes;
    /**
     * Pool for OP_CONSTANT: literals in exponent position and the values of named constants.
     */
    private final double[] constants;
    /**
     * Initial slot values taken from the literals at compile time; evaluate, evaluateRow and
     * evaluateAll use these, while the WithParameters variants take a caller vector of at least
     * this length.
     */
    private final double[] parameterValues;
    /**
     * Slots in ascending order that no operator marked dependent, and the complement; together the
     * two arrays list each slot exactly once.
     */
    private final int[] affineParameterIndexes;
    private final int[] nonlinearParameterIndexes;
    /**
     * Affine slots that were still in the root's linear set; multiplying by a variable-reading
     * factor, dividing by one, or passing through a power, modulo or any function removes a slot
     * from it.
     */
    private final BitSet linearParameters;
    // Parameters reached non-linearly inside a sin/cos/tan argument.
    private final BitSet periodicFrequencyParameters;
    // Parameters appearing linearly inside a sin/cos/tan argument.
    private final BitSet periodicPhaseParameters;
    /**
     * Structural hash from tapeHash: opcodes, variable indexes, slot numbers and constant-pool
     * values, but not parameter values, so two programs that differ only in slot values share it.
     */
    private final long fingerprint;
    /**
     * Cleared by the modulo operator or by any function in combineFunction's non-smooth list
     * anywhere in the tree.
     */
    private final boolean smooth;
    private final boolean trigonometric;
    /**
     * Maximum operand-stack depth reached during compilation; sizes the stack for runTape and for
     * forward-mode derivatives.
     */
    private final int scratchSize;
    /**
     * The dataset used for compilation; validateDataset accepts it by identity without comparing
     * anything.
     */
    private final RegressionDataset schema;
    /**
     * Variable names of the compile dataset in index order, matched by position because
     * OP_VARIABLE operands are indexes.
     */
    private final String[] variableNames;
    /**
     * Named constants read during compilation, with the values that were pooled; any other dataset
     * must give bit-identical values.
     */
    private final Map<String, Double> namedConstants;
    /**
     * Last dataset other than schema that passed validateDataset, cached so repeat calls skip the
     * comparison; volatile so a write by one thread becomes visible to others. Only one dataset is
     * remembered at a time.
     */
    private volatile RegressionDataset checkedDataset;

    private CompiledProgram(
            byte[] opcodes,
            int[] operands,
            double[] constants,
            double[] parameterValues,
            int[] affineParameterIndexes,
            int[] nonlinearParameterIndexes,
            BitSet linearParameters,
            BitSet periodicFrequencyParameters,
            BitSet periodicPhaseParameters,
            long fingerprint,
            boolean smooth,
            boolean trigonometric,
            int scratchSize,
            RegressionDataset schema,
            String[] variableNames,
            Map<String, Double> namedConstants
    ) {
        // The arrays arrive as fresh trimmed copies from buildProgram and are kept as given, while
        // the BitSets are cloned. TapeInputs replays the tape once to derive input links and
        // parameter chains, and throws if the tape does not reduce to one value.
        this.opcodes = opcodes;
        this.operands = operands;
        TapeInputs inputs = TapeInputs.from(opcodes, operands, parameterValues.length);
        this.leftInputs = inputs.left();
        this.rightInputs = inputs.right();
        this.thirdInputs = inputs.third();
        this.firstParameters = inputs.firstParameters();
        this.lastParameters = inputs.lastParameters();
        this.parameterHeads = inputs.parameterHeads();
        this.previousParameterNodes = inputs.previousParameterNodes();
        this.constants = constants;
        this.parameterValues = parameterValues;
        this.affineParameterIndexes = affineParameterIndexes;
        this.nonlinearParameterIndexes = nonlinearParameterIndexes;
        this.linearParameters = (BitSet) linearParameters.clone();
        this.periodicFrequencyParameters = (BitSet) periodicFrequencyParameters.clone();
        this.periodicPhaseParameters = (BitSet) periodicPhaseParameters.clone();
        this.fingerprint = fingerprint;
        this.smooth = smooth;
        this.trigonometric = trigonometric;
        this.scratchSize = scratchSize;
        this.schema = schema;
        this.variableNames = variableNames;
        this.namedConstants = namedConstants;
    }

    /**
     * Rejects trees outside the depth or node limits with IllegalArgumentException before any
     * recursion. Compilation then also throws for unknown variables, named constants whose value
     * is not finite, custom functions, history expressions and template placeholders.
     */
    public static CompiledProgram compile(Expression expression, RegressionDataset dataset) {
        Objects.requireNonNull(expression, "expression");
        Objects.requireNonNull(dataset, "dataset");
        if (!fitsLimits(expression, MAX_DEPTH, MAX_NODES)) {
            throw new IllegalArgumentException("Expression exceeds safe compilation depth or node limits");
        }
        return build(expression, dataset);
    }

    /**
     * Hash of the tape that compilation would produce for this expression and
     * dataset, computed without building the program.
     */
    public static long computeFingerprint(Expression expression, RegressionDataset dataset) {
        // The walk hashes each node in postfix order, with a running counter in the role of the
        // tape index, so it must apply the same square and cube folds as emitBinary. The result
        // then equals getFingerprint of the compiled program without allocating any tape arrays.
        Objects.requireNonNull(expression, "expression");
        Objects.requireNonNull(dataset, "dataset");
        if (!fitsLimits(expression, MAX_DEPTH, MAX_NODES)) {
            throw new IllegalArgumentException("Expression exceeds safe compilation depth or node limits");
        }
        ExpressionFingerprint fingerprintState = new ExpressionFingerprint(dataset);
        fingerprintState.hashExpression(expression, true);
        return fingerprintState.digest();
    }

    /**
     * Package-private and without compile's limit check, so the caller answers for the tree's size
     * and depth.
     */
    static CompiledProgram build(Expression expression, RegressionDataset dataset) {
        TapeCompiler compiler = new TapeCompiler(dataset);
        compiler.compileRoot(expression);
        return compiler.buildProgram();
    }

    /**
     * Iteratively checks that the expression stays within the depth and node
     * limits.
     */
    static boolean fitsLimits(Expression expression, int maxDepth, int maxNodes) {
        // Uses an explicit deque, so arbitrarily deep trees are checked without recursion. The
        // root counts as one node at depth 1; each child is counted when its parent is popped,
        // before the child's own depth is tested.
        Objects.requireNonNull(expression, "expression");
        // Non-positive limits admit nothing, not even a single leaf.
        if (maxDepth < 1 || maxNodes < 1) {
            return false;
        }
        ArrayDeque<NodeAtDepth> deque = new ArrayDeque<>();
        deque.addLast(new NodeAtDepth(expression, 1));
        // Example with maxNodes 3: a binary root brings nodeCount to 3; if either child is binary,
        // 3 > 3 - 2 holds and the method returns false before counting further.
        int nodeCount = 1;
        while (!deque.isEmpty()) {
            NodeAtDepth entry = deque.removeLast();
            // Depth is checked on pop, so a chain of exactly maxDepth nodes passes and one more
            // level fails.
            if (entry.depth() > maxDepth) {
                return false;
            }
            int childDepth = entry.depth() + 1;
            switch (entry.expression()) {
                case UnaryExpression unary -> {
                    if (nodeCount == maxNodes) {
                        return false;
                    }
                    nodeCount++;
                    deque.addLast(new NodeAtDepth(unary.operand(), childDepth));
                }
                case BinaryExpression binary -> {
                    // Written as nodeCount > maxNodes - 2 rather than nodeCount + 2 > maxNodes, so
                    // the test cannot overflow for limits near Integer.MAX_VALUE.
                    if (nodeCount > maxNodes - 2) {
                        return false;
                    }
                    nodeCount += 2;
                    deque.addLast(new NodeAtDepth(binary.left(), childDepth));
                    deque.addLast(new NodeAtDepth(binary.right(), childDepth));
                }
                case FunctionExpression function -> {
                    // Each argument counts as one node; a function with no arguments adds none and
                    // acts as a leaf here.
                    for (Expression argument : function.arguments()) {
                        if (nodeCount == maxNodes) {
                            return false;
                        }
                        nodeCount++;
                        deque.addLast(new NodeAtDepth(argument, childDepth));
                    }
                }
                // A history function contributes its source as one child.
                case HistoryFunctionExpression history -> {
                    if (nodeCount == maxNodes) {
                        return false;
                    }
                    nodeCount++;
                    deque.addLast(new NodeAtDepth(history.source(), childDepth));
                }
                case ConstantExpression ignored -> {
                    // A leaf contributes no nested nodes.
                }
                case NamedConstantExpression ignored -> {
                    // A leaf contributes no nested nodes.
                }
                case VariableExpression ignored -> {
                    // A leaf contributes no nested nodes.
                }
                case HistoryExpression ignored -> {
                    // A leaf contributes no nested nodes.
                }
                case TemplatePlaceholderExpression ignored -> {
                    // A leaf contributes no nested nodes.
                }
            }
        }
        return true;
    }

    public int instructionCount() {
        return opcodes.length;
    }

    public int getScratchSize() {
        return scratchSize;
    }

    /**
     * Value scratch for derivative evaluation. Zero or one active slot runs a stack (runTape or
     * forward mode) that needs only scratchSize; more slots run reverse mode, which stores one
     * value per tape node. Example: a 9-node tape of depth 3 gives 3 for activeCount 1 and 9 for
     * activeCount 4.
     */
    public int scratchSizeFor(int activeCount) {
        if (activeCount < 0) {
            throw new IllegalArgumentException("Active parameter count must not be negative");
        }
        return activeCount < 2 ? scratchSize : opcodes.length;
    }

    /**
     * Derivative scratch: none without active slots; one active slot needs a derivative stack
     * parallel to the value stack; more need activeCount gradient cells followed by one adjoint
     * per node, so 3 active slots on a 9-node tape need 12. addExact throws ArithmeticException on
     * int overflow.
     */
    public int derivativeScratchSize(int activeCount) {
        if (activeCount < 0) {
            throw new IllegalArgumentException("Active parameter count must not be negative");
        }
        if (activeCount == 0) {
            return 0;
        }
        return activeCount == 1 ? scratchSize : Math.addExact(activeCount, opcodes.length);
    }

    public int getParameterCount() {
        return parameterValues.length;
    }

    /** Returns a copy of the compiled parameter values in slot order. */
    public double[] getParameterValues() {
        return parameterValues.clone();
    }

    /** Copies the compiled parameter values into caller storage. */
    public void copyParametersTo(double[] destination) {
        Objects.requireNonNull(destination, "destination");
        if (destination.length < parameterValues.length) {
            throw new IllegalArgumentException("Destination does not fit every expression parameter");
        }
        // Only the first getParameterCount entries are written; any further destination entries
        // keep their values.
        System.arraycopy(parameterValues, 0, destination, 0, parameterValues.length);
    }

    /**
     * Extracts the numeric parameters of another expression with this
     * program's structure, in the same leaf order as compilation; the inverse
     * of withParameters.
     */
    public void extractParameters(Expression expression, double[] destination) {
        Objects.requireNonNull(expression, "expression");
        Objects.requireNonNull(destination, "destination");
        if (destination.length < parameterValues.length) {
            throw new IllegalArgumentException("Destination does not fit every expression parameter");
        }
        // The cursor counts slots consumed while walking the tree in the compiler's leaf order,
        // and a total different from the compiled count means the structure differs. Destination
        // is written during the walk, so a mismatch leaves it partly overwritten, and a tree with
        // more slot literals than destination holds fails with ArrayIndexOutOfBoundsException.
        ParameterCursor cursor = new ParameterCursor();
        collectParameters(expression, destination, cursor, true);
        if (cursor.position != parameterValues.length) {
            throw new IllegalArgumentException("Expression structure does not match the compiled parameter layout");
        }
    }

    /**
     * Follows compileNode's choice of which literals become slots: every literal is a slot unless
     * it is the right operand of ^ or the second argument of pow, where asParameter is false.
     * Named constants and variables never take a slot.
     */
    private static void collectParameters(
            Expression expression,
            double[] destination,
            ParameterCursor cursor,
            boolean asParameter
    ) {
        // No default branch: the switch covers every expression type.
        switch (expression) {
            case ConstantExpression c -> {
                if (asParameter) {
                    destination[cursor.position++] = c.value();
                }
            }
            case NamedConstantExpression ignored -> {
                // Resolved by the dataset, never a slot.
            }
            case VariableExpression ignored -> {
            }
            case UnaryExpression unary -> collectParameters(unary.operand(), destination, cursor, true);
            case BinaryExpression binary -> {
                collectParameters(binary.left(), destination, cursor, true);
                // asParameter is false only at the top of the exponent; literals deeper inside it,
                // as in x ^ (2 * 3), still take slots because the binary case passes true to both
                // of its children.
                collectParameters(binary.right(), destination, cursor, binary.operator() != BinaryOperator.POWER);
            }
            case FunctionExpression function -> {
                boolean isPow = function.functionName().equals(BuiltInFunction.POW.id());
                for (int i = 0; i < function.arguments().size(); i++) {
                    collectParameters(function.arguments().get(i), destination, cursor, !(isPow && i == 1));
                }
            }
            // Throws, like the compiler, which rejects every history node.
            case HistoryFunctionExpression ignored -> throw new IllegalArgumentException(
                    "History expressions are not compiled by the scalar evaluator"
            );
            case HistoryExpression ignored -> throw new IllegalArgumentException("History expressions are not supported");
            case TemplatePlaceholderExpression ignored -> throw new IllegalArgumentException("Template placeholders are not supported");
        }
    }

    /** Returns a copy of the affine parameter slots. */
    public int[] getAffineParameterIndexes() {
        return affineParameterIndexes.clone();
    }

    public int getAffineParameterCount() {
        return affineParameterIndexes.length;
    }

    public void copyAffineParameterIndexes(int[] destination) {
        Objects.requireNonNull(destination, "destination");
        if (destination.length < affineParameterIndexes.length) {
            throw new IllegalArgumentException("Destination does not fit every affine parameter index");
        }
        System.arraycopy(affineParameterIndexes, 0, destination, 0, affineParameterIndexes.length);
    }

    /** Returns a copy of the parameter slots outside the affine set. */
    public int[] getNonlinearParameterIndexes() {
        return nonlinearParameterIndexes.clone();
    }

    public int getNonlinearParameterCount() {
        return nonlinearParameterIndexes.length;
    }

    public void copyNonlinearParameterIndexes(int[] destination) {
        Objects.requireNonNull(destination, "destination");
        if (destination.length < nonlinearParameterIndexes.length) {
            throw new IllegalArgumentException("Destination does not fit every nonlinear parameter index");
        }
        System.arraycopy(nonlinearParameterIndexes, 0, destination, 0, nonlinearParameterIndexes.length);
    }

    /**
     * Out-of-range slots throw IndexOutOfBoundsException instead of reading false from the BitSet,
     * which would accept any non-negative index.
     */
    public boolean isLinearParameter(int index) {
        if (index < 0 || index >= parameterValues.length) {
            throw new IndexOutOfBoundsException(index);
        }
        return linearParameters.get(index);
    }

    /**
     * A slot can be in both periodic sets when trig calls nest: in sin(sin(b) + x), b is a phase
     * of the inner call and a frequency of the outer. The frequency test runs first, so that role
     * wins.
     */
    public ParameterRole getParameterRole(int index) {
        if (index < 0 || index >= parameterValues.length) {
            throw new IndexOutOfBoundsException(index);
        }
        if (periodicFrequencyParameters.get(index)) {
            return ParameterRole.PERIODIC_FREQUENCY;
        }
        if (periodicPhaseParameters.get(index)) {
            return ParameterRole.PERIODIC_PHASE;
        }
        return ParameterRole.GENERIC;
    }

    public long getFingerprint() {
        return fingerprint;
    }

    /**
     * Derives a per-slot key from the program fingerprint: the slot number plus one, times a fixed
     * 64-bit multiplier, XORed into the fingerprint and passed through mix. The plus one keeps
     * slot 0 from leaving the fingerprint unchanged, and neighbouring slots give unrelated keys.
     */
    public long getParameterFingerprint(int index) {
        if (index < 0 || index >= parameterValues.length) {
            throw new IndexOutOfBoundsException(index);
        }
        return mix(fingerprint ^ (0x9E37_79B9_7F4A_7C15L * (index + 1L)));
    }

    public boolean isSmooth() {
        return smooth;
    }

    public boolean usesTrigonometry() {
        return trigonometric;
    }

    /**
     * Rebuilds the expression with replacement parameter values in the same
     * leaf order used during compilation. Unchanged subtrees are reused.
     */
    public Expression withParameters(Expression expression, double[] parameters) {
        Objects.requireNonNull(expression, "expression");
        Objects.requireNonNull(parameters, "parameters");
        if (parameters.length < parameterValues.length) {
            throw new IllegalArgumentException("Parameter vector does not fit every expression parameter");
        }
        // Same cursor protocol as extractParameters: the walk consumes parameters[0..n) in
        // compiled leaf order, and the count must match afterwards. Non-finite values throw during
        // the walk.
        ParameterCursor cursor = new ParameterCursor();
        Expression result = materialize(expression, parameters, cursor, true);
        if (cursor.position != parameterValues.length) {
            throw new IllegalArgumentException("Expression structure does not match the compiled parameter layout");
        }
        return result;
    }

    /**
     * Returns the input node itself whenever nothing under it changed, so identity comparison with
     * == detects change and unchanged subtrees are shared with the input tree.
     */
    private static Expression materialize(
            Expression expression,
            double[] parameters,
            ParameterCursor cursor,
            boolean asParameter
    ) {
        // No default branch: the switch covers every expression type.
        return switch (expression) {
            // Literals in exponent position are not slots: they come back untouched and the cursor
            // does not advance.
            case ConstantExpression c -> {
                if (!asParameter) {
                    yield c;
                }
                double value = parameters[cursor.position++];
                // Rejects NaN and infinities. The bit comparison below treats -0.0 and 0.0 as
                // different, so changing one to the other builds a new node.
                if (!Double.isFinite(value)) {
                    throw new IllegalArgumentException("Materialized expression parameters must be finite");
                }
                // Keep the original node when the value is bit-identical.
                yield Double.doubleToLongBits(value) == Double.doubleToLongBits(c.value())
                        ? c
                        : new ConstantExpression(value);
            }
            case NamedConstantExpression c -> c;
            case VariableExpression v -> v;
            case UnaryExpression unary -> {
                Expression operand = materialize(unary.operand(), parameters, cursor, true);
                yield operand == unary.operand() ? unary : new UnaryExpression(unary.operator(), operand);
            }
            case BinaryExpression binary -> {
                Expression left = materialize(binary.left(), parameters, cursor, true);
                Expression right = materialize(
                        binary.right(),
                        parameters,
                        cursor,
                        binary.operator() != BinaryOperator.POWER
                );
                yield left == binary.left() && right == binary.right()
                        ? binary : new BinaryExpression(binary.operator(), left, right);
            }
            case FunctionExpression function -> {
                // Arguments are rebuilt into an array and wrapped with Arrays.asList only if at
                // least one of them differs; the second argument of pow keeps its literal, as in
                // compileNode.
                Expression[] arguments = new Expression[function.arguments().size()];
                boolean isPow = function.functionName().equals(BuiltInFunction.POW.id());
                boolean same = true;
                for (int index = 0; index < arguments.length; index++) {
                    arguments[index] = materialize(
                            function.arguments().get(index), parameters, cursor, !(isPow && index == 1));
                    same &= arguments[index] == function.arguments().get(index);
                }
                yield same ? function : new FunctionExpression(function.functionName(), Arrays.asList(arguments));
            }
            case HistoryFunctionExpression history -> {
                // Only the source is rebuilt; function, parameter and maximum history are carried
                // over to the new node.
                Expression source = materialize(history.source(), parameters, cursor, true);
                yield source == history.source()
                        ? history
                        : new HistoryFunctionExpression(
                                history.function(),
                                source,
                                history.parameter(),
                                history.maximumHistory()
                        );
            }
            case HistoryExpression history -> history;
            case TemplatePlaceholderExpression placeholder -> placeholder;
        };
    }

    /**
     * Sized for runTape and forward-mode derivatives; reverse mode with two or more active slots
     * needs scratchSizeFor(activeCount) instead.
     */
    public double[] createScratch() {
        return new double[scratchSize];
    }

    public double evaluate(RegressionDataset dataset, int row, double[] scratch) {
        // Validates on each call, which costs only two identity checks once the dataset is the
        // schema or is cached as checkedDataset, then runs with the compiled slot values.
        checkEvaluation(dataset, scratch);
        return runTape(dataset, row, scratch, parameterValues);
    }

    /** Validates the dataset schema and the scratch size used by evaluateRow. */
    public void checkEvaluation(RegressionDataset dataset, double[] scratch) {
        Objects.requireNonNull(dataset, "dataset");
        Objects.requireNonNull(scratch, "scratch");
        validateDataset(dataset);
        // The row index is not checked here; rows are read through dataset.inputValue during the
        // run.
        if (scratch.length < scratchSize) {
            throw new IllegalArgumentException("Scratch buffer requires at least " + scratchSize + " elements");
        }
    }

    /**
     * Evaluates one row with the compiled parameter values and no validation;
     * callers run {@link #checkEvaluation} first.
     */
    public double evaluateRow(RegressionDataset dataset, int row, double[] scratch) {
        // Without checkEvaluation, a different dataset is read by position, and a short scratch
        // throws ArrayIndexOutOfBoundsException during the run.
        return runTape(dataset, row, scratch, parameterValues);
    }

    /** Validated single-row evaluation with the caller's parameter values. */
    public double evaluateRowWithParameters(RegressionDataset dataset, int row,
            double[] parameters, double[] scratch) {
        checkBuffers(dataset, parameters, scratch);
        return runTape(dataset, row, scratch, parameters);
    }

    /**
     * The schema and buffer contract of
     * {@link #evaluateRowWithParameters}, exposed so a caller can validate
     * once and then use {@link #evaluateRowUnchecked}.
     */
    public void checkBuffers(RegressionDataset dataset, double[] parameters, double[] scratch) {
        Objects.requireNonNull(dataset, "dataset");
        Objects.requireNonNull(parameters, "parameters");
        Objects.requireNonNull(scratch, "scratch");
        validateDataset(dataset);
        checkBuffers(parameters, scratch);
    }

    /** Validated single-row evaluation with a freshly allocated scratch buffer. */
    public double evaluateRowWithFreshScratch(RegressionDataset dataset, int row) {
        // Allocates scratchSize doubles on each call.
        return evaluate(dataset, row, createScratch());
    }

    /** Evaluates one row with the given parameters and no validation. */
    public double evaluateRowUnchecked(RegressionDataset dataset, int row, double[] parameters, double[] scratch) {
        // Callers run checkBuffers first; a parameter vector shorter than the slot count or a
        // short scratch throws ArrayIndexOutOfBoundsException.
        return runTape(dataset, row, scratch, parameters);
    }

    /**
     * Interprets the postfix tape with top as the count of live stack cells: leaves push, unary
     * ops rewrite the top cell, binary ops pop one and rewrite, ternary ops pop two and rewrite.
     * Nearly every step maps infinities to NaN, so one bad intermediate turns the result into NaN.
     * Example a * x + b with a=2, x=3, b=1: [2], [2,3], [6], [6,1], [7].
     */
    private double runTape(RegressionDataset dataset, int row, double[] stack, double[] parameters) {
        int top = 0;
        for (int pc = 0; pc < opcodes.length; pc++) {
            switch (opcodes[pc]) {
                case OP_CONSTANT -> stack[top++] = constants[operands[pc]];
                // Dataset values are pushed as read; a non-finite input becomes NaN at the first
                // operator that checks it, or at the final return.
                case OP_VARIABLE -> stack[top++] = dataset.inputValue(operands[pc], row);
                case OP_UNARY_PLUS -> stack[top - 1] = finiteOrNaN(stack[top - 1]);
                case OP_NEGATE -> stack[top - 1] = finiteOrNaN(-stack[top - 1]);
                case OP_ADD -> {
                    top--;
                    double right = stack[top];
                    stack[top - 1] = finiteOrNaN(stack[top - 1] + right);
                }
                case OP_SUBTRACT -> {
                    top--;
                    double right = stack[top];
                    stack[top - 1] = finiteOrNaN(stack[top - 1] - right);
                }
                case OP_MULTIPLY -> {
                    top--;
                    double right = stack[top];
                    stack[top - 1] = finiteOrNaN(stack[top - 1] * right);
                }
                // A denominator within 1e-12 of zero, including 0.0 and -0.0, gives NaN rather
                // than a huge quotient; e.g. 1 / 1e-13 yields NaN.
                case OP_DIVIDE -> {
                    top--;
                    double right = stack[top];
                    double left = stack[top - 1];
                    stack[top - 1] = Double.isFinite(left) && Double.isFinite(right) && !(Math.abs(right) <= 1e-12)
                            ? finiteOrNaN(left / right) : Double.NaN;
                }
                // Java % keeps the sign of the left operand: -7 % 2 is -1. Divisors within 1e-12
                // of zero give NaN, as for division.
                case OP_MODULO -> {
                    top--;
                    double right = stack[top];
                    double left = stack[top - 1];
                    stack[top - 1] = Double.isFinite(left) && Double.isFinite(right) && !(Math.abs(right) <= 1e-12)
                            ? finiteOrNaN(left % right) : Double.NaN;
                }
                // Both ^ and pow run Math.pow; a negative base with a fractional exponent already
                // gives NaN from Math.pow.
                case OP_POWER, OP_POW -> {
                    top--;
                    double right = stack[top];
                    double left = stack[top - 1];
                    stack[top - 1] = Double.isFinite(left) && Double.isFinite(right)
                            ? finiteOrNaN(Math.pow(left, right)) : Double.NaN;
                }
                case OP_SIN -> stack[top - 1] = finiteOrNaN(Math.sin(stack[top - 1]));
                case OP_COS -> stack[top - 1] = finiteOrNaN(Math.cos(stack[top - 1]));
                case OP_TAN -> stack[top - 1] = finiteOrNaN(Math.tan(stack[top - 1]));
                case OP_EXP -> stack[top - 1] = finiteOrNaN(Math.exp(stack[top - 1]));
                // Clamps the argument to [-60, 60] so the result stays finite; exp of 1000 becomes
                // exp(60).
                case OP_SAFE_EXP -> stack[top - 1] = finiteOrNaN(Math.exp(Math.clamp(stack[top - 1], -60.0, 60.0)));
                case OP_LOG -> {
                    double value = stack[top - 1];
                    // Non-positive or non-finite input gives NaN. The log of a positive finite
                    // double is finite, so no finiteOrNaN is needed.
                    stack[top - 1] = Double.isFinite(value) && value > 0.0 ? Math.log(value) : Double.NaN;
                }
                case OP_SAFE_LOG -> {
                    double value = stack[top - 1];
                    // Adds 1e-12 to |x| so that zero maps to log(1e-12), about -27.6, instead of
                    // negative infinity.
                    stack[top - 1] = Double.isFinite(value) ? finiteOrNaN(Math.log(Math.abs(value) + 1e-12)) : Double.NaN;
                }
                case OP_SQRT -> {
                    double value = stack[top - 1];
                    stack[top - 1] = Double.isFinite(value) && value >= 0.0 ? Math.sqrt(value) : Double.NaN;
                }
                case OP_SAFE_SQRT -> {
                    double value = stack[top - 1];
                    // Takes the root of |x|, so an input of -4 gives 2.
                    stack[top - 1] = Double.isFinite(value) ? Math.sqrt(Math.abs(value)) : Double.NaN;
                }
                case OP_ABS -> stack[top - 1] = finiteOrNaN(Math.abs(stack[top - 1]));
                case OP_SIGN -> stack[top - 1] = finiteOrNaN(Math.signum(stack[top - 1]));
                case OP_SQUARE -> {
                    double value = stack[top - 1];
                    stack[top - 1] = finiteOrNaN(value * value);
                }
                case OP_CUBE -> {
                    double value = stack[top - 1];
                    stack[top - 1] = finiteOrNaN(value * value * value);
                }
                case OP_MIN -> {
                    top--;
                    double right = stack[top];
                    double left = stack[top - 1];
                    stack[top - 1] = Double.isFinite(left) && Double.isFinite(right) ? Math.min(left, right) : Double.NaN;
                }
                case OP_MAX -> {
                    top--;
                    double right = stack[top];
                    double left = stack[top - 1];
                    stack[top - 1] = Double.isFinite(left) && Double.isFinite(right) ? Math.max(left, right) : Double.NaN;
                }
                case OP_SAFE_DIV -> {
                    top--;
                    double right = stack[top];
                    double left = stack[top - 1];
                    // Unlike division, a near-zero denominator returns the numerator unchanged:
                    // safe_div(5, 0) is 5.
                    stack[top - 1] = Double.isFinite(left) && Double.isFinite(right)
                            ? Math.abs(right) <= 1e-12 ? left : finiteOrNaN(left / right)
                            : Double.NaN;
                }
                case OP_ASIN -> stack[top - 1] = finiteOrNaN(Math.asin(stack[top - 1]));
                case OP_ACOS -> stack[top - 1] = finiteOrNaN(Math.acos(stack[top - 1]));
                case OP_ATAN -> stack[top - 1] = finiteOrNaN(Math.atan(stack[top - 1]));
                case OP_SINH -> stack[top - 1] = finiteOrNaN(Math.sinh(stack[top - 1]));
                case OP_COSH -> stack[top - 1] = finiteOrNaN(Math.cosh(stack[top - 1]));
                case OP_TANH -> stack[top - 1] = finiteOrNaN(Math.tanh(stack[top - 1]));
                case OP_LOG1P -> stack[top - 1] = finiteOrNaN(Math.log1p(stack[top - 1]));
                case OP_CBRT -> stack[top - 1] = finiteOrNaN(Math.cbrt(stack[top - 1]));
                case OP_CEIL -> stack[top - 1] = finiteOrNaN(Math.ceil(stack[top - 1]));
                case OP_FLOOR -> stack[top - 1] = finiteOrNaN(Math.floor(stack[top - 1]));
                // Slot values pass through finiteOrNaN, so an infinite entry in the caller's
                // vector yields NaN at that leaf.
                case OP_PARAMETER -> stack[top++] = finiteOrNaN(parameters[operands[pc]]);
                case OP_ASINH -> stack[top - 1] = finiteOrNaN(SpecialFunctions.asinh(stack[top - 1]));
                case OP_ACOSH -> stack[top - 1] = finiteOrNaN(SpecialFunctions.acosh(stack[top - 1]));
                case OP_ATANH -> stack[top - 1] = finiteOrNaN(SpecialFunctions.atanh(stack[top - 1]));
                case OP_LOG2 -> stack[top - 1] = finiteOrNaN(SpecialFunctions.log2(stack[top - 1]));
                case OP_LOG10 -> stack[top - 1] = finiteOrNaN(SpecialFunctions.log10(stack[top - 1]));
                case OP_ROUND -> stack[top - 1] = finiteOrNaN(SpecialFunctions.round(stack[top - 1]));
                case OP_TGAMMA -> stack[top - 1] = finiteOrNaN(SpecialFunctions.gamma(stack[top - 1]));
                case OP_LGAMMA -> stack[top - 1] = finiteOrNaN(SpecialFunctions.logGamma(stack[top - 1]));
                case OP_ERF -> stack[top - 1] = finiteOrNaN(SpecialFunctions.erf(stack[top - 1]));
                // These binary functions share one pop-and-apply path through applyBinary, which
                // rejects non-finite inputs first.
                case OP_FMOD, OP_SMALLER, OP_GREATER, OP_EQUAL, OP_DIFFERENT,
                        OP_LOGICAL_OR, OP_LOGICAL_AND, OP_ANALYTIC_QUOTIENT,
                        OP_ATAN2, OP_HYPOT -> {
                    top--;
                    double right = stack[top];
                    stack[top - 1] = applyBinary(opcodes[pc], stack[top - 1], right);
                }
                case OP_EXPM1 -> stack[top - 1] = finiteOrNaN(Math.expm1(stack[top - 1]));
                case OP_ERFC -> stack[top - 1] = finiteOrNaN(SpecialFunctions.erfc(stack[top - 1]));
                case OP_SIGMOID -> stack[top - 1] = finiteOrNaN(SpecialFunctions.sigmoid(stack[top - 1]));
                case OP_SOFTPLUS -> stack[top - 1] = finiteOrNaN(SpecialFunctions.softplus(stack[top - 1]));
                case OP_GAUSSIAN -> stack[top - 1] = finiteOrNaN(SpecialFunctions.gaussian(stack[top - 1]));
                case OP_SINC -> stack[top - 1] = finiteOrNaN(SpecialFunctions.sinc(stack[top - 1]));
                case OP_INV -> {
                    double value = stack[top - 1];
                    // 1/x with x exactly 0 is NaN; a tiny non-zero x can overflow to infinity,
                    // which then also becomes NaN.
                    stack[top - 1] = Double.isFinite(value) && value != 0.0 ? finiteOrNaN(1.0 / value) : Double.NaN;
                }
                case OP_RELU -> stack[top - 1] = finiteOrNaN(Math.max(0.0, stack[top - 1]));
                // Pops third, then second, and leaves first in place, so the three values reach
                // applyTernary in source order.
                case OP_IF_ELSE, OP_CLAMP -> {
                    top--;
                    double third = stack[top];
                    top--;
                    double second = stack[top];
                    stack[top - 1] = applyTernary(opcodes[pc], stack[top - 1], second, third);
                }
                // Reached only by an opcode byte outside the set defined above; TapeCompiler emits
                // only those values.
                default -> throw new IllegalStateException("Unknown compiled expression opcode");
            }
        }
        // After a complete tape only stack[0] is live; the final finiteOrNaN also covers a bare
        // variable expression, whose value no operator has checked.
        return finiteOrNaN(stack[0]);
    }

    public void evaluateAll(
            RegressionDataset dataset,
            double[] destination,
            double[] scratch,
            CancellationToken cancellationToken
    ) {
        Objects.requireNonNull(dataset, "dataset");
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(scratch, "scratch");
        Objects.requireNonNull(cancellationToken, "cancellationToken");
        validateDataset(dataset);
        // All checks run before the first row is written, so a failed check leaves destination
        // untouched.
        if (destination.length < dataset.rowCount()) {
            throw new IllegalArgumentException("Destination must fit every dataset row");
        }
        if (scratch.length < scratchSize) {
            throw new IllegalArgumentException("Scratch buffer requires at least " + scratchSize + " elements");
        }
        for (int i = 0; i < dataset.rowCount(); i++) {
            // Polls the token at rows 0, 256, 512 and so on; a cancellation throws from
            // throwIfCancelled and leaves the earlier rows already written.
            if ((i & 0xFF) == 0) {
                cancellationToken.throwIfCancelled();
            }
            // Row i goes to destination[i]; entries past rowCount are not touched.
            destination[i] = runTape(dataset, i, scratch, parameterValues);
        }
    }

    /** Batch evaluation with the caller's parameter values. */
    public void evaluateAllWithParameters(
            RegressionDataset dataset,
            double[] parameters,
            double[] destination,
            double[] scratch,
            CancellationToken cancellationToken
    ) {
        Objects.requireNonNull(dataset, "dataset");
        Objects.requireNonNull(parameters, "parameters");
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(scratch, "scratch");
        Objects.requireNonNull(cancellationToken, "cancellationToken");
        validateDataset(dataset);
        // Same checks as evaluateAll plus the parameter length; only the first getParameterCount
        // entries of parameters are read.
        checkBuffers(parameters, scratch);
        if (destination.length < dataset.rowCount()) {
            throw new IllegalArgumentException("Destination must fit every dataset row");
        }
        for (int i = 0; i < dataset.rowCount(); i++) {
            if ((i & 0xFF) == 0) {
                cancellationToken.throwIfCancelled();
            }
            destination[i] = runTape(dataset, i, scratch, parameters);
        }
    }

    /**
     * Both arrays may be longer than needed; only their prefixes are used.
     */
    private void checkBuffers(double[] parameters, double[] scratch) {
        if (parameters.length < parameterValues.length) {
            throw new IllegalArgumentException("Parameter vector does not fit every expression parameter");
        }
        if (scratch.length < scratchSize) {
            throw new IllegalArgumentException("Scratch buffer requires at least " + scratchSize + " elements");
        }
    }

    /**
     * Evaluates the value and its gradient with respect to the active
     * parameters. One active parameter uses forward mode, more use reverse
     * mode over the tape.
     */
    public double evaluateDerivative(
            RegressionDataset dataset,
            int row,
            double[] parameters,
            int[] activeParameterIndexes,
            double[] valueScratch,
            double[] derivativeScratch
    ) {
        // Treats every entry of activeParameterIndexes as active. On a finite return, the partial
        // with respect to activeParameterIndexes[k] is in derivativeScratch[k] in both modes;
        // forward mode leaves its single result in cell 0. After a NaN return the scratch contents
        // carry no meaning.
        return evaluateDerivativeCount(
                dataset,
                row,
                parameters,
                activeParameterIndexes,
                activeParameterIndexes.length,
                valueScratch,
                derivativeScratch
        );
    }

    public double evaluateDerivativeCount(
            RegressionDataset dataset,
            int row,
            double[] parameters,
            int[] activeParameterIndexes,
            int activeCount,
            double[] valueScratch,
            double[] derivativeScratch
    ) {
        checkDerivativeArgs(dataset, parameters, activeParameterIndexes, activeCount, valueScratch, derivativeScratch);
        return dispatchDerivative(dataset, row, parameters, activeParameterIndexes, activeCount, valueScratch, derivativeScratch);
    }

    /**
     * The validation contract of {@link #evaluateDerivativeCount}, split out
     * so callers can validate once and then use
     * {@link #evaluateDerivativeSelected}.
     */
    public void checkDerivativeArgs(
            RegressionDataset dataset, double[] parameters, int[] activeParameterIndexes,
            int activeCount, double[] valueScratch, double[] derivativeScratch) {
        Objects.requireNonNull(dataset, "dataset");
        Objects.requireNonNull(parameters, "parameters");
        Objects.requireNonNull(activeParameterIndexes, "activeParameterIndexes");
        Objects.requireNonNull(valueScratch, "valueScratch");
        Objects.requireNonNull(derivativeScratch, "derivativeScratch");
        validateDataset(dataset);
        // Checking valueScratch here tests only scratchSize; the larger size that reverse mode
        // needs is checked next.
        checkBuffers(parameters, valueScratch);
        if (activeCount < 0 || activeCount > activeParameterIndexes.length) {
            throw new IllegalArgumentException("Active parameter count is outside the index buffer");
        }
        int valueSize = scratchSizeFor(activeCount);
        if (valueScratch.length < valueSize) {
            throw new IllegalArgumentException("Value scratch buffer is too small for automatic differentiation");
        }
        int derivativeSize = derivativeScratchSize(activeCount);
        if (derivativeScratch.length < derivativeSize) {
            throw new IllegalArgumentException("Derivative scratch buffer is too small");
        }
        // Duplicate indexes are accepted; in reverse mode each copy receives the same summed
        // partial.
        for (int k = 0; k < activeCount; k++) {
            int index = activeParameterIndexes[k];
            if (index < 0 || index >= parameterValues.length) {
                throw new IllegalArgumentException("Active parameter index is outside the program");
            }
        }
    }

    /**
     * Same as {@link #evaluateDerivativeCount} without validation; callers run
     * {@link #checkDerivativeArgs} first.
     */
    public double evaluateDerivativeSelected(
            RegressionDataset dataset, int row, double[] parameters, int[] activeParameterIndexes,
            int activeCount, double[] valueScratch, double[] derivativeScratch) {
        // Only meaningful after checkDerivativeArgs has accepted the same dataset, buffers and
        // activeCount.
        return dispatchDerivative(
                dataset, row, parameters, activeParameterIndexes, activeCount, valueScratch, derivativeScratch);
    }

    /**
     * Zero active slots is a plain value run; one uses forward mode with a derivative stack; two
     * or more use reverse mode, whose cost is two passes over the tape however many slots are
     * active.
     */
    private double dispatchDerivative(
            RegressionDataset dataset, int row, double[] parameters, int[] activeParameterIndexes,
            int activeCount, double[] valueScratch, double[] derivativeScratch) {
        if (activeCount == 0) {
            return runTape(dataset, row, valueScratch, parameters);
        }
        if (activeCount == 1) {
            return evaluateForwardDerivative(dataset, row, parameters,
                    activeParameterIndexes[0], valueScratch, derivativeScratch);
        }
        return evaluateReverseDerivative(dataset, row, parameters, activeParameterIndexes,
                activeCount, valueScratch, derivativeScratch);
    }

    /**
     * Carries a value stack and a matching derivative stack, where each entry is the derivative of
     * that value with respect to the single active slot, combined per operator by the chain rule.
     * Any non-finite value or derivative ends the run with NaN. Example a * x with a active, a=2,
     * x=3: push (2,1) and (3,0); multiply gives value 6 and derivative 3*1 + 2*0 = 3.
     */
    private double evaluateForwardDerivative(
            RegressionDataset dataset,
            int row,
            double[] parameters,
            int activeIndex,
            double[] values,
            double[] derivatives
    ) {
        int top = 0;
        for (int pc = 0; pc < opcodes.length; pc++) {
            byte opcode = opcodes[pc];
            if (opcode == OP_CONSTANT || opcode == OP_VARIABLE || opcode == OP_PARAMETER) {
                if (opcode == OP_CONSTANT) {
                    values[top] = constants[operands[pc]];
                    derivatives[top] = 0.0;
                } else if (opcode == OP_VARIABLE) {
                    values[top] = dataset.inputValue(operands[pc], row);
                    derivatives[top] = 0.0;
                } else {
                    int index = operands[pc];
                    values[top] = finiteOrNaN(parameters[index]);
                    // Only leaves that read the active slot are seeded with 1; every other leaf
                    // starts with derivative 0.
                    derivatives[top] = activeIndex == index ? 1.0 : 0.0;
                }
                // Unlike runTape, a non-finite constant, input or parameter ends the run at once
                // instead of propagating.
                if (!Double.isFinite(values[top])) {
                    return Double.NaN;
                }
                top++;
                continue;
            }

            // The value and local derivative are taken from the operand before it is overwritten;
            // the local derivative is then scaled by the operand's incoming derivative.
            if (isUnaryOpcode(opcode)) {
                int slot = top - 1;
                double operand = values[slot];
                double result = applyUnary(opcode, operand);
                double derivative = unaryDerivative(opcode, operand, result);
                if (!Double.isFinite(result) || !Double.isFinite(derivative)) {
                    return Double.NaN;
                }
                derivative *= derivatives[slot];
                if (!Double.isFinite(derivative)) {
                    return Double.NaN;
                }
                derivatives[slot] = derivative;
                values[slot] = result;
                continue;
            }

            if (isTernaryOpcode(opcode)) {
                top--;
                int thirdSlot = top;
                top--;
                int secondSlot = top;
                // After the two pops, firstSlot holds the first argument and receives the result,
                // as in runTape.
                int firstSlot = top - 1;
                double first = values[firstSlot];
                double second = values[secondSlot];
                double third = values[thirdSlot];
                double result = applyTernary(opcode, first, second, third);
                double dFirst;
                double dSecond;
                double dThird;
                // if_else passes derivative only through the branch taken, never through the
                // condition. clamp passes it through the lower bound when first is below it,
                // through the upper bound when first is above it, and otherwise through first;
                // clamp(5, 0, 3) returns 3 and takes the upper bound's derivative.
                if (opcode == OP_IF_ELSE) {
                    dFirst = 0.0;
                    dSecond = first != 0.0 ? 1.0 : 0.0;
                    dThird = first == 0.0 ? 1.0 : 0.0;
                } else if (first < second) {
                    dFirst = 0.0;
                    dSecond = 1.0;
                    dThird = 0.0;
                } else if (first > third) {
                    dFirst = 0.0;
                    dSecond = 0.0;
                    dThird = 1.0;
                } else {
                    dFirst = 1.0;
                    dSecond = 0.0;
                    dThird = 0.0;
                }
                // Nested fma computes dFirst*d1 + dSecond*d2 + dThird*d3.
                double dNode = Math.fma(dFirst, derivatives[firstSlot],
                        Math.fma(dSecond, derivatives[secondSlot], dThird * derivatives[thirdSlot]));
                if (!Double.isFinite(result) || !Double.isFinite(dNode)) {
                    return Double.NaN;
                }
                values[firstSlot] = result;
                derivatives[firstSlot] = dNode;
                continue;
            }

            top--;
            int rightSlot = top;
            int leftSlot = top - 1;
            double left = values[leftSlot];
            double right = values[rightSlot];
            double result;
            double dLeft;
            double dRight;
            // Set for a power whose base is at or below zero with an integral exponent; its
            // exponent partial is taken as zero, so the run gives up below if the exponent carries
            // the active slot.
            boolean nonPositiveBase = false;
            switch (opcode) {
                case OP_ADD -> {
                    result = finiteOrNaN(left + right);
                    dLeft = 1.0;
                    dRight = 1.0;
                }
                case OP_SUBTRACT -> {
                    result = finiteOrNaN(left - right);
                    dLeft = 1.0;
                    dRight = -1.0;
                }
                case OP_MULTIPLY -> {
                    result = finiteOrNaN(left * right);
                    dLeft = right;
                    dRight = left;
                }
                case OP_DIVIDE -> {
                    if (!Double.isFinite(left)
                            || !Double.isFinite(right)
                            || Math.abs(right) <= 1e-12) {
                        return Double.NaN;
                    }
                    result = finiteOrNaN(left / right);
                    dLeft = 1.0 / right;
                    dRight = -left / (right * right);
                }
                case OP_MODULO -> {
                    if (!Double.isFinite(left)
                            || !Double.isFinite(right)
                            || Math.abs(right) <= 1e-12) {
                        return Double.NaN;
                    }
                    result = finiteOrNaN(left % right);
                    // For l % r = l - r*trunc(l/r), the partial with respect to r is -trunc(l/r);
                    // ceil for negative quotients and floor otherwise compute trunc. Example 7 %
                    // 2: quotient 3.5, dRight -3; -7 % 2: quotient -3.5, dRight 3.
                    dLeft = 1.0;
                    double quotient = left / right;
                    dRight = quotient < 0.0 ? -Math.ceil(quotient) : -Math.floor(quotient);
                }
                case OP_FMOD -> {
                    // The value comes from applyBinary, which gives NaN for a zero divisor or
                    // non-finite input; that NaN is caught by the finiteness test after the
                    // switch.
                    result = applyBinary(opcode, left, right);
                    dLeft = 1.0;
                    double quotient = left / right;
                    dRight = quotient < 0.0 ? -Math.ceil(quotient) : -Math.floor(quotient);
                }
                case OP_POWER, OP_POW -> {
                    result = finiteOrNaN(Math.pow(left, right));
                    // Positive base: the usual partials r*l^(r-1) and l^r*ln(l). Example 2^3:
                    // dLeft 3*4 = 12, dRight 8*ln 2, about 5.545.
                    if (left > 0.0) {
                        dLeft = right * Math.pow(left, right - 1.0);
                        dRight = result * Math.log(left);
                    } else if (right == Math.rint(right)) {
                        nonPositiveBase = true;
                        dLeft = right == 0.0 ? 0.0 : right * Math.pow(left, right - 1.0);
                        dRight = 0.0;
                    } else {
                        return Double.NaN;
                    }
                }
                case OP_MIN -> {
                    if (!Double.isFinite(left) || !Double.isFinite(right)) {
                        return Double.NaN;
                    }
                    result = Math.min(left, right);
                    // Ties send the derivative to the left input only, so min(a, a) passes it once
                    // rather than twice.
                    dLeft = left <= right ? 1.0 : 0.0;
                    dRight = right < left ? 1.0 : 0.0;
                }
                case OP_MAX -> {
                    if (!Double.isFinite(left) || !Double.isFinite(right)) {
                        return Double.NaN;
                    }
                    result = Math.max(left, right);
                    dLeft = left >= right ? 1.0 : 0.0;
                    dRight = right > left ? 1.0 : 0.0;
                }
                case OP_SMALLER, OP_GREATER, OP_EQUAL, OP_DIFFERENT,
                        OP_LOGICAL_OR, OP_LOGICAL_AND -> {
                    // Comparisons and logic return 0 or 1 and are treated as flat in both inputs.
                    result = applyBinary(opcode, left, right);
                    dLeft = 0.0;
                    dRight = 0.0;
                }
                case OP_SAFE_DIV -> {
                    if (!Double.isFinite(left) || !Double.isFinite(right)) {
                        return Double.NaN;
                    }
                    // Follows runTape's fallback: a near-zero denominator returns the numerator,
                    // so the derivative flows only to the left input.
                    if (Math.abs(right) <= 1e-12) {
                        result = left;
                        dLeft = 1.0;
                        dRight = 0.0;
                    } else {
                        result = finiteOrNaN(left / right);
                        dLeft = 1.0 / right;
                        dRight = -left / (right * right);
                    }
                }
                case OP_ANALYTIC_QUOTIENT -> {
                    result = applyBinary(opcode, left, right);
                    // These are the partials of left / hypot(1, right): 1/d and -left*right/d^3,
                    // with d = hypot(1, right).
                    double denominator = Math.hypot(1.0, right);
                    dLeft = 1.0 / denominator;
                    dRight = -(left / denominator) * (right / denominator) / denominator;
                }
                case OP_ATAN2 -> {
                    result = applyBinary(opcode, left, right);
                    // Partials of atan2(y, x) with y = left: x/(x²+y²) and -y/(x²+y²). At the
                    // origin norm2 is 0, and the resulting NaN is caught after the switch.
                    double norm2 = Math.fma(left, left, right * right);
                    dLeft = right / norm2;
                    dRight = -left / norm2;
                }
                case OP_HYPOT -> {
                    result = applyBinary(opcode, left, right);
                    // At hypot 0 both partials are set to 0 rather than dividing by zero.
                    dLeft = result == 0.0 ? 0.0 : left / result;
                    dRight = result == 0.0 ? 0.0 : right / result;
                }
                default -> throw new IllegalStateException("Unknown compiled binary expression opcode");
            }
            if (!Double.isFinite(result) || !Double.isFinite(dLeft) || !Double.isFinite(dRight)) {
                return Double.NaN;
            }
            // The exponent partial was forced to 0 above, which holds only when the exponent does
            // not depend on the active slot.
            if (nonPositiveBase && derivatives[rightSlot] != 0.0) {
                return Double.NaN;
            }
            // Chain rule for the node: dLeft times the left input's derivative plus dRight times
            // the right's; the result replaces the left slot, which becomes the new top.
            double dNode = Math.fma(dLeft, derivatives[leftSlot], dRight * derivatives[rightSlot]);
            if (!Double.isFinite(dNode)) {
                return Double.NaN;
            }
            derivatives[leftSlot] = dNode;
            values[leftSlot] = result;
        }
        // A complete tape leaves exactly one entry, whose derivative is in derivatives[0].
        return top == 1 ? finiteOrNaN(values[0]) : Double.NaN;
    }

    /**
     * Runs a forward pass that stores each node's value at its tape index, then a backward pass
     * that moves adjoints from the root down to every node, then sums the adjoints of the
     * parameter leaves. values needs one cell per node; derivatives needs activeCount gradient
     * cells followed by one adjoint cell per node.
     */
    private double evaluateReverseDerivative(
            RegressionDataset dataset, int row, double[] parameters,
            int[] activeParameterIndexes, int activeCount,
            double[] values, double[] derivatives
    ) {
        // Forward pass: one value slot per tape node.
        int length = opcodes.length;
        for (int pc = 0; pc < length; pc++) {
            byte opcode = opcodes[pc];
            // Constants are stored without a finiteness test; non-finite variables or parameters
            // end the run with NaN.
            if (opcode == OP_CONSTANT) {
                values[pc] = constants[operands[pc]];
            } else if (opcode == OP_VARIABLE) {
                double value = dataset.inputValue(operands[pc], row);
                if (!Double.isFinite(value)) {
                    return Double.NaN;
                }
                values[pc] = value;
            } else if (opcode == OP_PARAMETER) {
                double value = finiteOrNaN(parameters[operands[pc]]);
                if (!Double.isFinite(value)) {
                    return Double.NaN;
                }
                values[pc] = value;
            } else {
                // leftInputs is set for every non-leaf node; binary and ternary nodes take their
                // further inputs from rightInputs and thirdInputs.
                double left = values[leftInputs[pc]];
                if (isUnaryOpcode(opcode)) {
                    double value = applyUnary(opcode, left);
                    if (!Double.isFinite(value)) {
                        return Double.NaN;
                    }
                    values[pc] = value;
                } else if (isTernaryOpcode(opcode)) {
                    double value = applyTernary(opcode, left, values[rightInputs[pc]], values[thirdInputs[pc]]);
                    if (!Double.isFinite(value)) {
                        return Double.NaN;
                    }
                    values[pc] = value;
                } else {
                    double right = values[rightInputs[pc]];
                    double value;
                    switch (opcode) {
                        case OP_ADD -> value = finiteOrNaN(left + right);
                        case OP_SUBTRACT -> value = finiteOrNaN(left - right);
                        case OP_MULTIPLY -> value = finiteOrNaN(left * right);
                        case OP_DIVIDE -> {
                            if (!Double.isFinite(left) || !Double.isFinite(right)
                                    || Math.abs(right) <= 1e-12) {
                                return Double.NaN;
                            }
                            value = finiteOrNaN(left / right);
                        }
                        case OP_MODULO -> {
                            if (!Double.isFinite(left) || !Double.isFinite(right)
                                    || Math.abs(right) <= 1e-12) {
                                return Double.NaN;
                            }
                            value = finiteOrNaN(left % right);
                        }
                        case OP_POWER, OP_POW -> {
                            // A fractional exponent with a non-positive base is left to the
                            // finiteness test below, or to the backward pass, which returns NaN
                            // for it.
                            value = finiteOrNaN(Math.pow(left, right));
                            // A non-positive base is only differentiable when the exponent holds no active parameter.
                            if (left <= 0.0 && right == Math.rint(right)
                                    && intersectsActive(rightInputs[pc], activeParameterIndexes, activeCount)) {
                                return Double.NaN;
                            }
                        }
                        case OP_FMOD,
                                OP_SMALLER, OP_GREATER, OP_EQUAL, OP_DIFFERENT,
                                OP_LOGICAL_OR, OP_LOGICAL_AND, OP_ANALYTIC_QUOTIENT,
                                OP_ATAN2, OP_HYPOT -> value = applyBinary(opcode, left, right);
                        case OP_MIN -> {
                            if (!Double.isFinite(left) || !Double.isFinite(right)) {
                                return Double.NaN;
                            }
                            value = Math.min(left, right);
                        }
                        case OP_MAX -> {
                            if (!Double.isFinite(left) || !Double.isFinite(right)) {
                                return Double.NaN;
                            }
                            value = Math.max(left, right);
                        }
                        case OP_SAFE_DIV -> {
                            if (!Double.isFinite(left) || !Double.isFinite(right)) {
                                return Double.NaN;
                            }
                            value = Math.abs(right) <= 1e-12
                                    ? left : finiteOrNaN(left / right);
                        }
                        default -> throw new IllegalStateException("Unknown compiled binary expression opcode");
                    }
                    if (!Double.isFinite(value)) {
                        return Double.NaN;
                    }
                    values[pc] = value;
                }
            }
        }

        // Reverse pass: node adjoints are stored after the first activeCount slots.
        int base = activeCount;
        // Seeds the root's adjoint with 1. Each other adjoint cell is written by its node's single
        // consumer, which has a higher tape index and so is visited first; because the tape comes
        // from a tree, every node has exactly one consumer, so setScaled can assign instead of
        // add.
        derivatives[base + length - 1] = 1.0;
        for (int pc = length - 1; pc >= 0; pc--) {
            byte opcode = opcodes[pc];
            // Leaves have no inputs to pass adjoints to; their adjoints are read by the summation
            // loop below.
            if (opcode == OP_CONSTANT || opcode == OP_VARIABLE || opcode == OP_PARAMETER) {
                continue;
            }
            double outDerivative = derivatives[base + pc];
            int leftSlot = leftInputs[pc];
            double leftValue = values[leftSlot];
            if (isUnaryOpcode(opcode)) {
                // unaryDerivative receives both the stored input and output, so formulas written
                // in terms of the result, such as exp, tanh and sigmoid, reuse the forward value.
                if (!setScaled(derivatives, base + leftSlot,
                        unaryDerivative(opcode, leftValue, values[pc]), outDerivative)) {
                    return Double.NaN;
                }
            } else if (isTernaryOpcode(opcode)) {
                int rightSlot = rightInputs[pc];
                int thirdSlot = thirdInputs[pc];
                double rightValue = values[rightSlot];
                double thirdValue = values[thirdSlot];
                double dLeft;
                double dRight;
                double dThird;
                // Same local partials as the forward ternary case, computed from the stored
                // argument values.
                if (opcode == OP_IF_ELSE) {
                    dLeft = 0.0;
                    dRight = leftValue != 0.0 ? 1.0 : 0.0;
                    dThird = leftValue == 0.0 ? 1.0 : 0.0;
                } else if (leftValue < rightValue) {
                    dLeft = 0.0;
                    dRight = 1.0;
                    dThird = 0.0;
                } else if (leftValue > thirdValue) {
                    dLeft = 0.0;
                    dRight = 0.0;
                    dThird = 1.0;
                } else {
                    dLeft = 1.0;
                    dRight = 0.0;
                    dThird = 0.0;
                }
                // All three input adjoints are written, including zeros for branches not taken,
                // because each input node has no other writer.
                if (!setScaled(derivatives, base + leftSlot, dLeft, outDerivative)
                        || !setScaled(derivatives, base + rightSlot, dRight, outDerivative)
                        || !setScaled(derivatives, base + thirdSlot, dThird, outDerivative)) {
                    return Double.NaN;
                }
            } else {
                int rightSlot = rightInputs[pc];
                double rightValue = values[rightSlot];
                double resultValue = values[pc];
                double dLeft;
                double dRight;
                switch (opcode) {
                    case OP_ADD -> {
                        dLeft = 1.0;
                        dRight = 1.0;
                    }
                    case OP_SUBTRACT -> {
                        dLeft = 1.0;
                        dRight = -1.0;
                    }
                    case OP_MULTIPLY -> {
                        dLeft = rightValue;
                        dRight = leftValue;
                    }
                    case OP_DIVIDE -> {
                        dLeft = 1.0 / rightValue;
                        dRight = -leftValue / (rightValue * rightValue);
                    }
                    case OP_MODULO -> {
                        dLeft = 1.0;
                        double quotient = leftValue / rightValue;
                        dRight = quotient < 0.0 ? -Math.ceil(quotient) : -Math.floor(quotient);
                    }
                    case OP_FMOD -> {
                        dLeft = 1.0;
                        double quotient = leftValue / rightValue;
                        dRight = quotient < 0.0 ? -Math.ceil(quotient) : -Math.floor(quotient);
                    }
                    // Same power rules as forward mode; a non-positive base with an active slot in
                    // an integral exponent was already rejected in the forward pass, so zeroing
                    // dRight does not affect any active partial.
                    case OP_POWER, OP_POW -> {
                        if (leftValue > 0.0) {
                            dLeft = rightValue * Math.pow(leftValue, rightValue - 1.0);
                            dRight = resultValue * Math.log(leftValue);
                        } else if (rightValue == Math.rint(rightValue)) {
                            dLeft = rightValue == 0.0 ? 0.0
                                    : rightValue * Math.pow(leftValue, rightValue - 1.0);
                            dRight = 0.0;
                        } else {
                            return Double.NaN;
                        }
                    }
                    case OP_MIN -> {
                        dLeft = leftValue <= rightValue ? 1.0 : 0.0;
                        dRight = rightValue < leftValue ? 1.0 : 0.0;
                    }
                    case OP_MAX -> {
                        dLeft = leftValue >= rightValue ? 1.0 : 0.0;
                        dRight = rightValue > leftValue ? 1.0 : 0.0;
                    }
                    // Piecewise-constant in both inputs.
                    case OP_SMALLER, OP_GREATER, OP_EQUAL, OP_DIFFERENT,
                            OP_LOGICAL_OR, OP_LOGICAL_AND -> {
                        dLeft = 0.0;
                        dRight = 0.0;
                    }
                    case OP_SAFE_DIV -> {
                        if (Math.abs(rightValue) <= 1e-12) {
                            dLeft = 1.0;
                            dRight = 0.0;
                        } else {
                            dLeft = 1.0 / rightValue;
                            dRight = -leftValue / (rightValue * rightValue);
                        }
                    }
                    case OP_ANALYTIC_QUOTIENT -> {
                        double denominator = Math.hypot(1.0, rightValue);
                        dLeft = 1.0 / denominator;
                        dRight = -(leftValue / denominator) * (rightValue / denominator) / denominator;
                    }
                    case OP_ATAN2 -> {
                        double norm2 = Math.fma(leftValue, leftValue, rightValue * rightValue);
                        dLeft = rightValue / norm2;
                        dRight = -leftValue / norm2;
                    }
                    case OP_HYPOT -> {
                        dLeft = resultValue == 0.0 ? 0.0 : leftValue / resultValue;
                        dRight = resultValue == 0.0 ? 0.0 : rightValue / resultValue;
                    }
                    default -> throw new IllegalStateException("Unknown compiled binary expression opcode");
                }
                if (!setScaled(derivatives, base + leftSlot, dLeft, outDerivative)
                        || !setScaled(derivatives, base + rightSlot, dRight, outDerivative)) {
                    return Double.NaN;
                }
            }
        }
        // Sum the adjoints of every tape node that reads each active parameter.
        for (int k = 0; k < activeCount; k++) {
            int parameter = activeParameterIndexes[k];
            double total = 0.0;
            for (int node = parameterHeads[parameter]; node >= 0; node = previousParameterNodes[node]) {
                total += derivatives[base + node];
                if (!Double.isFinite(total)) {
                    return Double.NaN;
                }
            }
            derivatives[k] = total;
        }
        // The root is the last tape node, so its stored value is the expression value.
        return finiteOrNaN(values[length - 1]);
    }

    /**
     * Tests whether any active slot lies in the half-open slot range under node pc. Example: a
     * node over slots [2, 5) with active slots {0, 4} returns true, because 2 <= 4 < 5. A node
     * with no slots keeps Integer.MAX_VALUE as its first entry and returns false at once.
     */
    private boolean intersectsActive(int pc, int[] activeParameterIndexes, int activeCount) {
        int first = firstParameters[pc];
        int last = lastParameters[pc];
        if (first == Integer.MAX_VALUE) {
            return false;
        }
        for (int k = 0; k < activeCount; k++) {
            int index = activeParameterIndexes[k];
            if (index >= first && index < last) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the local derivative times the outgoing adjoint into slot, overwriting it, and
     * reports false for a non-finite product so the caller can return NaN.
     */
    private static boolean setScaled(double[] target, int slot, double localDerivative, double outDerivative) {
        double dChild = localDerivative * outDerivative;
        if (!Double.isFinite(dChild)) {
            return false;
        }
        target[slot] = dChild;
        return true;
    }

    /**
     * Decides how many inputs a node has in TapeInputs and in both derivative modes: every opcode
     * that is not a leaf, not listed here and not ternary is treated as binary, so this list must
     * match the cases of applyUnary and unaryDerivative.
     */
    private static boolean isUnaryOpcode(byte opcode) {
        return switch (opcode) {
            case OP_UNARY_PLUS, OP_NEGATE, OP_SIN, OP_COS, OP_TAN, OP_ASIN,
                    OP_ACOS, OP_ATAN, OP_SINH, OP_COSH, OP_TANH,
                    OP_EXP, OP_SAFE_EXP, OP_LOG, OP_SAFE_LOG, OP_LOG2, OP_LOG10,
                    OP_LOG1P, OP_SQRT, OP_SAFE_SQRT, OP_CBRT, OP_ABS, OP_SIGN,
                    OP_SQUARE, OP_CUBE, OP_ASINH, OP_ACOSH, OP_ATANH, OP_CEIL, OP_FLOOR,
                    OP_ROUND, OP_TGAMMA, OP_LGAMMA, OP_ERF, OP_EXPM1, OP_ERFC,
                    OP_INV, OP_SIGMOID, OP_SOFTPLUS, OP_RELU, OP_SINC, OP_GAUSSIAN -> true;
            default -> false;
        };
    }

    private static boolean isTernaryOpcode(byte opcode) {
        return opcode == OP_IF_ELSE || opcode == OP_CLAMP;
    }

    /**
     * Value half of the derivative evaluators; non-finite input is rejected first, so cases such
     * as ceil, abs and relu need no further check. Each case gives the same value as runTape's
     * inline code for finite input.
     */
    private static double applyUnary(byte opcode, double value) {
        if (!Double.isFinite(value)) {
            return Double.NaN;
        }
        return switch (opcode) {
            case OP_UNARY_PLUS -> value;
            case OP_NEGATE -> finiteOrNaN(-value);
            case OP_CEIL -> Math.ceil(value);
            case OP_FLOOR -> Math.floor(value);
            case OP_ROUND -> SpecialFunctions.round(value);
            case OP_EXP -> finiteOrNaN(Math.exp(value));
            case OP_SAFE_EXP -> finiteOrNaN(Math.exp(Math.clamp(value, -60.0, 60.0)));
            case OP_LOG -> value > 0.0 ? Math.log(value) : Double.NaN;
            case OP_SAFE_LOG -> finiteOrNaN(Math.log(Math.abs(value) + 1e-12));
            case OP_SIN -> finiteOrNaN(Math.sin(value));
            case OP_COS -> finiteOrNaN(Math.cos(value));
            case OP_TAN -> finiteOrNaN(Math.tan(value));
            case OP_SQRT -> value >= 0.0 ? Math.sqrt(value) : Double.NaN;
            case OP_SAFE_SQRT -> Math.sqrt(Math.abs(value));
            case OP_CBRT -> finiteOrNaN(Math.cbrt(value));
            case OP_ABS -> Math.abs(value);
            case OP_SIGN -> Math.signum(value);
            case OP_SQUARE -> finiteOrNaN(value * value);
            case OP_CUBE -> finiteOrNaN(value * value * value);
            case OP_ASIN -> finiteOrNaN(Math.asin(value));
            case OP_ACOS -> finiteOrNaN(Math.acos(value));
            case OP_ATAN -> finiteOrNaN(Math.atan(value));
            case OP_SINH -> finiteOrNaN(Math.sinh(value));
            case OP_COSH -> finiteOrNaN(Math.cosh(value));
            case OP_TANH -> finiteOrNaN(Math.tanh(value));
            case OP_ASINH -> finiteOrNaN(SpecialFunctions.asinh(value));
            case OP_ACOSH -> finiteOrNaN(SpecialFunctions.acosh(value));
            case OP_ATANH -> finiteOrNaN(SpecialFunctions.atanh(value));
            case OP_LOG1P -> finiteOrNaN(Math.log1p(value));
            case OP_LOG2 -> finiteOrNaN(SpecialFunctions.log2(value));
            case OP_LOG10 -> finiteOrNaN(SpecialFunctions.log10(value));
            case OP_TGAMMA -> finiteOrNaN(SpecialFunctions.gamma(value));
            case OP_LGAMMA -> finiteOrNaN(SpecialFunctions.logGamma(value));
            case OP_ERF -> finiteOrNaN(SpecialFunctions.erf(value));
            case OP_EXPM1 -> finiteOrNaN(Math.expm1(value));
            case OP_ERFC -> finiteOrNaN(SpecialFunctions.erfc(value));
            case OP_INV -> value == 0.0 ? Double.NaN : finiteOrNaN(1.0 / value);
            case OP_SIGMOID -> finiteOrNaN(SpecialFunctions.sigmoid(value));
            case OP_SOFTPLUS -> finiteOrNaN(SpecialFunctions.softplus(value));
            case OP_RELU -> Math.max(0.0, value);
            case OP_SINC -> finiteOrNaN(SpecialFunctions.sinc(value));
            case OP_GAUSSIAN -> finiteOrNaN(SpecialFunctions.gaussian(value));
            default -> throw new IllegalStateException("Unknown compiled unary expression opcode");
        };
    }

    /**
     * Local derivative of each unary op at the input value, with the result already computed
     * passed in so that exp, tan, tanh, sigmoid and others reuse it. Where the function has no
     * finite derivative, such as sqrt or cbrt at 0, it returns NaN or infinity, which callers turn
     * into a NaN result; piecewise-constant ops return 0.
     */
    private static double unaryDerivative(byte opcode, double value, double result) {
        return switch (opcode) {
            case OP_UNARY_PLUS -> 1.0;
            case OP_NEGATE -> -1.0;
            case OP_CEIL, OP_FLOOR, OP_ROUND -> 0.0;
            case OP_EXP -> result;
            // Outside (-60, 60) the clamp holds the value fixed, so the derivative is 0.
            case OP_SAFE_EXP -> value > -60.0 && value < 60.0 ? result : 0.0;
            case OP_LOG -> 1.0 / value;
            // At exactly 0 the derivative is set to 0; elsewhere it is sign(x)/(|x| + 1e-12), e.g.
            // -1/(2 + 1e-12) at x = -2.
            case OP_SAFE_LOG -> value == 0.0 ? 0.0 : Math.copySign(1.0, value) / (Math.abs(value) + 1e-12);
            case OP_SIN -> Math.cos(value);
            case OP_COS -> -Math.sin(value);
            case OP_TAN -> 1.0 + result * result;
            case OP_SQRT -> result == 0.0 ? Double.NaN : 0.5 / result;
            // sqrt(|x|) has derivative sign(x)/(2*sqrt(|x|)); copySign supplies the sign, and a
            // zero result gives 0 instead of infinity.
            case OP_SAFE_SQRT -> result == 0.0 ? 0.0 : Math.copySign(0.5 / result, value);
            case OP_CBRT -> result == 0.0 ? Double.NaN : 1.0 / (3.0 * result * result);
            // signum gives 0 at x = 0, which serves as the derivative of abs there.
            case OP_ABS -> Math.signum(value);
            case OP_SIGN -> 0.0;
            case OP_SQUARE -> 2.0 * value;
            case OP_CUBE -> 3.0 * value * value;
            case OP_ASIN -> 1.0 / Math.sqrt(1.0 - value * value);
            case OP_ACOS -> -1.0 / Math.sqrt(1.0 - value * value);
            case OP_ATAN -> 1.0 / (1.0 + value * value);
            case OP_SINH -> Math.cosh(value);
            case OP_COSH -> Math.sinh(value);
            case OP_TANH -> 1.0 - result * result;
            case OP_ASINH -> 1.0 / Math.hypot(value, 1.0);
            case OP_ACOSH -> 1.0 / (Math.sqrt(value - 1.0) * Math.sqrt(value + 1.0));
            case OP_ATANH -> 1.0 / (1.0 - value * value);
            case OP_LOG1P -> 1.0 / (1.0 + value);
            case OP_LOG2 -> 1.0 / (value * Math.log(2.0));
            case OP_LOG10 -> 1.0 / (value * Math.log(10.0));
            case OP_TGAMMA -> result * SpecialFunctions.digamma(value);
            case OP_LGAMMA -> SpecialFunctions.digamma(value);
            case OP_ERF -> SpecialFunctions.erfKernel(value);
            case OP_EXPM1 -> result + 1.0;
            case OP_ERFC -> -SpecialFunctions.erfKernel(value);
            case OP_INV -> -1.0 / (value * value);
            case OP_SIGMOID -> result * (1.0 - result);
            case OP_SOFTPLUS -> SpecialFunctions.sigmoid(value);
            case OP_RELU -> value > 0.0 ? 1.0 : 0.0;
            case OP_SINC -> SpecialFunctions.sincDerivative(value);
            case OP_GAUSSIAN -> result == 0.0 ? 0.0 : -2.0 * value * result;
            default -> throw new IllegalStateException("Unknown compiled unary expression opcode");
        };
    }

    /**
     * Shared by runTape and both derivative modes for the binary functions; comparisons and logic
     * return exactly 1.0 or 0.0 and treat any non-zero value as true.
     */
    private static double applyBinary(byte opcode, double left, double right) {
        if (!Double.isFinite(left) || !Double.isFinite(right)) {
            return Double.NaN;
        }
        return switch (opcode) {
            // fmod rejects only an exact zero divisor, whereas the % operator rejects any divisor
            // within 1e-12 of zero.
            case OP_FMOD -> right == 0.0 ? Double.NaN : finiteOrNaN(left % right);
            case OP_SMALLER -> left < right ? 1.0 : 0.0;
            case OP_GREATER -> left > right ? 1.0 : 0.0;
            case OP_EQUAL -> left == right ? 1.0 : 0.0;
            case OP_DIFFERENT -> left != right ? 1.0 : 0.0;
            case OP_LOGICAL_OR -> left != 0.0 || right != 0.0 ? 1.0 : 0.0;
            case OP_LOGICAL_AND -> left != 0.0 && right != 0.0 ? 1.0 : 0.0;
            case OP_ANALYTIC_QUOTIENT -> finiteOrNaN(SpecialFunctions.analyticQuotient(left, right));
            case OP_ATAN2 -> finiteOrNaN(Math.atan2(left, right));
            case OP_HYPOT -> finiteOrNaN(Math.hypot(left, right));
            default -> throw new IllegalStateException("Unknown compiled binary function opcode");
        };
    }

    /**
     * All three arguments must be finite, including the branch not taken. if_else selects second
     * when first is non-zero. clamp(value, low, high) gives NaN when low > high; otherwise
     * clamp(5, 0, 3) = 3 and clamp(-1, 0, 3) = 0.
     */
    private static double applyTernary(byte opcode, double first, double second, double third) {
        if (!Double.isFinite(first) || !Double.isFinite(second) || !Double.isFinite(third)) {
            return Double.NaN;
        }
        return switch (opcode) {
            case OP_IF_ELSE -> first != 0.0 ? second : third;
            case OP_CLAMP -> second <= third ? Math.max(second, Math.min(third, first)) : Double.NaN;
            default -> throw new IllegalStateException("Unknown compiled ternary function opcode");
        };
    }

    private void validateDataset(RegressionDataset dataset) {
        // Identity checks come first: the compile dataset and the last accepted dataset skip the
        // comparison entirely.
        if (dataset == schema || dataset == checkedDataset) {
            return;
        }
        // Compatibility includes variable order, names, and the named constant values,
        // since evaluation reads inputs by position.
        if (dataset.variableCount() != variableNames.length) {
            throw schemaMismatch();
        }
        for (int i = 0; i < variableNames.length; i++) {
            if (!variableNames[i].equals(dataset.variableName(i))) {
                throw schemaMismatch();
            }
        }
        // Only named constants used at compile time are compared, by raw bits, so 0.0 and -0.0
        // count as different; further constants in the dataset are ignored.
        for (Map.Entry<String, Double> constant : namedConstants.entrySet()) {
            if (Double.doubleToLongBits(dataset.constantValue(constant.getKey()))
                    != Double.doubleToLongBits(constant.getValue())) {
                throw schemaMismatch();
            }
        }
        // Caches the accepted dataset, replacing any earlier one.
        checkedDataset = dataset;
    }

    private static IllegalArgumentException schemaMismatch() {
        return new IllegalArgumentException("Compiled expression cannot be evaluated against an incompatible variable or named-constant schema");
    }

    /**
     * Maps both infinities and NaN to NaN, the single failure value every evaluator returns.
     */
    private static double finiteOrNaN(double value) {
        return Double.isFinite(value) ? value : Double.NaN;
    }

    /**
     * Bit finalizer: two xor-shift-multiply rounds and a final xor-shift, so a change in any input
     * bit spreads across the result. Used for each hash step, the final digest and the per-slot
     * fingerprints.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58_476D_1CE4_E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D0_49BB_1331_11EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Mutable counter shared through the recursive walks of extractParameters and withParameters;
     * it ends at the number of slots consumed.
     */
    private static final class ParameterCursor {
        private int position;
    }

    /** Role of a parameter slot as reported by getParameterRole. */
    public enum ParameterRole {
        GENERIC,
        PERIODIC_FREQUENCY,
        PERIODIC_PHASE
    }

    /**
     * Recomputes tapeHash without building a tape: it walks the tree in the compiler's postfix
     * order and mixes in each instruction the compiler would emit, with opCount as the tape index,
     * so each fold and slot decision of TapeCompiler has to be reproduced here or the two hashes
     * diverge.
     */
    private static final class ExpressionFingerprint {
        private final RegressionDataset dataset;
        /**
         * Same start value as tapeHash; slotCount numbers parameter slots in leaf order, like
         * addParameter.
         */
        private long hash = 0xCBF2_9CE4_8422_2325L;
        private int opCount;
        private int slotCount;

        private ExpressionFingerprint(RegressionDataset dataset) {
            this.dataset = dataset;
        }

        private void hashExpression(Expression expression, boolean asParameter) {
            switch (expression) {
                case ConstantExpression constant -> {
                    if (asParameter) {
                        // Only the slot number is hashed, never the literal's value, matching
                        // tapeHash's OP_PARAMETER operand.
                        mixIn(OP_PARAMETER, slotCount++);
                    } else {
                        mixIn(OP_CONSTANT, Double.doubleToLongBits(constant.value()));
                    }
                }
                case NamedConstantExpression named -> {
                    // Named constants are hashed by their dataset value, so one expression hashes
                    // differently against datasets whose constant values differ.
                    double value = dataset.constantValue(named.name());
                    if (!Double.isFinite(value)) {
                        throw new IllegalArgumentException(
                                "Unknown named constant in compiled expression: " + named.name());
                    }
                    mixIn(OP_CONSTANT, Double.doubleToLongBits(value));
                }
                case VariableExpression variable -> {
                    if (!dataset.hasVariable(variable.name())) {
                        throw new IllegalArgumentException(
                                "Unknown variable in compiled expression: " + variable.name());
                    }
                    mixIn(OP_VARIABLE, dataset.indexOf(variable.name()));
                }
                case UnaryExpression unary -> {
                    hashExpression(unary.operand(), true);
                    mixIn(unary.operator() == UnaryOperator.POSITIVE ? OP_UNARY_PLUS : OP_NEGATE, 0);
                }
                case BinaryExpression binary -> {
                    // Mirror the tape compiler's square and cube peepholes.
                    if (binary.operator() == BinaryOperator.MULTIPLY
                            && binary.left() instanceof VariableExpression leftV
                            && binary.right() instanceof VariableExpression rightV
                            && leftV.name().equals(rightV.name())) {
                        hashExpression(binary.left(), true);
                        mixIn(OP_SQUARE, 0);
                    } else if (binary.operator() == BinaryOperator.POWER && powerOpcode(binary.right()) != 0) {
                        hashExpression(binary.left(), true);
                        mixIn(powerOpcode(binary.right()), 0);
                    } else {
                        hashExpression(binary.left(), true);
                        // Exponents that do not fold hash a top-level literal as a constant value,
                        // matching compileNode's non-parameterized exponent.
                        hashExpression(binary.right(), binary.operator() != BinaryOperator.POWER);
                        mixIn(TapeCompiler.binaryOpcode(binary.operator()), 0);
                    }
                }
                case FunctionExpression function -> {
                    BuiltInFunction builtIn = BuiltInFunction.find(function.functionName())
                            .orElseThrow(() -> new IllegalArgumentException(
                                    "Custom functions cannot be compiled: " + function.functionName()));
                    if (builtIn == BuiltInFunction.POW
                            && function.arguments().size() == 2
                            && powerOpcode(function.arguments().get(1)) != 0) {
                        // The tape compiler emits the base followed by SQUARE or CUBE.
                        hashExpression(function.arguments().getFirst(), true);
                        mixIn(powerOpcode(function.arguments().get(1)), 0);
                    } else {
                        // Only the second argument of pow is walked with asParameter false.
                        for (int i = 0; i < function.arguments().size(); i++) {
                            hashExpression(function.arguments().get(i),
                                    builtIn != BuiltInFunction.POW || i != 1);
                        }
                        mixIn(TapeCompiler.functionOpcode(builtIn), 0);
                    }
                }
                case HistoryFunctionExpression ignored -> throw new IllegalArgumentException(
                        "History expressions are not supported");
                case HistoryExpression ignored -> throw new IllegalArgumentException(
                        "History expressions are not supported");
                case TemplatePlaceholderExpression ignored -> throw new IllegalArgumentException(
                        "Template placeholders are not supported");
            }
        }

        /**
         * OP_SQUARE or OP_CUBE where the tape compiler folds this exponent, a literal or named
         * constant of 2 or 3 that it pools as OP_CONSTANT, else 0.
         */
        private byte powerOpcode(Expression exponent) {
            double value = switch (exponent) {
                case ConstantExpression constant -> constant.value();
                case NamedConstantExpression named -> dataset.constantValue(named.name());
                // Any other exponent, including a compound one that evaluates to 2, gives NaN here
                // and so no fold, matching the compiler's test of a single preceding OP_CONSTANT.
                default -> Double.NaN;
            };
            return value == 2.0 ? OP_SQUARE : value == 3.0 ? OP_CUBE : 0;
        }

        private void mixIn(byte opcode, long operand) {
            // Same accumulation as tapeHash.
            hash = (hash ^ mix(((long) opcode << 56) ^ operand ^ opCount)) * 0x0000_0100_0000_01B3L;
            // opCount advances after mixing, so the first step uses index 0, as tapeHash's loop
            // does.
            opCount++;
        }

        private long digest() {
            // Folds in the instruction count, like tapeHash's final mix with the tape length.
            return mix(hash ^ opCount);
        }
    }

    /**
     * Single-use builder: compileRoot emits postfix instructions into growable arrays while
     * tracking the stack depth they would produce, and buildProgram trims the arrays and creates
     * the program. Each compileNode call returns a Dependency summary of the slots under that
     * subtree, which combine and combineFunction fold upward into the slot classifications.
     */
    private static final class TapeCompiler {
        private final RegressionDataset dataset;
        /**
         * Named constants in first-use order with the value read from the dataset; validateDataset
         * later compares other datasets against these.
         */
        private final Map<String, Double> namedConstants = new LinkedHashMap<>();
        /**
         * Initial capacities; append, addConstant and addParameter double them when full.
         */
        private byte[] opcodes = new byte[32];
        private int[] operands = new int[32];
        private double[] constants = new double[16];
        private double[] parameterValues = new double[16];
        private int tapeLength;
        private int constantCount;
        private int parameterCount;
        /**
         * stackDepth is the number of values the emitted tape would leave on the stack; its
         * maximum becomes scratchSize.
         */
        private int stackDepth;
        private int maxStackDepth;
        private Dependency result;

        private TapeCompiler(RegressionDataset dataset) {
            this.dataset = dataset;
        }

        private Dependency compileRoot(Expression expression) {
            result = compileNode(expression, true);
            return result;
        }

        private Dependency compileNode(Expression expression, boolean parameterized) {
            return switch (expression) {
                // parameterized is false only for a literal directly in exponent position; such
                // literals go to the constant pool, where emitBinary can fold exponents 2 and 3.
                case ConstantExpression constant -> parameterized
                        ? Dependency.ofParameter(addParameter(constant.value()))
                        : addConstant(constant.value());
                case NamedConstantExpression named -> {
                    double value = dataset.constantValue(named.name());
                    if (!Double.isFinite(value)) {
                        throw new IllegalArgumentException(
                                "Unknown named constant in compiled expression: " + named.name());
                    }
                    // Records the name even when a later power fold drops its constant, so the
                    // schema check still covers it.
                    namedConstants.put(named.name(), value);
                    yield addConstant(value);
                }
                case VariableExpression variable -> {
                    if (!dataset.hasVariable(variable.name())) {
                        throw new IllegalArgumentException(
                                "Unknown variable in compiled expression: " + variable.name());
                    }
                    emit(OP_VARIABLE, dataset.indexOf(variable.name()));
                    yield Dependency.ofVariable();
                }
                case UnaryExpression unary -> {
                    // Unary operators pass the operand's summary through unchanged: negation
                    // changes neither a slot's affine nor its linear status.
                    Dependency operand = compileNode(unary.operand(), true);
                    emitUnary(unary.operator() == UnaryOperator.POSITIVE ? OP_UNARY_PLUS : OP_NEGATE);
                    yield operand;
                }
                case BinaryExpression binary -> {
                    Dependency left = compileNode(binary.left(), true);
                    // Left is compiled before right, fixing the slot order that extractParameters
                    // and withParameters reproduce.
                    Dependency right = compileNode(binary.right(),
                            binary.operator() != BinaryOperator.POWER);
                    emitBinary(binaryOpcode(binary.operator()));
                    yield combine(binary.operator(), left, right);
                }
                case FunctionExpression function -> {
                    BuiltInFunction builtIn = BuiltInFunction.find(function.functionName())
                            .orElseThrow(() -> new IllegalArgumentException(
                                    "Custom functions cannot be compiled: " + function.functionName()));
                    Dependency dependency = null;
                    // Arguments are compiled in order and their summaries merged left to right.
                    for (int i = 0; i < function.arguments().size(); i++) {
                        Dependency argument = compileNode(function.arguments().get(i),
                                builtIn != BuiltInFunction.POW || i != 1);
                        dependency = dependency == null
                                ? argument : Dependency.merge(dependency, argument);
                    }
                    // Arity decides how many stack values the opcode consumes: 1, 2, or otherwise
                    // 3.
                    if (builtIn.arity() == 1) {
                        emitUnary(functionOpcode(builtIn));
                    } else if (builtIn.arity() == 2) {
                        emitBinary(functionOpcode(builtIn));
                    } else {
                        emitTernary(functionOpcode(builtIn));
                    }
                    yield combineFunction(builtIn, dependency);
                }
                case HistoryFunctionExpression ignored -> throw new IllegalArgumentException(
                        "History expressions are not supported");
                case HistoryExpression ignored -> throw new IllegalArgumentException(
                        "History expressions are not supported");
                case TemplatePlaceholderExpression ignored -> throw new IllegalArgumentException(
                        "Template placeholders are not supported");
            };
        }

        private CompiledProgram buildProgram() {
            // A complete expression leaves exactly one value; any other depth means an opcode
            // consumed the wrong number of inputs.
            if (stackDepth != 1 || tapeLength == 0) {
                throw new IllegalStateException("Compiled expression did not produce one result");
            }
            if (result == null) {
                throw new IllegalStateException("Compiled expression metadata is missing");
            }
            // dependent holds every slot some operator marked non-affine; the nonlinear indexes
            // are exactly these, and the affine ones are the rest. Example a * b + c: the product
            // makes b dependent, so affine is {0, 2} and nonlinear is {1}.
            BitSet dependent = (BitSet) result.dependent.clone();
            // Affine slots: every parameter not marked dependent.
            BitSet affineSet = new BitSet(parameterCount);
            affineSet.set(0, parameterCount);
            affineSet.andNot(dependent);
            BitSet linearSet = (BitSet) result.linearSet.clone();
            // Linear slots are limited to affine ones.
            linearSet.and(affineSet);
            return new CompiledProgram(
                    Arrays.copyOf(opcodes, tapeLength),
                    Arrays.copyOf(operands, tapeLength),
                    Arrays.copyOf(constants, constantCount),
                    Arrays.copyOf(parameterValues, parameterCount),
                    affineSet.stream().toArray(),
                    dependent.stream().toArray(),
                    linearSet,
                    result.frequencySet,
                    result.phaseSet,
                    tapeHash(
                            Arrays.copyOf(opcodes, tapeLength),
                            Arrays.copyOf(operands, tapeLength),
                            Arrays.copyOf(constants, constantCount)
                    ),
                    result.smooth,
                    result.trigonometric,
                    maxStackDepth,
                    dataset,
                    dataset.getVariableNames().toArray(String[]::new),
                    Map.copyOf(namedConstants)
            );
        }

        /**
         * Appends to the pool without removing duplicates, so equal literals get separate entries;
         * each call pushes one OP_CONSTANT.
         */
        private Dependency addConstant(double value) {
            if (constantCount == constants.length) {
                constants = Arrays.copyOf(constants, constants.length << 1);
            }
            int index = constantCount++;
            constants[index] = value;
            emit(OP_CONSTANT, index);
            return Dependency.ofConstant();
        }

        /**
         * Each parameterized literal gets a new slot in visiting order, even when values repeat;
         * the slot number is also the OP_PARAMETER operand.
         */
        private int addParameter(double value) {
            if (parameterCount == parameterValues.length) {
                parameterValues = Arrays.copyOf(parameterValues, parameterValues.length << 1);
            }
            int index = parameterCount++;
            parameterValues[index] = value;
            emit(OP_PARAMETER, index);
            return index;
        }

        private void emit(byte opcode, int operand) {
            append(opcode, operand);
            stackDepth++;
            maxStackDepth = Math.max(maxStackDepth, stackDepth);
        }

        /**
         * Unary ops replace the top value, so the depth is unchanged.
         */
        private void emitUnary(byte opcode) {
            if (stackDepth < 1) {
                throw new IllegalStateException("Unary instruction has no operand");
            }
            append(opcode, 0);
        }

        private void emitBinary(byte opcode) {
            if (stackDepth < 2) {
                throw new IllegalStateException("Binary instruction has too few operands");
            }
            // Folds x * x when the last two instructions read the same variable: the second read
            // is dropped and SQUARE is applied to the first. Example: [VAR 0, VAR 0] becomes [VAR
            // 0, SQUARE].
            if (opcode == OP_MULTIPLY
                    && tapeLength >= 2
                    && opcodes[tapeLength - 1] == OP_VARIABLE
                    && opcodes[tapeLength - 2] == OP_VARIABLE
                    && operands[tapeLength - 1] == operands[tapeLength - 2]) {
                tapeLength--;
                stackDepth--;
                emitUnary(OP_SQUARE);
                return;
            }
            // Powers by a constant 2 or 3 become SQUARE or CUBE, mirrored by ExpressionFingerprint.
            if ((opcode == OP_POWER || opcode == OP_POW)
                    && tapeLength >= 1 && opcodes[tapeLength - 1] == OP_CONSTANT) {
                int index = operands[tapeLength - 1];
                double exponent = constants[index];
                if (exponent == 2.0 || exponent == 3.0) {
                    tapeLength--;
                    stackDepth--;
                    // The pool entry is released only when it is the newest, which holds here
                    // because addConstant emits its OP_CONSTANT right after adding the entry.
                    if (index == constantCount - 1) {
                        constantCount--;
                    }
                    emitUnary(exponent == 2.0 ? OP_SQUARE : OP_CUBE);
                    return;
                }
            }
            // Binary ops pop two values and push one, a net depth change of -1.
            append(opcode, 0);
            stackDepth--;
        }

        private void emitTernary(byte opcode) {
            if (stackDepth < 3) {
                throw new IllegalStateException("Ternary instruction has too few operands");
            }
            append(opcode, 0);
            stackDepth -= 2;
        }

        /**
         * Grows opcodes and operands together, so both arrays keep the same length.
         */
        private void append(byte opcode, int operand) {
            if (tapeLength == opcodes.length) {
                opcodes = Arrays.copyOf(opcodes, opcodes.length << 1);
                operands = Arrays.copyOf(operands, operands.length << 1);
            }
            opcodes[tapeLength] = opcode;
            operands[tapeLength] = operand;
            tapeLength++;
        }

        private static byte binaryOpcode(BinaryOperator operator) {
            return switch (operator) {
                case ADD -> OP_ADD;
                case SUBTRACT -> OP_SUBTRACT;
                case MULTIPLY -> OP_MULTIPLY;
                case DIVIDE -> OP_DIVIDE;
                case MODULO -> OP_MODULO;
                case POWER -> OP_POWER;
            };
        }

        /**
         * Starts from the union of both sides and then applies the operator's rule. Example a * x
         * + b: in a * x the right side reads a variable, so a leaves linearSet; the sum keeps b
         * linear; no slot is dependent, so both are affine and only b is linear.
         */
        private static Dependency combine(BinaryOperator operator, Dependency left, Dependency right) {
            Dependency result = Dependency.merge(left, right);
            switch (operator) {
                case ADD, SUBTRACT -> {
                    // Sums keep the merged dependency unchanged.
                }
                case MULTIPLY -> {
                    // The smaller active side of a product becomes dependent.
                    BitSet leftSet = left.activeSet();
                    BitSet rightSet = right.activeSet();
                    // When both sides hold active slots, the side with fewer becomes dependent,
                    // and a tie picks the right side: (a + b) * c makes c dependent, a * b makes b
                    // dependent.
                    if (!leftSet.isEmpty() && !rightSet.isEmpty()) {
                        result.dependent.or(leftSet.cardinality() >= rightSet.cardinality()
                                ? rightSet : leftSet);
                    }
                    // readsVariable is set by ofVariable and kept by merge, so it is true for any
                    // subtree that reads a dataset variable. A parameter multiplied by such a
                    // factor leaves linearSet; in a * x, a is removed.
                    if (right.readsVariable) {
                        result.linearSet.andNot(left.linearSet);
                    }
                    if (left.readsVariable) {
                        result.linearSet.andNot(right.linearSet);
                    }
                }
                case DIVIDE -> {
                    // Every parameter reachable from the denominator becomes dependent.
                    result.dependent.or(right.reachable);
                    // Example a / x: the denominator reads a variable, so a stays affine but
                    // leaves linearSet; in x / a, slot a becomes dependent.
                    if (right.readsVariable) {
                        result.linearSet.andNot(left.linearSet);
                    }
                }
                case POWER, MODULO -> {
                    // Every reachable parameter becomes dependent.
                    result.dependent.or(result.reachable);
                    result.linearSet.clear();
                    // Modulo also clears smooth; a power keeps it.
                    if (operator == BinaryOperator.MODULO) {
                        result.smooth = false;
                    }
                }
                default -> throw new IllegalStateException("Unhandled binary operator " + operator);
            }
            return result;
        }

        private static byte functionOpcode(BuiltInFunction function) {
            return switch (function) {
                case SIN -> OP_SIN;
                case COS -> OP_COS;
                case TAN -> OP_TAN;
                case EXP -> OP_EXP;
                case SAFE_EXP -> OP_SAFE_EXP;
                case LOG -> OP_LOG;
                case SAFE_LOG -> OP_SAFE_LOG;
                case SQRT -> OP_SQRT;
                case SAFE_SQRT -> OP_SAFE_SQRT;
                case ABS -> OP_ABS;
                case SIGN -> OP_SIGN;
                case SQUARE -> OP_SQUARE;
                case CUBE -> OP_CUBE;
                case CBRT -> OP_CBRT;
                case MIN -> OP_MIN;
                case MAX -> OP_MAX;
                case CEIL -> OP_CEIL;
                case FLOOR -> OP_FLOOR;
                case ROUND -> OP_ROUND;
                case SAFE_DIV -> OP_SAFE_DIV;
                case POW -> OP_POW;
                case ASIN -> OP_ASIN;
                case ACOS -> OP_ACOS;
                case ATAN -> OP_ATAN;
                case SINH -> OP_SINH;
                case COSH -> OP_COSH;
                case TANH -> OP_TANH;
                case ASINH -> OP_ASINH;
                case ACOSH -> OP_ACOSH;
                case ATANH -> OP_ATANH;
                case LOG1P -> OP_LOG1P;
                case EXPM1 -> OP_EXPM1;
                case LOG2 -> OP_LOG2;
                case LOG10 -> OP_LOG10;
                case TGAMMA -> OP_TGAMMA;
                case LGAMMA -> OP_LGAMMA;
                case ERF -> OP_ERF;
                case ERFC -> OP_ERFC;
                case INV -> OP_INV;
                case SIGMOID -> OP_SIGMOID;
                case SOFTPLUS -> OP_SOFTPLUS;
                case RELU -> OP_RELU;
                case SINC -> OP_SINC;
                case GAUSSIAN -> OP_GAUSSIAN;
                case FMOD -> OP_FMOD;
                case SMALLER -> OP_SMALLER;
                case GREATER -> OP_GREATER;
                case EQUAL -> OP_EQUAL;
                case DIFFERENT -> OP_DIFFERENT;
                case LOGICAL_OR -> OP_LOGICAL_OR;
                case LOGICAL_AND -> OP_LOGICAL_AND;
                case IF_ELSE -> OP_IF_ELSE;
                case CLAMP -> OP_CLAMP;
                case ANALYTIC_QUOTIENT -> OP_ANALYTIC_QUOTIENT;
                case ATAN2 -> OP_ATAN2;
                case HYPOT -> OP_HYPOT;
            };
        }

        private static Dependency combineFunction(BuiltInFunction function, Dependency argument) {
            Dependency result = argument.copy();
            // Inside sin, cos and tan, linear parameters are recorded as phases
            // and the other reachable parameters as frequencies.
            if (function == BuiltInFunction.SIN || function == BuiltInFunction.COS
                    || function == BuiltInFunction.TAN) {
                // Example cos(c * x + d): c left the linear set in the product, so d becomes a
                // phase and c a frequency.
                BitSet linear = (BitSet) argument.linearSet.clone();
                BitSet nonlinear = (BitSet) argument.reachable.clone();
                nonlinear.andNot(linear);
                result.phaseSet.or(linear);
                result.frequencySet.or(nonlinear);
            }
            // A function argument makes every reachable parameter dependent.
            result.dependent.or(result.reachable);
            // Nothing under a function stays linear.
            result.linearSet.clear();
            result.trigonometric |= function == BuiltInFunction.SIN
                    || function == BuiltInFunction.COS
                    || function == BuiltInFunction.TAN;
            // Functions in this list mark the result non-smooth; smooth is ANDed upward, so one
            // occurrence anywhere clears it for the whole program.
            boolean smooth = switch (function) {
                case ABS, FMOD, HYPOT, IF_ELSE, MIN, MAX, CEIL, FLOOR, ROUND,
                        SIGN, SMALLER, GREATER, EQUAL, DIFFERENT,
                        LOGICAL_OR, LOGICAL_AND, CLAMP, RELU, ATAN2,
                        SAFE_DIV, SAFE_EXP, SAFE_LOG, SAFE_SQRT -> false;
                default -> true;
            };
            result.smooth &= smooth;
            return result;
        }

        /**
         * Hashes each instruction with its index: the opcode in the top byte, XORed with its
         * operand and index, is mixed and folded into the running value by XOR and multiply.
         * Constants contribute their raw bits, variables and parameters their index, and operators
         * 0; parameter values are not included.
         */
        private static long tapeHash(byte[] opcodes, int[] operands, double[] constants) {
            long hash = 0xCBF2_9CE4_8422_2325L;
            for (int i = 0; i < opcodes.length; i++) {
                long operand;
                switch (opcodes[i]) {
                    case OP_CONSTANT -> operand = Double.doubleToLongBits(constants[operands[i]]);
                    case OP_VARIABLE, OP_PARAMETER -> operand = operands[i];
                    default -> operand = 0L;
                }
                hash = (hash ^ mix(((long) opcodes[i] << 56) ^ operand ^ i)) * 0x0000_0100_0000_01B3L;
            }
            // The tape length is folded in last, as digest does with opCount.
            return mix(hash ^ opcodes.length);
        }
    }

    /**
     * Links each tape node to its input nodes, records the range of parameter
     * slots below it, and chains the nodes that read each parameter.
     */
    private record TapeInputs(
            int[] left,
            int[] right,
            int[] third,
            int[] firstParameters,
            int[] lastParameters,
            int[] parameterHeads,
            int[] previousParameterNodes
    ) {
        /**
         * Replays the tape with a stack of node indexes instead of values, so each operator learns
         * which earlier nodes produced its inputs. Example tape PARAM 0, VAR x, MUL, PARAM 1, ADD:
         * MUL gets inputs 0 and 1, ADD gets 2 and 3, and node 4 covers slots [0, 2).
         */
        private static TapeInputs from(byte[] opcodes, int[] operands, int slotCount) {
            int[] left = new int[opcodes.length];
            int[] right = new int[opcodes.length];
            int[] third = new int[opcodes.length];
            int[] firstParameters = new int[opcodes.length];
            int[] lastParameters = new int[opcodes.length];
            int[] parameterHeads = new int[slotCount];
            int[] previousParameterNodes = new int[opcodes.length];
            Arrays.fill(left, -1);
            Arrays.fill(right, -1);
            Arrays.fill(third, -1);
            // MAX_VALUE and -1 mark an empty range, so min and max over the inputs ignore children
            // without slots.
            Arrays.fill(firstParameters, Integer.MAX_VALUE);
            Arrays.fill(lastParameters, -1);
            Arrays.fill(parameterHeads, -1);
            Arrays.fill(previousParameterNodes, -1);
            int[] stack = new int[opcodes.length];
            int top = 0;
            for (int pc = 0; pc < opcodes.length; pc++) {
                byte opcode = opcodes[pc];
                if (opcode == OP_CONSTANT || opcode == OP_VARIABLE || opcode == OP_PARAMETER) {
                    if (opcode == OP_PARAMETER) {
                        int index = operands[pc];
                        firstParameters[pc] = index;
                        lastParameters[pc] = index + 1;
                        // Puts the node at the front of its slot's chain, so a walk from
                        // parameterHeads visits readers newest first.
                        previousParameterNodes[pc] = parameterHeads[index];
                        parameterHeads[index] = pc;
                    }
                    stack[top++] = pc;
                } else if (isUnaryOpcode(opcode)) {
                    if (top < 1) {
                        throw new IllegalStateException("Unary tape instruction has no input");
                    }
                    left[pc] = stack[top - 1];
                    firstParameters[pc] = firstParameters[left[pc]];
                    lastParameters[pc] = lastParameters[left[pc]];
                    stack[top - 1] = pc;
                } else if (isTernaryOpcode(opcode)) {
                    if (top < 3) {
                        throw new IllegalStateException("Ternary tape instruction has too few inputs");
                    }
                    top--;
                    third[pc] = stack[top];
                    top--;
                    right[pc] = stack[top];
                    left[pc] = stack[top - 1];
                    firstParameters[pc] = Math.min(
                            firstParameters[left[pc]],
                            Math.min(firstParameters[right[pc]], firstParameters[third[pc]]));
                    lastParameters[pc] = Math.max(
                            lastParameters[left[pc]],
                            Math.max(lastParameters[right[pc]], lastParameters[third[pc]]));
                    stack[top - 1] = pc;
                } else {
                    if (top < 2) {
                        throw new IllegalStateException("Binary tape instruction has too few inputs");
                    }
                    top--;
                    right[pc] = stack[top];
                    left[pc] = stack[top - 1];
                    firstParameters[pc] = Math.min(firstParameters[left[pc]], firstParameters[right[pc]]);
                    lastParameters[pc] = Math.max(lastParameters[left[pc]], lastParameters[right[pc]]);
                    stack[top - 1] = pc;
                }
            }
            // Same one-result rule as buildProgram, checked again on the final tape.
            if (top != 1) {
                throw new IllegalStateException("Automatic-differentiation tape did not produce one result");
            }
            return new TapeInputs(
                    left,
                    right,
                    third,
                    firstParameters,
                    lastParameters,
                    parameterHeads,
                    previousParameterNodes
            );
        }
    }

    /**
     * Per-subtree summary used only during compilation: reachable holds every slot under the node,
     * dependent the slots marked non-affine, and linearSet the slots still linear, plus flags for
     * variable reads, smoothness and trigonometry. merge and copy always build new BitSets, so
     * combine and combineFunction can change their result without touching the children's
     * summaries.
     */
    private static final class Dependency {
        private final BitSet reachable;
        private final BitSet dependent;
        private final BitSet linearSet;
        // Parameters reached non-linearly inside a trigonometric argument.
        private final BitSet frequencySet;
        // Parameters appearing linearly inside a trigonometric argument.
        private final BitSet phaseSet;
        private boolean readsVariable;
        private boolean smooth;
        private boolean trigonometric;

        private Dependency(
                BitSet reachable,
                BitSet dependent,
                BitSet linearSet,
                BitSet frequencySet,
                BitSet phaseSet,
                boolean readsVariable,
                boolean smooth,
                boolean trigonometric
        ) {
            this.reachable = reachable;
            this.dependent = dependent;
            this.linearSet = linearSet;
            this.frequencySet = frequencySet;
            this.phaseSet = phaseSet;
            this.readsVariable = readsVariable;
            this.smooth = smooth;
            this.trigonometric = trigonometric;
        }

        /**
         * A parameter leaf is reachable and linear, and not dependent.
         */
        private static Dependency ofParameter(int index) {
            BitSet reachable = new BitSet();
            reachable.set(index);
            return new Dependency(
                    reachable,
                    new BitSet(),
                    (BitSet) reachable.clone(),
                    new BitSet(),
                    new BitSet(),
                    false,
                    true,
                    false);
        }

        private static Dependency ofConstant() {
            return new Dependency(
                    new BitSet(),
                    new BitSet(),
                    new BitSet(),
                    new BitSet(),
                    new BitSet(),
                    false,
                    true,
                    false);
        }

        /**
         * A variable leaf has no slots but sets readsVariable, which combine uses to drop linear
         * slots from products and quotients.
         */
        private static Dependency ofVariable() {
            return new Dependency(
                    new BitSet(),
                    new BitSet(),
                    new BitSet(),
                    new BitSet(),
                    new BitSet(),
                    true,
                    true,
                    false);
        }

        /**
         * Unions every set; readsVariable and trigonometric are ORed and smooth is ANDed. Neither
         * input is modified.
         */
        private static Dependency merge(Dependency first, Dependency second) {
            BitSet reachable = (BitSet) first.reachable.clone();
            reachable.or(second.reachable);
            BitSet dependent = (BitSet) first.dependent.clone();
            dependent.or(second.dependent);
            BitSet linear = (BitSet) first.linearSet.clone();
            linear.or(second.linearSet);
            BitSet frequency = (BitSet) first.frequencySet.clone();
            frequency.or(second.frequencySet);
            BitSet phase = (BitSet) first.phaseSet.clone();
            phase.or(second.phaseSet);
            return new Dependency(reachable, dependent, linear, frequency, phase,
                    first.readsVariable || second.readsVariable,
                    first.smooth && second.smooth,
                    first.trigonometric || second.trigonometric);
        }

        private Dependency copy() {
            return new Dependency(
                    (BitSet) reachable.clone(),
                    (BitSet) dependent.clone(),
                    (BitSet) linearSet.clone(),
                    (BitSet) frequencySet.clone(),
                    (BitSet) phaseSet.clone(),
                    readsVariable,
                    smooth,
                    trigonometric);
        }

        /**
         * Slots under this node that are still affine; used by the product rule in combine.
         */
        private BitSet activeSet() {
            BitSet result = (BitSet) reachable.clone();
            result.andNot(dependent);
            return result;
        }
    }
    /**
     * Work item for fitsLimits: a node and its depth, with the root at 1.
     */
    private record NodeAtDepth(Expression expression, int depth) {
    }
}
