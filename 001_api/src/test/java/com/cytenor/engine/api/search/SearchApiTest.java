/*
 * Checks the search lifecycle rules and the training Pareto front. The state-machine tests use all
 * three transition styles, which report a refused step by throwing, by returning false or by
 * returning empty. They confirm that a refused step leaves the state unchanged. The front test
 * builds solutions that differ only in formula text, complexity and training value.
 */
package com.cytenor.engine.api.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenor.expression.VariableExpression;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class SearchApiTest {

    @Test
    void stateMachineFollowsTheHappyPath() {
        SearchStateMachine machine = new SearchStateMachine();
        assertEquals(SearchState.IDLE, machine.getCurrent());
        // transition and transitionOptional return the state left behind, so each assertion names
        // the previous state, not the new one.
        assertEquals(SearchState.IDLE, machine.transition(SearchState.VALIDATING));
        assertTrue(machine.tryTransition(SearchState.STARTING));
        assertEquals(Optional.of(SearchState.STARTING), machine.transitionOptional(SearchState.RUNNING));
        assertEquals(SearchState.RUNNING, machine.transition(SearchState.COMPLETED));
        assertEquals(SearchState.COMPLETED, machine.getCurrent());
    }

    @Test
    void stateMachineRefusesSkippedStepsWithoutChangingState() {
        SearchStateMachine machine = new SearchStateMachine();
        // IDLE may only move on to VALIDATING, so each style of call rejects jumping ahead.
        assertThrows(IllegalStateException.class, () -> machine.transition(SearchState.RUNNING));
        assertFalse(machine.tryTransition(SearchState.COMPLETED));
        assertEquals(Optional.empty(), machine.transitionOptional(SearchState.STARTING));
        assertEquals(SearchState.IDLE, machine.getCurrent());
        assertFalse(SearchStateMachine.isAllowed(SearchState.RUNNING, SearchState.IDLE));
    }

    @Test
    void terminalStatesHaveNoTargets() {
        for (SearchState state : SearchState.values()) {
            // A state is terminal exactly when it has no allowed targets.
            assertEquals(state.isTerminal(), SearchStateMachine.allowedTargets(state).isEmpty(), state.name());
        }
        assertEquals(List.of(SearchState.COMPLETED, SearchState.FAILED, SearchState.CANCELLED),
                Arrays.stream(SearchState.values()).filter(SearchState::isTerminal).toList());
        SearchStateMachine machine = new SearchStateMachine();
        machine.transition(SearchState.VALIDATING);
        // Cancelling is allowed straight from VALIDATING; afterwards no target, the current state
        // included, is accepted.
        machine.transition(SearchState.CANCELLED);
        for (SearchState target : SearchState.values()) {
            assertFalse(machine.tryTransition(target), target.name());
        }
    }

    private static SearchSolution solution(String formula, int complexity, double training) {
        // The formula text fills both text fields and every other field is fixed, so only
        // complexity and training value vary between solutions.
        return new SearchSolution(UUID.randomUUID(), "test_engine", "1.0", new VariableExpression("x"), formula,
                formula, complexity, training, Optional.empty(), Map.of(), Instant.EPOCH, 0L,
                SearchSolution.EvaluationScope.FULL_DATASET, List.of(), Optional.empty());
    }

    @Test
    void trainingFrontKeepsBestPerComplexityAndDropsDominated() {
        SearchSolution simpleWorse = solution("a", 1, 5.0);
        SearchSolution simpleBest = solution("b", 1, 4.0);
        SearchSolution dominated = solution("c", 2, 4.5);
        SearchSolution equalButLarger = solution("d", 4, 2.0);
        SearchSolution complexBest = solution("e", 3, 2.0);
        // At complexity 1, b at 4.0 beats a at 5.0; c at complexity 2 with 4.5 is worse than the
        // simpler b; d ties e at 2.0 but is more complex. The result comes back ordered by
        // complexity, not by input order.
        List<SearchSolution> front = ParetoFront.trainingFront(
                List.of(equalButLarger, dominated, simpleWorse, complexBest, simpleBest));
        assertEquals(List.of(simpleBest, complexBest), front);
    }
}
