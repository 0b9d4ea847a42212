package com.cytenor.engine.api.search;

import com.cytenor.engine.api.Validation;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record SearchLogEvent(
        UUID searchId,
        Instant occurredAt,
        SearchLogLevel level,
        String source,
        String message
) implements SearchEvent {

    private static final String[] MESSAGES;

    // Messages are kept masked in packed form and unpacked when the class loads.
    static {
        String[] decoded = new String[5];
        int count = unpack("_a9\u0001\u0013D3H", '\b', 103, decoded, 0);
        unpack("\u007f[\u0007:>b#ty\u0010\u0005|]\u0012* \n|W\u0003o?\u007f3b[\u0001\u000b|W\u0003o!u5cY\u0003*", '\n', 91, decoded, count);
        MESSAGES = decoded;
    }

    public SearchLogEvent {
        Objects.requireNonNull(searchId, MESSAGES[0]);
        Objects.requireNonNull(occurredAt, MESSAGES[1]);
        level = Objects.requireNonNull(level, MESSAGES[2]);
        source = Validation.requireId(source, MESSAGES[3]);
        message = Validation.requireNonBlank(message, MESSAGES[4]);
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
            chars[0] ^= 0x1d;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int salt;
            switch (index % 7) {
                case 0:
                    salt = 75;
                    break;
                case 1:
                    salt = 99;
                    break;
                case 2:
                    salt = 63;
                    break;
                case 3:
                    salt = 20;
                    break;
                case 4:
                    salt = 23;
                    break;
                case 5:
                    salt = 75;
                    break;
                default:
                    salt = 29;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ salt));
        }
        return new String(chars).intern();
    }
}
