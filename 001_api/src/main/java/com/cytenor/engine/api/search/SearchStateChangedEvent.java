package com.cytenor.engine.api.search;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record SearchStateChangedEvent(
        UUID searchId,
        Instant occurredAt,
        SearchState previousState,
        SearchState currentState,
        String message
) implements SearchEvent {

    private static final String[] MESSAGES;

    // Messages are kept masked in packed form and unpacked when the class loads.
    static {
        String[] decoded = new String[6];
        int count = unpack("V\u001fV]1\u0017[A\nJ\u0019TZ \rwA;C\rU\u0008RY;\u0010gV)CN&\u001a\u000cF\u000fE]7\u0011fv\u000eV[7", '\b', 94, decoded, 0);
        unpack("*s-:Zm\u001d7n\"tGk\u001d~` 8Fs\u000c:!.-\u0009p\u0001;!?1Hv\n6! =OaI=x/8L>I\u0004~,rt", '1', 37, decoded, count);
        MESSAGES = decoded;
    }

    public SearchStateChangedEvent {
        Objects.requireNonNull(searchId, MESSAGES[0]);
        Objects.requireNonNull(occurredAt, MESSAGES[1]);
        Objects.requireNonNull(previousState, MESSAGES[2]);
        Objects.requireNonNull(currentState, MESSAGES[3]);
        message = Objects.requireNonNullElse(message, "").strip();
        if (!SearchStateMachine.isAllowed(previousState, currentState)) {
            throw new IllegalArgumentException(
                    MESSAGES[4] + previousState + MESSAGES[5] + currentState
            );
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
            chars[0] ^= 0x4c;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int salt;
            switch (index % 7) {
                case 0:
                    salt = 123;
                    break;
                case 1:
                    salt = 36;
                    break;
                case 2:
                    salt = 105;
                    break;
                case 3:
                    salt = 113;
                    break;
                case 4:
                    salt = 12;
                    break;
                case 5:
                    salt = 33;
                    break;
                default:
                    salt = 76;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ salt));
        }
        return new String(chars).intern();
    }
}
