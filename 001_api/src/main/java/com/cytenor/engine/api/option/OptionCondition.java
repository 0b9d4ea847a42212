package com.cytenor.engine.api.option;

import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A rule over option values that decides whether an option is shown or enabled.
 */
public final class OptionCondition {

    private static final OptionCondition ALWAYS = new OptionCondition(values -> true, Set.of());

    private final Predicate<OptionValues> predicate;
    private final Set<String> dependencies;

    private OptionCondition(Predicate<OptionValues> predicate, Set<String> dependencies) {
        this.predicate = predicate;
        this.dependencies = dependencies;
    }

    /** Returns a condition that always holds. */
    public static OptionCondition always() {
        return ALWAYS;
    }

    /** Returns a condition that holds while the option {@code id} has the given value. */
    public static OptionCondition equalTo(String id, Object value) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(value, "value");
        return new OptionCondition(values -> values.get(id).map(value::equals).orElse(false), Set.of(id));
    }

    /** Returns the negation of a condition, reading the same options. */
    public static OptionCondition not(OptionCondition condition) {
        Objects.requireNonNull(condition, "condition");
        return new OptionCondition(condition.predicate.negate(), condition.dependencies);
    }

    /** Tests the condition against resolved option values. */
    public boolean test(OptionValues values) {
        return predicate.test(Objects.requireNonNull(values, "values"));
    }

    /** Returns the ids of the options this condition reads. */
    public Set<String> dependencies() {
        return dependencies;
    }
}
