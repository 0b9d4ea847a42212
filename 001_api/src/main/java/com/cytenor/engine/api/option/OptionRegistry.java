package com.cytenor.engine.api.option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable lookup table and option-form validator for {@link OptionDescriptor descriptors}.
 *
 * <p>Registries index every descriptor reached from the supplied roots, including nested children under sections.
 * Registration rejects duplicate ids, dependencies on missing or section options and self-dependencies. Structural
 * failures throw {@link IllegalArgumentException}; value problems are reported through {@link OptionValidation}.
 */
public final class OptionRegistry {

    private static final String[] STRINGS;

    private static final OptionRegistry EMPTY;

    static {
        // Decodes the packed message table before any instance is built.
        String[] table = new String[10];
        int count = unpack("0y^}<\u00064w]|*I\u00064w]|*I\n&sBj=S\u00046yC\u0015&cAe&Y\u00156s\u0011f?N\u001d-x\u0011`+\u0000T\u0007-fE` TT)brTy*T\u001016^go[T/\u007fBz&T\u0013byC)<_\u00176\u007f^goU\u00046\u007f^gu\u001a\u001a-fE` TT&sAl!^\u0007by_)&N\u0007'zW3o", '\u0005', 36, table, 0);
        unpack("7xZg M\u001abyA}&U\u001ab\u007fUl!N\u001d$\u007fT{\u00137xZg M\u001abyA}&U\u001ab\u007fU3o", '\u0019', 36, table, count);
        STRINGS = table;
        EMPTY = new OptionRegistry(List.of());
    }

    private final List<OptionDescriptor<?>> descriptors;
    private final Map<String, OptionDescriptor<?>> byId;
    private final OptionValues defaults;

    /** Creates a registry from descriptor roots; section descendants are registered automatically. */
    public OptionRegistry(List<OptionDescriptor<?>> descriptors) {
        this.descriptors = List.copyOf(Objects.requireNonNull(descriptors, STRINGS[0]));
        Map<String, OptionDescriptor<?>> all = new LinkedHashMap<>();
        Map<String, Object> values = new LinkedHashMap<>();
        this.descriptors.forEach(descriptor -> register(descriptor, all, values));
        checkDependencies(all);
        this.byId = Collections.unmodifiableMap(new LinkedHashMap<>(all));
        this.defaults = new OptionValues(values);
    }

    /** Returns a registry with no descriptors. */
    public static OptionRegistry empty() {
        return EMPTY;
    }

    /** Returns the original root descriptors in registration order. */
    public List<OptionDescriptor<?>> descriptors() {
        return descriptors;
    }

    /** Returns every registered descriptor, including nested children, in registration order. */
    public List<OptionDescriptor<?>> allDescriptors() {
        return List.copyOf(byId.values());
    }

    /** Finds a descriptor by dotted id. */
    public Optional<OptionDescriptor<?>> find(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** Returns a descriptor or rejects an unknown id. */
    public OptionDescriptor<?> require(String id) {
        return find(id).orElseThrow(() -> new IllegalArgumentException(STRINGS[9] + id));
    }

    /** Returns defaults extracted from every registered non-section descriptor. */
    public OptionValues defaults() {
        return defaults;
    }

    /** Merges caller values over registry defaults; caller values win. */
    public OptionValues withDefaults(OptionValues values) {
        return Objects.requireNonNull(values, STRINGS[1]).merge(defaults);
    }

    /**
     * Applies defaults and validates every supplied value.
     *
     * <p>Unknown ids become errors. Each enabled, non-section descriptor validates its resolved value.
     */
    public OptionValidation validate(OptionValues values) {
        Objects.requireNonNull(values, STRINGS[2]);
        OptionValues resolved = withDefaults(values);
        List<OptionValidation> validations = new ArrayList<>();
        values.asMap().keySet().stream()
                .filter(id -> !byId.containsKey(id))
                .forEach(id -> validations.add(OptionValidation.error(id, STRINGS[8])));
        byId.values().stream()
                .filter(descriptor -> !(descriptor instanceof SectionDescriptor))
                .filter(descriptor -> descriptor.enabledIn(resolved))
                .forEach(descriptor -> validations.add(
                        descriptor.validate(resolved.get(descriptor.id()).orElseThrow(), resolved)));
        return OptionValidation.combine(validations);
    }

    /**
     * Returns every registered descriptor, including nested children, that is visible in the supplied values merged
     * over the defaults.
     */
    public List<OptionDescriptor<?>> visible(OptionValues values, boolean advanced) {
        OptionValues resolved = withDefaults(values);
        return byId.values().stream()
                .filter(descriptor -> descriptor.visibleIn(resolved, advanced))
                .toList();
    }

    private static void register(
            OptionDescriptor<?> descriptor,
            Map<String, OptionDescriptor<?>> all,
            Map<String, Object> values) {
        Objects.requireNonNull(descriptor, STRINGS[3]);
        if (all.putIfAbsent(descriptor.id(), descriptor) != null) {
            throw new IllegalArgumentException(STRINGS[4] + descriptor.id());
        }
        if (descriptor instanceof SectionDescriptor section) {
            section.children().forEach(child -> register(child, all, values));
            return;
        }
        values.put(descriptor.id(), descriptor.defaultValue());
    }

    private static void checkDependencies(Map<String, OptionDescriptor<?>> descriptors) {
        descriptors.values().forEach(descriptor -> {
            descriptor.metadata().visibleWhen().dependencies()
                    .forEach(id -> checkDependency(descriptors, descriptor, id));
            descriptor.metadata().enabledWhen().dependencies()
                    .forEach(id -> checkDependency(descriptors, descriptor, id));
        });
    }

    private static void checkDependency(Map<String, OptionDescriptor<?>> descriptors,
                                        OptionDescriptor<?> owner,
                                        String dependencyId) {
        OptionDescriptor<?> dependency = descriptors.get(dependencyId);
        if (dependency == null || dependency instanceof SectionDescriptor) {
            throw new IllegalArgumentException(STRINGS[5] + owner.id() + STRINGS[6] + dependencyId);
        }
        if (dependencyId.equals(owner.id())) {
            throw new IllegalArgumentException(STRINGS[7] + dependencyId);
        }
    }

    /** Reads length-prefixed chunks from a packed string into the table, starting at {@code count}. */
    private static int unpack(String packed, char firstLength, int key, String[] table, int count) {
        int length = packed.length();
        char chunkLength = firstLength;
        int index = -1;
        while (true) {
            index++;
            table[count++] = decode(key, unmask(packed.substring(index, index + chunkLength)));
            if ((index += chunkLength) >= length) {
                return count;
            }
            chunkLength = packed.charAt(index);
        }
    }

    private static char[] unmask(String chunk) {
        char[] chars = chunk.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x50;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mix;
            switch (i % 7) {
                case 0:
                    mix = 102;
                    break;
                case 1:
                    mix = 50;
                    break;
                case 2:
                    mix = 21;
                    break;
                case 3:
                    mix = 45;
                    break;
                case 4:
                    mix = 107;
                    break;
                case 5:
                    mix = 30;
                    break;
                default:
                    mix = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mix));
        }
        return new String(chars).intern();
    }
}
