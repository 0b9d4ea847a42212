package com.cytenor.engine.api.search;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Terminal summary of a search. Once produced, the state won't change.
 */
public record SearchSummary(UUID searchId,
                            SearchState finalState,
                            Instant startedAt,
                            Instant finishedAt,
                            long candidatesEvaluated,
                            List<SearchSolution> paretoSolutions,
                            Optional<SearchCheckpoint> checkpoint,
                            String message) {
    private static final String[] STRINGS;

    // Decodes the packed message strings, first part then second part.
    static {
        String[] strings = new String[8];
        int count = 0;
        String packed = "!lIsV-\u00096\n4`F`Y\u001643}M\u001b4`F`Y\u001643}M!X03&)Jd\u00151% dAoT)\u0009!}IsA $\u0013}\n4`FhF-%6H\\A4`FhF-%6H\\!\\6`0lNnG `!}IsA $\u0013}\u0008nGe#3gLhQ$47zmwT)53}Me\u0015,3rgMfT1)$l";
        int packedLength = "!lIsV-\u00096\n4`F`Y\u001643}M\u001b4`F`Y\u001643}M!X03&)Jd\u00151% dAoT)\u0009!}IsA $\u0013}\n4`FhF-%6H\\A4`FhF-%6H\\!\\6`0lNnG `!}IsA $\u0013}\u0008nGe#3gLhQ$47zmwT)53}Me\u0015,3rgMfT1)$l".length();
        int chunkLength = 8;
        int key = 41;
        int index = -1;
        boolean secondPart = false;
        while (true) {
            index++;
            strings[count++] = decode(key, toChars(packed.substring(index, index + chunkLength)));
            index += chunkLength;
            if (index < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "C\u0009;\u0005 Kr\\\u0004<\u0014=KO@\nP\u0000,\u0003?TNZ\u0006=";
            packedLength = "C\u0009;\u0005 Kr\\\u0004<\u0014=KO@\nP\u0000,\u0003?TNZ\u0006=".length();
            chunkLength = 15;
            key = 72;
            index = -1;
            secondPart = true;
        }
        STRINGS = strings;
    }

    public SearchSummary {
        Objects.requireNonNull(searchId, STRINGS[0]);
        Objects.requireNonNull(finalState, STRINGS[1]);
        if (!finalState.isTerminal()) {
            throw new IllegalArgumentException(STRINGS[2]);
        }
        Objects.requireNonNull(startedAt, STRINGS[3]);
        Objects.requireNonNull(finishedAt, STRINGS[4]);
        if (finishedAt.isBefore(startedAt) || candidatesEvaluated < 0) {
            throw new IllegalArgumentException(STRINGS[5]);
        }
        paretoSolutions = List.copyOf(Objects.requireNonNull(paretoSolutions, STRINGS[6]));
        checkpoint = Objects.requireNonNull(checkpoint, STRINGS[7]);
        message = Objects.requireNonNullElse(message, "").strip();
    }

    public Duration elapsed() {
        return Duration.between(startedAt, finishedAt);
    }

    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x69;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 32;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 40;
                    break;
                case 4:
                    mask = 28;
                    break;
                case 5:
                    mask = 108;
                    break;
                default:
                    mask = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
