/*
 * Checks how CytenorConfiguration.from resolves a SearchConfiguration, together with the engine
 * capabilities for a given worker count, into settings. The tests cover presets and their
 * overrides, the island count, the opportunistic-search switch, function complexities, and
 * validation against the number of inputs. Every test builds its request through the resolve
 * helpers, so only the options, constraints, complexities and workers change from test to test.
 */
package com.cytenor.engine.cytenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenor.engine.api.CommonConstraints;
import com.cytenor.engine.api.option.OptionValues;
import com.cytenor.engine.api.search.SearchConfiguration;
import com.cytenor.engine.cytenor.optimization.ConstantOptimizationSettings;
import com.cytenor.engine.cytenor.optimization.ConstantOptimizationSettings.Preset;
import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class CytenorConfigurationTest {

    /**
     * Fixed UUIDs keep the two input column ids the same in every run.
     */
    private static final List<UUID> INPUTS = List.of(new UUID(0, 2), new UUID(0, 3));

    /**
     * The request targets column UUID(0, 1) with the rmse objective. The worker count reaches the
     * configuration only through EngineDefaults.capabilities.
     */
    private static CytenorConfiguration resolve(int workers, Map<String, ?> options, CommonConstraints constraints,
            Map<String, Integer> complexities) {
        SearchConfiguration request = SearchConfiguration.builder(new UUID(0, 1), "rmse")
                .withInputColumnIds(INPUTS)
                .withSearchOptions(new OptionValues(options))
                .withConstraints(constraints)
                .withFunctionComplexities(complexities)
                .build();
        return CytenorConfiguration.from(request, EngineDefaults.capabilities(workers));
    }

    private static CytenorConfiguration resolve(int workers, Map<String, ?> options) {
        // The shorthand adds no constraints and no function complexities.
        return resolve(workers, options, CommonConstraints.none(), Map.of());
    }

    @Test
    void presetSuppliesCoefficientSettingsAndExplicitOptionsOverrideIt() throws Exception {
        ConstantOptimizationSettings accurate = ConstantOptimizationSettings.preset(Preset.ACCURATE);
        ConstantOptimizationSettings resolved = resolve(4, Map.of(
                "constant_optimization_preset", "accurate", "constant_lm_polish_iterations", 30)).constantOptimization();
        // Reflection walks every record component, so a component added later is checked without
        // editing the test. Only polishIterations is expected to take the explicit 30; every other
        // component must match the accurate preset.
        for (RecordComponent component : ConstantOptimizationSettings.class.getRecordComponents()) {
            Object expected = component.getName().equals("polishIterations") ? 30 : component.getAccessor().invoke(accurate);
            assertEquals(expected, component.getAccessor().invoke(resolved), component.getName());
        }
        // The precision switch is off, so its out-of-range decimal places are not taken.
        assertEquals(ConstantOptimizationSettings.DEFAULT_DECIMAL_PLACES,
                resolve(4, Map.of("constant_decimal_places", 13)).constantOptimization().decimalPlaces());
    }

    @Test
    void automaticIslandCountIsOnePerWorkerCappedAt32AndAPositiveCountIsKept() {
        // 8 workers give 8 islands, 64 workers are capped at 32, and an explicit count of 5 is
        // kept even with 64 workers.
        assertEquals(8, resolve(8, Map.of()).islandCount());
        assertEquals(32, resolve(64, Map.of()).islandCount());
        assertEquals(5, resolve(64, Map.of("island_count", 5)).islandCount());
    }

    @Test
    void opportunisticSearchNeedsFourThreadsAndBothSwitches() {
        // Three threads are too few. Four threads are enough when both switches keep their
        // defaults, and turning off either switch disables the search even with 8 threads.
        assertFalse(resolve(3, Map.of()).useOpportunisticSearch());
        assertTrue(resolve(4, Map.of()).useOpportunisticSearch());
        assertFalse(resolve(8, Map.of("opportunistic_search", false)).useOpportunisticSearch());
        assertFalse(resolve(8, Map.of("search_acceleration", false)).useOpportunisticSearch());
    }

    @Test
    void requestedComplexitiesChooseTheEnabledFunctionsAndOverrideTheDefaults() {
        // With no requested complexities, the default set of functions is enabled.
        assertEquals(EngineDefaults.defaultEnabledFunctionIds(), resolve(4, Map.of()).enabledFunctions());
        CytenorConfiguration custom = resolve(4, Map.of(), CommonConstraints.none(), Map.of("sin", 7, "delay", 5));
        // Once complexities are given, only their keys are enabled. A function left out, such as
        // cos, still keeps its default complexity.
        assertEquals(Set.of("sin", "delay"), custom.enabledFunctions());
        assertEquals(7, custom.functionComplexities().get("sin"));
        assertEquals(EngineDefaults.defaultComplexities().get("cos"), custom.functionComplexities().get("cos"));
    }

    @Test
    void validationReportsTooFewInputsAndAMinimumSampleAboveTheMaximum() {
        CommonConstraints threeVariables = CommonConstraints.builder().setMinimumDistinctVariables(3).build();
        CytenorConfiguration broken = resolve(4, Map.of("minimum_sample_size", 600, "sample_size", 500),
                threeVariables, Map.of());
        // With 2 inputs, there are two problems: fewer than the 3 required distinct variables, and
        // a minimum sample of 600 above the sample size of 500. With 3 inputs, only the sample
        // problem remains.
        assertEquals(2, broken.validateForInputCount(2).size());
        assertEquals(1, broken.validateForInputCount(3).size());
        CytenorConfiguration valid = resolve(4, Map.of("minimum_sample_size", 500, "sample_size", 500),
                threeVariables, Map.of());
        // A minimum equal to the sample size is accepted, so the result is an empty list.
        assertEquals(List.of(), valid.validateForInputCount(3));
    }
}
