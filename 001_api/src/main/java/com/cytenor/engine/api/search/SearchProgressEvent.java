package com.cytenor.engine.api.search;

import java.time.Instant;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.UUID;

public record SearchProgressEvent(
        UUID searchId,
        Instant occurredAt,
        long generation,
        long candidatesEvaluated,
        double evaluationsPerSecond,
        long activeSampleRows,
        long totalRows,
        OptionalDouble currentBestObjective,
        int paretoSize
) implements SearchEvent {

    private static final String[] MESSAGES;

    // Messages are kept masked in packed form and unpacked when the class loads.
    static {
        String[] decoded = new String[4];
        int count = unpack("A\u0007\u00019k\u00013V\n]\u0001\u0003>z\u001b\u001fV#\u0014", '\b', 82, decoded, 0);
        unpack("b$!\n^4=C4 \u000ct8#d2'\u0011M?\u001eh?%\u0019W3-!\"6\u0019I9!!!!\u0017\\(,r\"s\u000eZ6<d\"", '\u0014', 97, decoded, count);
        MESSAGES = decoded;
    }

    public SearchProgressEvent {
        Objects.requireNonNull(searchId, MESSAGES[0]);
        Objects.requireNonNull(occurredAt, MESSAGES[1]);
        currentBestObjective = Objects.requireNonNull(currentBestObjective, MESSAGES[2]);
        if (generation < 0L
                || candidatesEvaluated < 0L
                || !Double.isFinite(evaluationsPerSecond)
                || evaluationsPerSecond < 0.0D
                || activeSampleRows < 0L
                || activeSampleRows > totalRows
                || paretoSize < 0
                || currentBestObjective.isPresent()
                && !Double.isFinite(currentBestObjective.getAsDouble())) {
            throw new IllegalArgumentException(MESSAGES[3]);
        }
    }

    private static int unpack(String packed, int firstLength, int key, String[] target, int count) {
        int length = firstLength;
        int position = 0;
        while (true) {
            target[count++] = decode(key, unmask(packed.substring(position, position + length)));
            position += length;
            if (position >= packed.length()) {
                return count;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    private static char[] unmask(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x28;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int salt;
            switch (index % 7) {
                case 0:
                    salt = 96;
                    break;
                case 1:
                    salt = 48;
                    break;
                case 2:
                    salt = 50;
                    break;
                case 3:
                    salt = 25;
                    break;
                case 4:
                    salt = 90;
                    break;
                case 5:
                    salt = 59;
                    break;
                default:
                    salt = 40;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ salt));
        }
        return new String(chars).intern();
    }
}
