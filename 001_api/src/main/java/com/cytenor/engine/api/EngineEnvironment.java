package com.cytenor.engine.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable process and host data available to engines through {@link EngineContext}.
 */
public record EngineEnvironment(
        String operatingSystem,
        String operatingSystemVersion,
        String architecture,
        String javaVersion,
        int availableProcessors,
        Path applicationDataDirectory,
        Path temporaryDirectory,
        Map<String, String> configuration
) {
    private static final String[] STRINGS;

    static {
        String[] strings = new String[14];
        int count = decodeSegment("&\u000b\u0014@X4y'\u001cQA@3d,\u0016\u000c(\u0009\u0012ZP4u*\u000f\u0004@\\\u000c#\u001a\u0007S\u00196u;\u0008\u0018]W&(\r\u0010[U!r%\u001e!@V#u:\u0008\u001e@J`}<\u0008\u0005\u0012[%0(\u000fQ^\\!c=[@\u0018(\u000b\u0001^P#q=\u0012\u001e\\}!d(?\u0018@\\#d&\u0009\u0008\u0012=\u001e\u001cBV2q;\u00025[K%s=\u0014\u0003K\r*\u0014\u001fTP'e;\u001a\u0005[V.\u0007&\u0008_\\X-u\u0007<\u0015\u001a\\V7~\n&\u0008_D\\2c \u0014\u001f\u0007&\u0008_SK#x\u0007<\u0015\u001a\\V7~", '\u0010', 90, strings, 0);
        decodeSegment("/\u0016\u000b_\u001b:y7\u0004\u0014Q[\u000e/\u0016\u000b_\u001b%sk\u0003\u0010NQ%n", '\f', 86, strings, count);
        STRINGS = strings;
    }

    public EngineEnvironment {
        operatingSystem = Validation.requireNonBlank(operatingSystem, STRINGS[0]);
        operatingSystemVersion = Objects.requireNonNullElse(
                operatingSystemVersion,
                "").strip();
        architecture = Validation.requireNonBlank(architecture, STRINGS[1]);
        javaVersion = Validation.requireNonBlank(javaVersion, STRINGS[2]);
        if (availableProcessors < 1) {
            throw new IllegalArgumentException(STRINGS[3]);
        }
        applicationDataDirectory = Objects.requireNonNull(applicationDataDirectory, STRINGS[4])
                .toAbsolutePath()
                .normalize();
        temporaryDirectory = Objects.requireNonNull(temporaryDirectory, STRINGS[5])
                .toAbsolutePath()
                .normalize();
        configuration = Map.copyOf(
                Objects.requireNonNull(configuration, STRINGS[6]));
    }

    public static EngineEnvironment current(Path applicationDataDirectory, Map<String, String> configuration) {
        return new EngineEnvironment(
                System.getProperty(STRINGS[7], STRINGS[8]),
                System.getProperty(STRINGS[9], ""),
                System.getProperty(STRINGS[10], STRINGS[11]),
                System.getProperty(STRINGS[12], STRINGS[11]),
                Runtime.getRuntime().availableProcessors(),
                applicationDataDirectory,
                Path.of(System.getProperty(STRINGS[13])),
                configuration);
    }

    // Splits a length-prefixed packed string into entries and decodes each one into target.
    private static int decodeSegment(String packed, int firstLength, int key, String[] target, int index) {
        int length = packed.length();
        int width = firstLength;
        int offset = 0;
        while (true) {
            target[index++] = decode(key, toMaskedChars(packed.substring(offset, offset + width)));
            offset += width;
            if (offset >= length) {
                return index;
            }
            width = packed.charAt(offset);
            offset++;
        }
    }

    private static char[] toMaskedChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x4a;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int position = 0; position < chars.length; position++) {
            int mask;
            switch (position % 7) {
                case 0:
                    mask = 19;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 43;
                    break;
                case 3:
                    mask = 104;
                    break;
                case 4:
                    mask = 99;
                    break;
                case 5:
                    mask = 26;
                    break;
                default:
                    mask = 74;
                    break;
            }
            chars[position] = (char) (chars[position] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
