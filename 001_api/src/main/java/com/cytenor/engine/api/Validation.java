package com.cytenor.engine.api;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Validation helpers for descriptor records.
 */
public final class Validation {
    private static final Pattern idPattern;
    private static String[] cachedStrings;
    private static final String[] message;

    // Decodes the message table from two packed sources, each split into length-prefixed chunks.
    static {
        String[] decoded = new String[4];
        int index = 0;
        String packed = "!\u001e|\u0006x\u007fE`\u0007j\u001d,\u0007-Sn\u001axe\u0008";
        int packedLength = packed.length();
        char chunkLength = '\f';
        int position = -1;
        setCachedStrings(null);
        int key = 75;
        boolean secondPart = false;
        while (true) {
            position++;
            decoded[index++] = decode(key, stringLength(packed.substring(position, position + chunkLength)));
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            packed = "+\u0014v\u000cruLd\r#\u001dcu@g\u0018m\u0014%P\u0018.\u0005[\u000eC&\u00033R?\n\u007f!Q<EZ{yjTy\"]4\u000fqI.FY\u0008\u0008\"S";
            packedLength = packed.length();
            chunkLength = '\u0012';
            position = -1;
            key = 65;
        }
        message = decoded;
        idPattern = Pattern.compile(Validation.message[3]);
    }

    private Validation() {
    }

    /**
     * Validates an identifier against the id pattern.
     */
    public static String requireId(final String value, final String name) {
        final String stripped = Objects.requireNonNull(value, name).strip();
        if (!Validation.idPattern.matcher(stripped).matches()) {
            throw new IllegalArgumentException(name + Validation.message[0] + Validation.idPattern.pattern() + Validation.message[1] + value);
        }
        return stripped;
    }

    /**
     * Validates a non-empty descriptive value.
     */
    public static String requireNonBlank(final String value, final String name) {
        final String stripped = Objects.requireNonNull(value, name).strip();
        if (stripped.isEmpty()) {
            throw new IllegalArgumentException(name + Validation.message[2]);
        }
        return stripped;
    }

    public static void setCachedStrings(final String[] strings) {
        Validation.cachedStrings = strings;
    }

    public static String[] getCachedStrings() {
        return Validation.cachedStrings;
    }

    private static String decode(int decodeInt, char[] chars) {
        for (int n = 0; n < chars.length; n++) {
            int mask = switch (n % 7) {
                case 0 -> 74;
                case 1 -> 56;
                case 2 -> 66;
                case 3 -> 62;
                case 4 -> 71;
                case 5 -> 20;
                default -> 99;
            };
            chars[n] = (char) (chars[n] ^ (decodeInt ^ mask));
        }
        return new String(chars).intern();
    }

    private static char[] stringLength(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x63;
        }
        return chars;
    }
}
