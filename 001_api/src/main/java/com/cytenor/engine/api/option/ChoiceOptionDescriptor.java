package com.cytenor.engine.api.option;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Finite string option descriptor.
 */
public record ChoiceOptionDescriptor(
        OptionMetadata metadata,
        String defaultValue,
        List<ChoiceItem> choices,
        List<OptionValidator<String>> validators) implements OptionDescriptor<String> {

    private static final String[] MESSAGES = new String[8];

    static {
        int next = unpack("\n.Y\u007f d\u0019\u0006\u000c\u0003.K\u007f1i\u00191*Ak!\u0007\u0004#Bw'`\u001e\n\u0011*Aw d\u0019\u00089^\u0019\u0004#Bw'`\u001eG&Xm0%\u0003\u0008?\r|!%\u0008\n;Yg'\u0003.K\u007f1i\u00191*Ak!%\u0000\u00128Y>&`M\u0008%H>+cM\u0013#H>'m\u0002\u000e(Hm", 8, 111, 0);
        unpack("\u0018/Lz!x\u0009M\"O{'l\u0002M7Fx;j]M\u0018\u00094Wx'l\u0006\u0019$\u0007w&`\u000e\u000e$\u0007b/c\u0012\u0008{\u0007", 22, 101, next);
    }

    /**
     * Creates a choice option descriptor.
     *
     * @param metadata public metadata
     * @param defaultValue default option value
     * @param choices immutable choice list
     * @param validators immutable validator list
     */
    public ChoiceOptionDescriptor {
        metadata = Objects.requireNonNull(metadata, MESSAGES[0]);
        defaultValue = Objects.requireNonNull(defaultValue, MESSAGES[1]);
        choices = List.copyOf(Objects.requireNonNull(choices, MESSAGES[2]));
        validators = List.copyOf(Objects.requireNonNull(validators, MESSAGES[3]));
        if (choices.isEmpty()) throw new IllegalArgumentException(MESSAGES[4]);
        Set<String> seen = new HashSet<>();
        choices.forEach(choice -> {
            if (!seen.add(choice.value())) throw new IllegalArgumentException(MESSAGES[7] + choice.value());
        });
        if (!seen.contains(defaultValue)) throw new IllegalArgumentException(MESSAGES[5]);
    }

    /**
     * Creates a descriptor without custom validators.
     *
     * @param metadata public metadata
     * @param defaultValue default option value
     * @param choices immutable choice list
     */
    public ChoiceOptionDescriptor(OptionMetadata metadata, String defaultValue, List<ChoiceItem> choices) {
        this(metadata, defaultValue, choices, List.of());
    }

    @Override
    public Class<String> valueType() {
        return String.class;
    }

    @Override
    public OptionValidation validate(Object value, OptionValues values) {
        OptionValidation base = OptionValueValidator.validate(id(), value, valueType(), validators, values);
        if (!base.isValid()) return base;
        boolean allowed = choices.stream().anyMatch(choice -> choice.value().equals(value));
        if (allowed) return base;
        return base.combinedWith(OptionValidation.error(id(), MESSAGES[6] + value));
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
            chars[0] ^= 2;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mix = switch (index % 7) {
                case 0 -> 8;
                case 1 -> 36;
                case 2 -> 66;
                case 3 -> 113;
                case 4 -> 43;
                case 5 -> 106;
                default -> 2;
            };
            chars[index] = (char) (chars[index] ^ (key ^ mix));
        }
        return new String(chars).intern();
    }
}
