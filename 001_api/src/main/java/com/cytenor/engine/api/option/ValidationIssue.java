package com.cytenor.engine.api.option;

import com.cytenor.engine.api.Validation;

import java.util.Objects;

/** Immutable validation issue. */
public record ValidationIssue(String optionId,
        ValidationSeverity severity, String message) {
    /**
     * Creates one validation issue.
     *
     * @param optionId option identifier
     * @param severity severity
     * @param message message
     */
    public ValidationIssue(String optionId,
            ValidationSeverity severity,
            String message) {
        optionId = Validation.requireId(
                optionId, strings[0]);
        severity = Objects.requireNonNull(
                severity, strings[1]);
        message = Validation.requireNonBlank(
                message, strings[2]);
        this.optionId = optionId;
        this.severity = severity;
        this.message = message;
    }

    private static char[] toXorChars(final String raw) {
        final char[] chars = raw.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 'P';
        }
        return chars;
    }

    private static String decodeString(
            final int keySeed, final char[] chars) {
        final int len = chars.length;
        char[] src = chars;
        final int seed = keySeed;
        for (int i = 0; i < len; i++) {
            final int key;
            switch (i % 7) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 68;
                    break;
                case 4:
                    key = 116;
                    break;
                case 5:
                    key = 18;
                    break;
                default:
                    key = 80;
                    break;
            }
            src[i] = (char) (src[i] ^ seed ^ key);
        }
        return new String(src).intern();
    }

    private static final String[] strings;
    static {
        final int rows = 3;
        final String[] table = new String[rows];
        int index = 0;
        final String encoded = "G\u0004eKv\u0015BX\ng\u0002}\u0004BX\ng\u0002{\u0010\u0008B\u0000\u007fG`\u001dBH\u0007\\\u0000zQs\u0013S";
        final int sz = encoded.length();
        int keySeed = 102, len = 20;
        // Each chunk is followed by the length of the next one.
        int i = -1;
        while (true) {
            i++;
            table[index++] = decodeString(
                    keySeed,
                    toXorChars(
                    encoded.substring(
                    i, i + len)));
            if ((i += len) >= sz) {
                break;
            }
            len = encoded.charAt(i);
        }
        strings = table;
    }
}
