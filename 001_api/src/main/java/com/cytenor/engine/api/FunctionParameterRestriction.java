package com.cytenor.engine.api;

/**
 * Domain restriction for one function argument.
 */
public record FunctionParameterRestriction(
    int argumentIndex,
    double minimum,
    double maximum,
    boolean minimumInclusive,
    boolean maximumInclusive,
    String description
) {
    private static final String[] message;

    // Decodes the message table from a packed source split into length-prefixed chunks.
    static {
        String[] decoded = new String[3];
        int index = 0;
        String packed = "\u0009^V+>zz\u001ce_:6g4\u0005YB*s}qHME~?zu\u001bX\u0011n+\u0005E_7>jyHM_:sru\u0010E\\+>?y\u001d_E~1z4\u0007^U;!zpHBD31zf\u001b\u000b\u000cIB=!vd\u001cE^0";
        int packedLength = packed.length();
        char chunkLength = ' ';
        int position = -1;
        while (true) {
            position++;
            decoded[index++] = decode(68, stringLength(packed.substring(position, position + chunkLength)));
            if ((position += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(position);
        }
        message = decoded;
    }

    private static String decode(int decodeInt, char[] chars) {
        for (int n = 0; n < chars.length; n++) {
            int mask = switch (n % 7) {
                case 0 -> 44;
                case 1 -> 104;
                case 2 -> 117;
                case 3 -> 26;
                case 4 -> 23;
                case 5 -> 91;
                default -> 80;
            };
            chars[n] = (char) (chars[n] ^ (decodeInt ^ mask));
        }
        return new String(chars).intern();
    }

    private static char[] stringLength(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x50;
        }
        return chars;
    }

    public FunctionParameterRestriction {
        if (argumentIndex < 0) {
            throw new IllegalArgumentException(FunctionParameterRestriction.message[0]);
        }
        if (Double.isNaN(minimum) || Double.isNaN(maximum) || minimum > maximum) {
            throw new IllegalArgumentException(FunctionParameterRestriction.message[1]);
        }
        description = Validation.requireNonBlank(description, FunctionParameterRestriction.message[2]);
    }
}
