package com.cytenor.engine.api;

import com.cytenor.engine.api.search.SearchSolution;
import com.cytenor.expression.export.ExportLanguage;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Describes a function.
 */
public record FunctionDescriptor(
    String id,
    String displayName,
    String symbol,
    String categoryId,
    String categoryDisplayName,
    String description,
    int arity,
    int defaultComplexity,
    boolean defaultEnabled,
    String domainRestrictions,
    List<FunctionParameterRestriction> parameterRestrictions,
    Map<ExportLanguage, String> exporterNames
) {
    private static final String[] message;

    // Decodes the message table from two packed sources, each split into length-prefixed chunks.
    static {
        String[] decoded = new String[11];
        int index = 0;
        String packed = "S4U<=\u0000h[aR;\u000cQ(H/%\u0008~\u0015/Z2,\u0006F8V=&\u0005\u000bV O:.\u0006uLaR;\u0015V O:.\u0006uLa_6:\u0019kT8\u001b1(\u0004b\u000bQ$H<;\u0000wA(T1\u0018T3R+0Ij@2O\u007f+\u000c'T5\u001b3,\u0008tAa\n&Q$]><\u0005sv.V/%\u000c\u007f\\5B\u007f$\u001ctAaU0=IePaU:.\u0008s\\7^\u0015E I>$\u000csP3i::\u001du\\\"O6&\u0007t";
        int packedLength = packed.length();
        char chunkLength = '\u000b';
        int position = -1;
        int key = 6;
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
            packed = "L%W,'\u0001~[\u0013F.0\u0006<Y<U\"8\u0010oL/\u000710\u0006o[4D7<\u001au\u0009<U$ \u0018~G)\u0007*;\u0011~Q}J6&\u0001;K8\u0007/0\u0006h\u0009)O\";Uz[4S:";
            packedLength = packed.length();
            chunkLength = '\r';
            position = -1;
            key = 26;
        }
        message = decoded;
    }

    private static String decode(int decodeInt, char[] chars) {
        for (int n = 0; n < chars.length; n++) {
            int mask = switch (n % 7) {
                case 0 -> 51;
                case 1 -> 71;
                case 2 -> 61;
                case 3 -> 89;
                case 4 -> 79;
                case 5 -> 111;
                default -> 1;
            };
            chars[n] = (char) (chars[n] ^ (decodeInt ^ mask));
        }
        return new String(chars).intern();
    }

    private static char[] stringLength(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 1;
        }
        return chars;
    }

    public FunctionDescriptor {
        id = Validation.requireId(id, FunctionDescriptor.message[0]);
        displayName = Validation.requireNonBlank(displayName, FunctionDescriptor.message[1]);
        symbol = Validation.requireNonBlank(symbol, FunctionDescriptor.message[2]);
        categoryId = Validation.requireId(categoryId, FunctionDescriptor.message[3]);
        categoryDisplayName = Validation.requireNonBlank(categoryDisplayName, FunctionDescriptor.message[4]);
        description = Validation.requireNonBlank(description, FunctionDescriptor.message[5]);
        if (arity < 1) {
            throw new IllegalArgumentException(FunctionDescriptor.message[6]);
        }
        if (defaultComplexity < 0) {
            throw new IllegalArgumentException(FunctionDescriptor.message[7]);
        }
        domainRestrictions = Objects.requireNonNullElse(domainRestrictions, "").strip();
        parameterRestrictions = List.copyOf(Objects.requireNonNull(parameterRestrictions, FunctionDescriptor.message[8]));
        parameterRestrictions.forEach(restriction -> {
            if (restriction.argumentIndex() >= arity) {
                throw new IllegalArgumentException(FunctionDescriptor.message[10]);
            }
        });
        exporterNames = Map.copyOf(Objects.requireNonNull(exporterNames, FunctionDescriptor.message[9]));
        if (!SearchSolution.isFlagged()) {
            Validation.setCachedStrings(new String[4]);
        }
    }

    /**
     * Returns the display name.
     */
    public String name() {
        return this.displayName;
    }
}
