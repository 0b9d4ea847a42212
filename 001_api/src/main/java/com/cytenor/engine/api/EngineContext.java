package com.cytenor.engine.api;

import java.time.Clock;
import java.util.Objects;

/**
 * The environment and clock available to one engine invocation.
 */
public record EngineContext(EngineEnvironment environment, Clock clock) {
    private static final String[] STRINGS;

    static {
        String[] strings = new String[2];
        int count = 0;
        String packed = "v#HY.}S~(PD\u0005p!QS7";
        int length = packed.length();
        int width = '\u000b';
        int offset = 0;
        while (true) {
            strings[count++] = decode(56, toMaskedChars(packed.substring(offset, offset + width)));
            offset += width;
            if (offset >= length) {
                break;
            }
            width = packed.charAt(offset);
            offset++;
        }
        STRINGS = strings;
    }

    public EngineContext {
        Objects.requireNonNull(environment, STRINGS[0]);
        Objects.requireNonNull(clock, STRINGS[1]);
    }

    public EngineContext(EngineEnvironment environment) {
        this(environment, Clock.systemUTC());
    }

    private static char[] toMaskedChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 5;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int position = 0; position < chars.length; position++) {
            int mask;
            switch (position % 7) {
                case 0:
                    mask = 43;
                    break;
                case 1:
                    mask = 117;
                    break;
                case 2:
                    mask = 6;
                    break;
                case 3:
                    mask = 8;
                    break;
                case 4:
                    mask = 100;
                    break;
                case 5:
                    mask = 42;
                    break;
                default:
                    mask = 5;
                    break;
            }
            chars[position] = (char) (chars[position] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
