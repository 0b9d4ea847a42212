package com.cytenor.expression;

/**
 * An immutable expression tree node. Nodes compare structurally and may be shared between trees
 * and threads.
 */
public sealed interface Expression permits ConstantExpression, NamedConstantExpression, VariableExpression,
        UnaryExpression, BinaryExpression, FunctionExpression, HistoryExpression, HistoryFunctionExpression,
        TemplatePlaceholderExpression {

    /**
     * Returns the deterministic formula text. Structurally equal trees share it; trees whose values
     * differ never do, and constants print exactly.
     */
    default String canonicalForm() {
        return ExpressionText.of(this);
    }

    /**
     * Returns a value-preserving simplification: constant operator subtrees are folded and identity
     * terms dropped. Returns this instance when nothing changes.
     */
    default Expression simplify() {
        return ExpressionRewrites.simplify(this);
    }

    /**
     * Returns a value-preserving normal form with the operands of ADD and MULTIPLY ordered by
     * canonical form. Returns this instance when nothing changes.
     */
    default Expression canonicalize() {
        return ExpressionRewrites.canonicalize(this);
    }

    /** Returns the number of nodes in the tree, at least 1. */
    default int complexity() {
        int count = 1;
        for (Expression child : ExpressionRewrites.children(this)) {
            int childCount = child.complexity();
            count = count > Integer.MAX_VALUE - childCount ? Integer.MAX_VALUE : count + childCount;
        }
        return count;
    }

    /** Returns the depth of the tree, a leaf counting as 1. */
    default int maximumDepth() {
        int depth = 0;
        for (Expression child : ExpressionRewrites.children(this)) {
            depth = Math.max(depth, child.maximumDepth());
        }
        return depth == Integer.MAX_VALUE ? depth : depth + 1;
    }
}
