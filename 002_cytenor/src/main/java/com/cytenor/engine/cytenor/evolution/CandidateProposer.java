package com.cytenor.engine.cytenor.evolution;

import com.cytenor.expression.Expression;
import java.util.Objects;
import java.util.Optional;

/**
 * Proposes candidates from expressions, optionally given their canonical form.
 */
@FunctionalInterface
public interface CandidateProposer {

    Optional<Candidate> propose(Expression expression);

    /**
     * By default the canonical form is ignored.
     */
    default Optional<Candidate> propose(Expression expression, String canonicalForm) {
        return propose(expression);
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
     * No-op hooks; implementations may override them to receive the active complexity
     * ceiling and the generation number.
     */
    default void onComplexityCeiling(int ceiling) {
    }

    default void onGeneration(long generation) {
    }
}
