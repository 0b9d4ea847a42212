package com.cytenor.engine.api.option;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Validation helpers shared by closed descriptor subtypes. */
final class OptionValueValidator {

    private static final String[] STRINGS;

    static {
        // Decodes the packed message table.
        String[] table = new String[3];
        int count = 0;
        String packed = "qC2'a7Wp\u001b\u00064M#.w&\nbZ.+f\"F{I1";
        int length = packed.length();
        char chunkLength = '\t';
        int index = -1;
        while (true) {
            index++;
            table[count++] = decode(25, unmask(packed.substring(index, index + chunkLength)));
            if ((index += chunkLength) >= length) {
                break;
            }
            chunkLength = packed.charAt(index);
        }
        STRINGS = table;
    }

    private OptionValueValidator() {
    }

    static <T> OptionValidation validate(String id,
                                         Object value,
                                         Class<T> type,
                                         List<OptionValidator<T>> validators,
                                         OptionValues values) {
        if (!type.isInstance(value)) {
            return OptionValidation.error(id, STRINGS[0] + type.getSimpleName() + STRINGS[1]);
        }
        T typed = type.cast(value);
        List<ValidationIssue> issues = new ArrayList<>();
        Objects.requireNonNull(validators, STRINGS[2])
                .forEach(validator -> validator.check(typed, values)
                        .ifPresent(message -> issues.add(
                                new ValidationIssue(id, ValidationSeverity.ERROR, message))));
        return issues.isEmpty() ? OptionValidation.valid() : new OptionValidation(issues);
    }

    private static char[] unmask(String chunk) {
        char[] chars = chunk.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x2b;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mix;
            switch (i % 7) {
                case 0:
                    mix = 13;
                    break;
                case 1:
                    mix = 34;
                    break;
                case 2:
                    mix = 91;
                    break;
                case 3:
                    mix = 91;
                    break;
                case 4:
                    mix = 27;
                    break;
                case 5:
                    mix = 90;
                    break;
                default:
                    mix = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mix));
        }
        return new String(chars).intern();
    }
}
