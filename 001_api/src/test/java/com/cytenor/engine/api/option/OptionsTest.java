/*
 * Exercises the option API through a small registry of four options, one of them inside a section,
 * whose visibility conditions depend on the use_constants flag. The tests check how the registry
 * flattens defaults, rejects bad registrations, validates values and filters visible options. They
 * also check how OptionValues checks types and merges, and how the integer and double descriptors
 * enforce range and step. Every test reads the same static descriptors, so changing one of their
 * defaults, ranges or conditions changes the expected results in several tests.
 */
package com.cytenor.engine.api.option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class OptionsTest {
    private static final BooleanOptionDescriptor USE_CONSTANTS =
            new BooleanOptionDescriptor(OptionMetadata.basic("use_constants", "Constants", "Allow constants"), true);
    /**
     * Shown only while use_constants is true, with a default of 3 within 0 to 10 in steps of 1. It
     * refers to use_constants by id, so a registry without that option must reject it.
     */
    private static final IntegerOptionDescriptor MAX_CONSTANTS = new IntegerOptionDescriptor(
            new OptionMetadata("constants.maximum", "Maximum", "Most constants", OptionVisibility.BASIC,
                    OptionCondition.equalTo("use_constants", true), OptionCondition.always(), false), 3, 0, 10, 1);
    /**
     * Its condition is the opposite of the one on constants.maximum, so exactly one of the two is
     * visible for a given use_constants value; its grid is 0.0, 0.25, 0.5, 0.75 and 1.0.
     */
    private static final DoubleOptionDescriptor INTEGER_ONLY_SHARE = new DoubleOptionDescriptor(
            new OptionMetadata("integer_share", "Integers", "Share of integer formulas", OptionVisibility.BASIC,
                    OptionCondition.not(OptionCondition.equalTo("use_constants", true)), OptionCondition.always(), false),
            0.5, 0.0, 1.0, 0.25);
    /**
     * Advanced, so it is listed only when advanced options are requested.
     */
    private static final IntegerOptionDescriptor SEED =
            new IntegerOptionDescriptor(OptionMetadata.advanced("seed", "Seed", "Random seed"), 7, 0, 100, 1);
    /**
     * The section's children count as options for defaults and lookups, while the section itself
     * holds no value.
     */
    private static final OptionRegistry REGISTRY = new OptionRegistry(List.of(USE_CONSTANTS,
            new SectionDescriptor(OptionMetadata.basic("constants", "Constants", "Constant settings"),
                    List.of(MAX_CONSTANTS, INTEGER_ONLY_SHARE)),
            SEED));

    private static List<String> visibleIds(OptionValues values, boolean advanced) {
        return REGISTRY.visible(values, advanced).stream().map(OptionDescriptor::id).toList();
    }

    @Test
    void registryDefaultsCoverNestedOptionsButNotSections() {
        // The section id is absent from the defaults, and the nested ids appear as plain top-level
        // keys.
        assertEquals(Map.of("use_constants", true, "constants.maximum", 3, "integer_share", 0.5, "seed", 7),
                REGISTRY.defaults().asMap());
        assertTrue(REGISTRY.find("constants.maximum").isPresent());
        assertThrows(IllegalArgumentException.class, () -> REGISTRY.require("missing"));
    }

    @Test
    void registryRejectsDuplicateIdsAndMissingDependencies() {
        assertThrows(IllegalArgumentException.class, () -> new OptionRegistry(List.of(SEED, SEED)));
        // constants.maximum on its own depends on use_constants, which this registry does not
        // contain.
        assertThrows(IllegalArgumentException.class, () -> new OptionRegistry(List.of(MAX_CONSTANTS)));
    }

    @Test
    void registryValidationFlagsUnknownAndOutOfRangeValues() {
        assertTrue(REGISTRY.validate(OptionValues.of("seed", 42)).issues().isEmpty());
        // 101 lies above the maximum of 100 and unknown_option is not registered; the ids are
        // sorted because the order of the issues is not asserted.
        OptionValidation validation = REGISTRY.validate(new OptionValues(Map.of("seed", 101, "unknown_option", 1)));
        assertFalse(validation.isValid());
        assertEquals(List.of("seed", "unknown_option"),
                validation.issues().stream().map(ValidationIssue::optionId).sorted().toList());
        assertTrue(validation.issues().stream()
                .allMatch(issue -> issue.severity() == ValidationSeverity.ERROR && !issue.message().isBlank()));
    }

    @Test
    void visibilityFollowsConditionsAndAdvancedFlag() {
        // With no values the list matches use_constants' default of true; a section comes right
        // before its children, and seed stays hidden without the advanced flag.
        assertEquals(List.of("use_constants", "constants", "constants.maximum"), visibleIds(OptionValues.empty(), false));
        assertEquals(List.of("use_constants", "constants", "integer_share"),
                visibleIds(OptionValues.of("use_constants", false), false));
        assertEquals(List.of("use_constants", "constants", "integer_share", "seed"),
                visibleIds(OptionValues.of("use_constants", false), true));
    }

    @Test
    void valuesCheckTypesAndRejectUnsupportedValues() {
        OptionValues values = new OptionValues(Map.of("seed", 5, "rate", 0.5));
        assertEquals(Optional.of(5), values.getAs("seed", Integer.class));
        // A type mismatch gives empty rather than an error, while require below throws and names
        // the option in its message.
        assertEquals(Optional.empty(), values.getAs("seed", Double.class));
        assertEquals(Optional.empty(), values.getAs("missing", Integer.class));
        assertEquals(0.5, values.require("rate", Double.class));
        IllegalArgumentException error =
                assertThrows(IllegalArgumentException.class, () -> values.require("rate", String.class));
        assertTrue(error.getMessage().contains("rate"), error.getMessage());
        // NaN, infinity, a Long and an arbitrary object are each refused both when building values
        // and when adding one to existing values.
        for (Object bad : List.of(Double.NaN, Double.POSITIVE_INFINITY, 5L, new Object())) {
            assertThrows(IllegalArgumentException.class, () -> OptionValues.of("rate", bad), String.valueOf(bad));
            assertThrows(IllegalArgumentException.class, () -> values.with("rate", bad), String.valueOf(bad));
        }
        assertThrows(IllegalArgumentException.class, () -> OptionValues.of("Bad Id", 1));
    }

    @Test
    void mergeKeepsCallerValuesOverDefaults() {
        // The receiver's seed of 9 wins over the argument's 7, and the argument's rate fills the
        // key the receiver lacks.
        OptionValues merged = OptionValues.of("seed", 9).merge(new OptionValues(Map.of("seed", 7, "rate", 0.5)));
        assertEquals(Map.of("seed", 9, "rate", 0.5), merged.asMap());
        assertEquals(9, REGISTRY.withDefaults(OptionValues.of("seed", 9)).require("seed", Integer.class));
    }

    @Test
    void doubleDescriptorChecksRangeAndStep() {
        OptionValues none = OptionValues.empty();
        assertTrue(INTEGER_ONLY_SHARE.validate(0.75, none).isValid());
        // 0.3 is off the 0.25 grid, 1.25 and -0.25 lie outside 0 to 1, and the Integer 1 has the
        // wrong type, whereas 0.75 above is three steps up from 0.
        for (Object bad : List.of(0.3, 1.25, -0.25, 1)) {
            assertFalse(INTEGER_ONLY_SHARE.validate(bad, none).isValid(), String.valueOf(bad));
        }
        OptionMetadata metadata = OptionMetadata.basic("rate", "Rate", "Rate");
        // A default of 0.3 is off the grid that starts at 0.0 with step 0.25, so construction
        // fails.
        assertThrows(IllegalArgumentException.class, () -> new DoubleOptionDescriptor(metadata, 0.3, 0.0, 1.0, 0.25));
        // 0.7 is six steps of 0.1 above 0.1, a grid binary doubles cannot hit exactly, so the step
        // check must tolerate rounding.
        assertTrue(new DoubleOptionDescriptor(metadata, 0.3, 0.1, 1.0, 0.1).validate(0.7, none).isValid());
    }

    @Test
    void integerDescriptorChecksRangeAndStep() {
        OptionMetadata metadata = OptionMetadata.basic("population", "Population", "Population size");
        // The grid starts at the minimum, giving 5, 15, 25 and so on up to 95, so 15 is a valid
        // default.
        IntegerOptionDescriptor population = new IntegerOptionDescriptor(metadata, 15, 5, 100, 10);
        OptionValues none = OptionValues.empty();
        assertTrue(population.validate(95, none).isValid());
        // 20 is off the grid, 105 and -5 lie outside 5 to 100, and the Double 25.0 has the wrong
        // type.
        for (Object bad : List.of(20, 105, -5, 25.0)) {
            assertFalse(population.validate(bad, none).isValid(), String.valueOf(bad));
        }
        // 20 is not 5 plus a multiple of 10.
        assertThrows(IllegalArgumentException.class, () -> new IntegerOptionDescriptor(metadata, 20, 5, 100, 10));
    }
}
