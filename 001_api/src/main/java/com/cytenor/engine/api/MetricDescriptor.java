package com.cytenor.engine.api;

import com.cytenor.domain.dataset.ColumnData;
import com.cytenor.engine.api.option.OptionRegistry;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Public description of a scoring function.
 */
public record MetricDescriptor(
    String id,
    String displayName,
    String description,
    ObjectiveDirection direction,
    Set<LearningTask> supportedTasks,
    TargetRequirement targetRequirement,
    OptionRegistry parameters,
    ValueFormatter valueFormatter
) {
    private static final String[] message;

    // Decodes the message table from two packed sources, each split into length-prefixed chunks.
    static {
        String[] decoded = new String[11];
        int index = 0;
        String packed = "E\"ls,k]A#\u000cL.kq)i\u0004\u0008)yl \u000bL\"kb7a\r\\.wo\u0009L.jd&|\u0014G)\u000e[2hq*z\u0009M#L`6c\u000e0Igud1z\u0014Kgut6|][2hq*z\u0009\u0008&l!)m\u001c[38n+m]D\"ys+a\u0013Ogl`6c\u0011\\&jf |/M6mh7m\u0010M)l\nX&j`(m\u0009M5k\u000e^&tt N\u0012Z*yu1m\u000f";
        int packedLength = packed.length();
        char chunkLength = '\t';
        int position = -1;
        int key = 72;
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
            packed = "a\u001bVW\u0007q\u001bQ]\u000bP4";
            packedLength = packed.length();
            chunkLength = '\u0004';
            position = -1;
            key = 117;
        }
        message = decoded;
    }

    private static String decode(int decodeInt, char[] chars) {
        for (int n = 0; n < chars.length; n++) {
            int mask = switch (n % 7) {
                case 0 -> 96;
                case 1 -> 15;
                case 2 -> 80;
                case 3 -> 73;
                case 4 -> 13;
                case 5 -> 64;
                default -> 53;
            };
            chars[n] = (char) (chars[n] ^ (decodeInt ^ mask));
        }
        return new String(chars).intern();
    }

    private static char[] stringLength(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x35;
        }
        return chars;
    }

    public MetricDescriptor {
        id = Validation.requireId(id, MetricDescriptor.message[0]);
        displayName = Validation.requireNonBlank(displayName, MetricDescriptor.message[1]);
        description = Validation.requireNonBlank(description, MetricDescriptor.message[2]);
        direction = Objects.requireNonNull(direction, MetricDescriptor.message[3]);
        supportedTasks = Set.copyOf(Objects.requireNonNull(supportedTasks, MetricDescriptor.message[4]));
        if (supportedTasks.isEmpty()) {
            throw new IllegalArgumentException(MetricDescriptor.message[5]);
        }
        targetRequirement = Objects.requireNonNull(targetRequirement, MetricDescriptor.message[6]);
        parameters = Objects.requireNonNull(parameters, MetricDescriptor.message[7]);
        valueFormatter = Objects.requireNonNull(valueFormatter, MetricDescriptor.message[8]);
    }

    /**
     * Creates a descriptor with empty parameters and a default value formatter.
     */
    public MetricDescriptor(String id, String displayName, String description, ObjectiveDirection direction, Set<LearningTask> supportedTasks, TargetRequirement targetRequirement) {
        this(id, displayName, description, direction, supportedTasks, targetRequirement, OptionRegistry.empty(), ValueFormatter.decimals(6));
    }

    /**
     * Returns whether this metric supports a learning task.
     */
    public boolean supports(LearningTask task) {
        return this.supportedTasks.contains(Objects.requireNonNull(task, MetricDescriptor.message[9]));
    }

    /**
     * Returns the display name.
     */
    public String name() {
        return this.displayName;
    }

    /**
     * Validates a target column against this metric's target requirement.
     */
    public Optional<String> validateTarget(ColumnData target) {
        return this.targetRequirement.validate(Objects.requireNonNull(target, MetricDescriptor.message[10]));
    }

    /**
     * Formats one metric value using this metric's formatter.
     */
    public String format(double value) {
        return this.valueFormatter.format(value);
    }
}
