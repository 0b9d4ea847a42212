package com.cytenor.engine.api;

/**
 * Thread count limits.
 */
public record ParallelismLimits(int minimumThreads, int maximumThreads, int recommendedThreads) {
    private static final String message = decode(5, stringLength("SF\u0001\u0012\u001d\u0009W\u001aX\u0016\u0001\u0010\u000c__D\u001e\u0000\u001c@_SE\u001e\u0007\u0002"));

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
