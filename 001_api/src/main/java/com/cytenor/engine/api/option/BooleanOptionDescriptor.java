package com.cytenor.engine.api.option;

import java.util.List;
import java.util.Objects;

/**
 * Boolean engine option descriptor.
 */
public record BooleanOptionDescriptor(
        OptionMetadata metadata,
        Boolean defaultValue,
        List<OptionValidator<Boolean>> validators) implements OptionDescriptor<Boolean> {

    private static final String[] MESSAGES = new String[3];

    static {
        unpack("$0=JV'A(\u000c-0/JG*A\u001f4%^W\n?4%BV'A&':", 8, 114, 0);
    }

    /**
     * Creates a Boolean option descriptor.
     *
     * @param metadata public metadata
     * @param defaultValue default value
     * @param validators immutable validator list
     */
    public BooleanOptionDescriptor {
        metadata = Objects.requireNonNull(metadata, MESSAGES[0]);
        defaultValue = Objects.requireNonNull(defaultValue, MESSAGES[1]);
        validators = List.copyOf(Objects.requireNonNull(validators, MESSAGES[2]));
    }

    /**
     * Creates a descriptor without custom validators.
     *
     * @param metadata public metadata
     * @param defaultValue default value
     */
    public BooleanOptionDescriptor(OptionMetadata metadata, boolean defaultValue) {
        this(metadata, defaultValue, List.of());
    }

    @Override
    public Class<Boolean> valueType() {
        return Boolean.class;
    }

    @Override
    public OptionValidation validate(Object value, OptionValues values) {
        return OptionValueValidator.validate(id(), value, valueType(), validators, values);
    }

    // Splits a packed block of length-prefixed entries into MESSAGES, starting at the given index.
    private static int unpack(String packed, int firstLength, int key, int index) {
        int length = firstLength;
        int position = 0;
        while (true) {
            MESSAGES[index++] = decode(key, unmask(packed.substring(position, position + length)));
            position += length;
            if (position >= packed.length()) {
                return index;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    private static char[] unmask(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x47;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mix = switch (index % 7) {
                case 0 -> 59;
                case 1 -> 39;
                case 2 -> 59;
                case 3 -> 89;
                case 4 -> 64;
                case 5 -> 52;
                default -> 71;
            };
            chars[index] = (char) (chars[index] ^ (key ^ mix));
        }
        return new String(chars).intern();
    }
}
