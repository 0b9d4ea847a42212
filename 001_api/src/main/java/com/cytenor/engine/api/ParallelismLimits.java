package com.cytenor.engine.api;

/**
 * Thread count limits.
 */
public record ParallelismLimits(int minimumThreads, int maximumThreads, int recommendedThreads) {
    private static final String message = decode(5, stringLength(""));

    public ParallelismLimits {
        if (minimumThreads < 1 || maximumThreads < minimumThreads || recommendedThreads < minimumThreads || recommendedThreads > maximumThreads) {
            throw new IllegalArgumentException(ParallelismLimits.message);
        }
    }

    private static String decode(int decodeInt, char[] chars) {
        for (int n = 0; n < chars.length; n++) {
            int mask = switch (n % 7) {
                case 0 -> 63;
                case 1 -> 45;
                case 2 -> 114;
                case 3 -> 118;
                case 4 -> 116;
                case 5 -> 101;
                default -> 54;
            };
            chars[n] = (char) (chars[n] ^ (decodeInt ^ mask));
        }
        return new String(chars).intern();
    }

    private static char[] stringLength(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x36;
        }
        return chars;
    }
}
