package com.cytenor.engine.api.option;

import com.cytenor.engine.api.Validation;

/**
 * Finite string option choice.
 *
 * @param value option value
 * @param label display label
 * @param description display description
 */
public record ChoiceItem(String value, String label, String description) {

    private static final String[] MESSAGES = new String[3];

    static {
        unpack("]@\u0013i*\u000e\u0012HI\u0010u,\u000c]@\u0013i*\u000e\u0012RI\u001ee%\u0012]@\u0013i*\u000e\u0012ZM\u000fc;\u0002BJA\u0013n", 12, 92, 0);
    }

    /**
     * Creates a choice item.
     *
     * @param value option value
     * @param label display label
     * @param description display description
     */
    public ChoiceItem {
        value = Validation.requireId(value, MESSAGES[0]);
        label = Validation.requireNonBlank(label, MESSAGES[1]);
        description = Validation.requireNonBlank(description, MESSAGES[2]);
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
            chars[0] ^= 0x6e;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mix = switch (index % 7) {
                case 0 -> 98;
                case 1 -> 116;
                case 2 -> 32;
                case 3 -> 92;
                case 4 -> 21;
                case 5 -> 55;
                default -> 110;
            };
            chars[index] = (char) (chars[index] ^ (key ^ mix));
        }
        return new String(chars).intern();
    }
}
