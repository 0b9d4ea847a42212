package com.cytenor.engine.cytenor.evolution;

import com.cytenor.expression.Expression;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Scorer extension for evaluating many distinct canonical candidates together.
 *
 * <p>Each request carries both the expression and its canonical string.  Results are returned in
 * request order, one non-null optional per request.
 */
public interface BatchCandidateScorer extends CandidateProposer {

    /**
     * Must return exactly one non-null optional per request, in request order; the caching wrapper
     * throws IllegalStateException on any other size or on a null element.
     */
    List<Optional<Candidate>> scoreBatch(List<Request> requests);

    /**
     * One candidate to score, with its canonical form already computed.
     */
    record Request(Expression expression, String canonicalForm) {

        public Request {
            Objects.requireNonNull(expression, "expression");
            canonicalForm = Objects.requireNonNull(canonicalForm, "canonicalForm");
            if (canonicalForm.isBlank()) {
                throw new IllegalArgumentException("canonicalForm must not be blank");
            }
        }
    }
}
