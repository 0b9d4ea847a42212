package com.cytenor.engine.api.option;

/**
 * A typed leaf or section in an {@link OptionRegistry}.
 *
 * <p>Every descriptor exposes immutable metadata, a default and the boxed runtime type of its values.
 */
public sealed interface OptionDescriptor<T> permits
        BooleanOptionDescriptor,
        IntegerOptionDescriptor,
        DoubleOptionDescriptor,
        ChoiceOptionDescriptor,
        StringOptionDescriptor,
        FileOptionDescriptor,
        SectionDescriptor {

    /** Display and serialization metadata. */
    OptionMetadata metadata();

    /** Default value. */
    T defaultValue();

    /** Runtime value type, using boxed primitives. */
    Class<T> valueType();

    /**
     * Validates one value, including its cross-field rules.
     *
     * @param value runtime value claimed by the caller; may be of the wrong type
     * @return an empty validation when the value is valid, otherwise actionable issue(s)
     */
    OptionValidation validate(Object value, OptionValues values);

    /** Stable option identifier shared with {@link #metadata()}. */
    default String id() {
        return metadata().id();
    }

    /**
     * Returns whether this option satisfies its current visibility rule.
     *
     * <p>Basic visibility is shown by default. Other options require {@code showAdvanced}.
     */
    default boolean visibleIn(OptionValues values, boolean showAdvanced) {
        return (showAdvanced || metadata().visibility() == OptionVisibility.BASIC)
                && metadata().visibleWhen().test(values);
    }

    /** Returns whether a control bound to this option should be enabled for the supplied values. */
    default boolean enabledIn(OptionValues values) {
        return metadata().enabledWhen().test(values);
    }
}
