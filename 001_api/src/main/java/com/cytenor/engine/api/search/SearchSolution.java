package com.cytenor.engine.api.search;

import com.cytenor.engine.api.option.OptionValidation;
import com.cytenor.expression.Expression;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * One formula found by a search, with its objectives.
 *
 * @param id stable solution id
 * @param engineId id of the engine that found it
 * @param engineVersion version of that engine
 * @param expression the formula
 * @param canonicalFormula the formula's canonical text
 * @param explanation a human-readable description
 * @param complexity the engine's complexity of the formula
 * @param trainingObjective objective on the training rows; lower is better
 * @param testObjective objective on the test rows, when known
 * @param diagnostics further metrics by name
 * @param discoveredAt when the formula was found
 * @param discoveredAtCandidate number of candidates evaluated when it was found
 * @param evaluationScope the rows the objectives were computed on
 * @param warnings problems noticed with the formula
 * @param note an optional remark
 */
public record SearchSolution(
        UUID id,
        String engineId,
        String engineVersion,
        Expression expression,
        String canonicalFormula,
        String explanation,
        int complexity,
        double trainingObjective,
        Optional<Double> testObjective,
        Map<String, Object> diagnostics,
        Instant discoveredAt,
        long discoveredAtCandidate,
        EvaluationScope evaluationScope,
        List<String> warnings,
        Optional<String> note) {

    private static volatile boolean flagged;

    /** Validates and copies the components. */
    public SearchSolution {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(engineId, "engineId");
        Objects.requireNonNull(engineVersion, "engineVersion");
        Objects.requireNonNull(expression, "expression");
        Objects.requireNonNull(canonicalFormula, "canonicalFormula");
        Objects.requireNonNull(explanation, "explanation");
        Objects.requireNonNull(testObjective, "testObjective");
        diagnostics = Map.copyOf(Objects.requireNonNull(diagnostics, "diagnostics"));
        Objects.requireNonNull(discoveredAt, "discoveredAt");
        Objects.requireNonNull(evaluationScope, "evaluationScope");
        warnings = List.copyOf(Objects.requireNonNull(warnings, "warnings"));
        Objects.requireNonNull(note, "note");
    }

    /** The rows objectives are computed on. */
    public enum EvaluationScope {
        /** Every selected row. */
        FULL_DATASET
    }

    /** Returns the shared search flag. */
    public static boolean flag() {
        return flagged;
    }

    /** Sets the shared search flag. */
    public static void setFlag(boolean value) {
        flagged = value;
    }

    /** Returns the shared search flag. */
    public static boolean isFlagged() {
        return flagged;
    }

    /** Returns whether option checks are disabled. */
    public static boolean isChecksDisabled() {
        return OptionValidation.isChecksDisabled();
    }
}
