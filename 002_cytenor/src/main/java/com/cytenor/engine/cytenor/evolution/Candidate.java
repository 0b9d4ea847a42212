/*
 * An immutable, validated scored expression. The compact constructor rejects blank names and
 * non-finite or out-of-range numbers, normalises signed zeros, and replaces the diagnostics map
 * and case-error array with private copies. The shorter constructor takes the canonical form from
 * the expression itself. equals and hashCode are overridden so that two candidates with equal
 * per-case error contents compare equal; lexicase code reads those errors through a
 * package-private view that skips the copy.
 */
package com.cytenor.engine.cytenor.evolution;

import com.cytenor.expression.Expression;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An immutable scored expression considered by the evolutionary search.
 *
 * @param expression scored expression
 * @param canonicalForm canonical spelling of the expression
 * @param objective total objective, lower is better; must be finite
 * @param complexity complexity of the expression, at least one
 * @param displayValue finite display value
 * @param diagnostics named finite diagnostic terms
 * @param caseErrors per-case errors, used by lexicase selection
 * @param semanticHash hash used to deduplicate candidates
 */
public record Candidate(Expression expression,
                        String canonicalForm,
                        double objective,
                        int complexity,
                        double displayValue,
                        Map<String, Double> diagnostics,
                        double[] caseErrors,
                        long semanticHash) {

        /**
         * Derives the canonical form from the expression.
         */
        public Candidate(Expression expression,
                         double objective,
                         int complexity,
                         double displayValue,
                         Map<String, Double> diagnostics,
                         double[] caseErrors,
                         long semanticHash) {
                // The call to this(...) must come first, so the null check is written inline in
                // the argument; a null expression then fails with the "expression" message instead
                // of a bare NullPointerException from canonicalForm().
                this(expression, Objects.requireNonNull(expression, "expression").canonicalForm(),
                                objective, complexity, displayValue, diagnostics, caseErrors,
                                semanticHash);
        }

        public Candidate {
                Objects.requireNonNull(expression, "expression");
                canonicalForm = Objects.requireNonNull(canonicalForm, "canonicalForm");
                if (canonicalForm.isBlank()) {
                        throw new IllegalArgumentException("canonicalForm must not be blank");
                }
                // Double.isFinite rejects NaN and both infinities, so objective ordering never has
                // to deal with them.
                if (!Double.isFinite(objective)) {
                        throw new IllegalArgumentException("objective must be finite");
                }
                // Normalise IEEE signed zero so objective ordering and equality have one value.
                objective = objective == 0.0d ? 0.0d : objective;
                // Zero or negative complexity throws, so every candidate has a complexity of at
                // least one.
                if (complexity < 1) {
                        throw new IllegalArgumentException("complexity must be positive");
                }
                if (!Double.isFinite(displayValue)) {
                        throw new IllegalArgumentException("displayValue must be finite");
                }
                // displayValue gets the same -0.0 to 0.0 step as objective; without it, equals
                // would see the two zeros as different, because Double.compare(-0.0, 0.0) is not
                // zero.
                displayValue = displayValue == 0.0d ? 0.0d : displayValue;

                Objects.requireNonNull(diagnostics, "diagnostics");
                // The map is copied in the caller's iteration order and then wrapped as
                // unmodifiable, so later changes to the caller's map cannot reach this candidate.
                LinkedHashMap<String, Double> diagnosticCopy = new LinkedHashMap<>();
                diagnostics.forEach((name, value) -> {
                        if (name == null || name.isBlank()) {
                                throw new IllegalArgumentException("diagnostic names must not be blank");
                        }
                        // A null value is rejected before Double.isFinite would unbox it and throw
                        // a bare NullPointerException.
                        if (value == null || !Double.isFinite(value)) {
                                throw new IllegalArgumentException("diagnostic values must be finite");
                        }
                        diagnosticCopy.put(name, value);
                });
                diagnostics = Collections.unmodifiableMap(diagnosticCopy);

                Objects.requireNonNull(caseErrors, "caseErrors");
                // The clone is taken before validation, so the array that is checked is the one
                // stored. A negative value such as -0.5 throws, but -0.0 passes because -0.0 < 0.0
                // is false.
                caseErrors = caseErrors.clone();
                for (double error : caseErrors) {
                        if (!Double.isFinite(error) || error < 0.0d) {
                                throw new IllegalArgumentException("case errors must be finite and non-negative");
                        }
                }
        }

        /**
         * Returns a defensive copy of the per-case errors.
         */
        public double[] caseErrors() {
                // The stored array is cloned on each call, so callers may change the result
                // freely.
                return caseErrors.clone();
        }

        // Package-private access without copying, for lexicase selection.
        double[] caseErrorsView() {
                // The stored array is returned as is; callers must only read it, because any write
                // would change this candidate's errors, equality and hash.
                return caseErrors;
        }

        /**
         * Equality is written out because a record's default equals compares the caseErrors array
         * by reference; here Arrays.equals compares its contents.
         */
        @Override
        public boolean equals(Object other) {
                if (this == other) {
                        return true;
                }
                if (!(other instanceof Candidate candidate)) {
                        return false;
                }
                return Double.compare(objective, candidate.objective) == 0
                                && complexity == candidate.complexity
                                && Double.compare(displayValue, candidate.displayValue) == 0
                                && semanticHash == candidate.semanticHash
                                && expression.equals(candidate.expression)
                                && canonicalForm.equals(candidate.canonicalForm)
                                && diagnostics.equals(candidate.diagnostics)
                                && Arrays.equals(caseErrors, candidate.caseErrors);
        }

        @Override
        public int hashCode() {
                // The hash matches equals: the content hash of caseErrors is folded in rather than
                // the array's identity hash.
                int result = Objects.hash(expression, canonicalForm, objective, complexity, displayValue,
                                diagnostics, semanticHash);
                return 31 * result + Arrays.hashCode(caseErrors);
        }
}
