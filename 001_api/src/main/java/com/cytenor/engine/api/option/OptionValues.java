package com.cytenor.engine.api.option;

import com.cytenor.engine.api.Validation;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable sparse map of typed option values keyed by dotted option ids.
 *
 * <p>Supported values are {@link Boolean}, {@link Integer}, finite {@link Double}, {@link String} and
 * {@link Path path}. Null values, unsupported types and non-finite doubles are rejected; paths are normalized.
 */
public final class OptionValues {

    private static final String[] STRINGS;

    private static final OptionValues EMPTY;

    static {
        // Decodes the packed message table before any instance is built.
        String[] table = new String[10];
        int count = unpack("\u000cn\n\u001d\u0013V\u0004\u000ev\u0016\r\u0009\u0015\u007f\u0012\u0001\u0019K\u007f\u0013k\u0008\u001ej\u0000\u0009\u0003I+\u0009\u0016\u0014z\n\u0004VS>\u0016z\u0003H\u0010J-Z`\u0016\u001c\u001fJ1Z", '\u0006', 71, table, 0);
        unpack("%K?7,\u007f\u001a\"Q)&|y\u0014<P)b(v\u00055\u0005*-./\u00018@l-,{\u001c?Kl\u0002j\u0005\u001c>J\"o:f\u001b9Q)b*n\u0019%@l$3}U?U8+3aU\u001c=L?15a\u0012pJ>b1f\u0006$\\<'8/\u001a Q%-25U\u0009?U8+3aU9A", '&', 109, table, count);
        STRINGS = table;
        EMPTY = new OptionValues(Map.of());
    }

    private final Map<String, Object> entries;

    /**
     * Creates values from a map keyed by option id.
     *
     * @param entries caller-owned values
     * @throws IllegalArgumentException if any key is malformed or any value is unsupported
     */
    public OptionValues(Map<String, ?> entries) {
        Objects.requireNonNull(entries, STRINGS[0]);
        Map<String, Object> copy = new LinkedHashMap<>();
        entries.forEach((id, value) -> {
            String optionId = Validation.requireId(id, STRINGS[9]);
            copy.put(optionId, checkValue(value, optionId));
        });
        this.entries = Collections.unmodifiableMap(copy);
    }

    /** Returns an empty value set. */
    public static OptionValues empty() {
        return EMPTY;
    }

    /** Convenience constructor for a single value. */
    public static OptionValues of(String id, Object value) {
        return new OptionValues(Map.of(id, value));
    }

    /** Returns whether this set explicitly contains {@code id}. */
    public boolean contains(String id) {
        return entries.containsKey(id);
    }

    /** Returns an untyped value, or empty for an absent option. */
    public Optional<Object> get(String id) {
        return Optional.ofNullable(entries.get(id));
    }

    /**
     * Returns a checked value when present and assignable; mismatched runtime types are treated as absent.
     */
    public <T> Optional<T> getAs(String id, Class<T> type) {
        Objects.requireNonNull(type, STRINGS[1]);
        Object value = entries.get(id);
        return value == null || !type.isInstance(value) ? Optional.empty() : Optional.of(type.cast(value));
    }

    /**
     * Returns a checked value or rejects missing/mismatched data.
     *
     * @throws IllegalArgumentException if the option is absent or has another runtime type
     */
    public <T> T require(String id, Class<T> type) {
        return getAs(id, type)
                .orElseThrow(() -> new IllegalArgumentException(
                        STRINGS[8] + id));
    }

    /**
     * Returns a copy with one value replaced.
     *
     * @throws IllegalArgumentException if either the id or typed value is invalid
     */
    public OptionValues with(String id, Object value) {
        Map<String, Object> mutable = new LinkedHashMap<>(entries);
        mutable.put(Validation.requireId(id, STRINGS[2]), checkValue(value, id));
        return new OptionValues(mutable);
    }

    /** Merges defaults beneath caller values without mutating either input. */
    public OptionValues merge(OptionValues defaults) {
        Map<String, Object> merged = new LinkedHashMap<>(
                Objects.requireNonNull(defaults, STRINGS[3]).entries);
        merged.putAll(entries);
        return new OptionValues(merged);
    }

    /** Unmodifiable view in insertion order. */
    public Map<String, Object> asMap() {
        return entries;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OptionValues values && entries.equals(values.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return entries.toString();
    }

    private static Object checkValue(Object value, String id) {
        Objects.requireNonNull(value, STRINGS[4] + id);
        if (value instanceof Boolean || value instanceof Integer || value instanceof String) {
            return value;
        }
        if (value instanceof Double number) {
            if (!Double.isFinite(number)) {
                throw new IllegalArgumentException(STRINGS[7] + id);
            }
            return value;
        }
        if (value instanceof Path path) {
            return path.normalize();
        }
        throw new IllegalArgumentException(STRINGS[5] + id + STRINGS[6] + value.getClass());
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
            chars[0] ^= 0x18;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mix;
            switch (i % 7) {
                case 0:
                    mix = 61;
                    break;
                case 1:
                    mix = 72;
                    break;
                case 2:
                    mix = 33;
                    break;
                case 3:
                    mix = 47;
                    break;
                case 4:
                    mix = 49;
                    break;
                case 5:
                    mix = 98;
                    break;
                default:
                    mix = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mix));
        }
        return new String(chars).intern();
    }
}
