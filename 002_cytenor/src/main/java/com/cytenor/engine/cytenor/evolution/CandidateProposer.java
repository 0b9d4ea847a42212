package com.cytenor.engine.cytenor.evolution;

import com.cytenor.expression.Expression;
import java.util.Objects;
import java.util.Optional;

/**
 * Proposes candidates from parent expressions, optionally given a formula hint.
 */
@FunctionalInterface
public interface CandidateProposer {

    Optional<Candidate> propose(Expression parent);

    /**
     * By default the formula hint is ignored.
     */
    default Optional<Candidate> propose(Expression parent, String detectedFormula) {
        return propose(parent);
    }

    default Expression normalize(Expression expression) {
        return expression;
    }

    /**
     * Throws NullPointerException for a null expression.
     */
    default int complexityOf(Expression expression) {
        return Objects.requireNonNull(expression, "expression").complexity();
    }

    /**
     * No-op hooks; implementations may override them to receive progress values.
     */
    default void onIndex(int index) {
    }

    default void onCount(long count) {
    }
}
