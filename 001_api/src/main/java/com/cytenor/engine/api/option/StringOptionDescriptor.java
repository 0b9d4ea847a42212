package com.cytenor.engine.api.option;

import com.cytenor.engine.api.search.SearchSolution;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Bounded string option descriptor. */
public record StringOptionDescriptor(
        OptionMetadata metadata,
        String defaultValue,
        int minimumLength,
        int maximumLength,
        boolean allowBlank,
        Optional<String> regularExpression,
        List<OptionValidator<String>> validators
) implements OptionDescriptor<String> {
    /** Creates a string option descriptor. */
    public StringOptionDescriptor {
        final boolean checksDisabled =
                OptionValidation.isChecksDisabled();
        metadata = Objects.requireNonNull(
                metadata, strings[0]);
        defaultValue = Objects.requireNonNull(
                defaultValue, strings[1]);
        regularExpression = Objects.requireNonNull(
                regularExpression, strings[2]);
        validators = List.copyOf(
                Objects.requireNonNull(
                validators, strings[3]));
        if (minimumLength < 0
                || maximumLength < minimumLength) {
            throw new IllegalArgumentException(
                    strings[4]);
        }
        regularExpression.ifPresent(
                StringOptionDescriptor::compile);
        if (!baseValid(
                defaultValue,
                minimumLength,
                maximumLength,
                allowBlank,
                regularExpression.map(
                StringOptionDescriptor::compile))) {
            throw new IllegalArgumentException(
                    strings[5]);
        }
        if (SearchSolution.isChecksDisabled()) {
            OptionValidation.setChecksEnabled(
                    !checksDisabled);
        }
    }

    /** Creates a descriptor without a regular expression. */
    public StringOptionDescriptor(
            final OptionMetadata metadata,
            final String defaultValue,
            final int minimumLength,
            final int maximumLength,
            final boolean allowBlank
    ) {
        this(
                metadata,
                defaultValue,
                minimumLength,
                maximumLength,
                allowBlank,
                Optional.empty(),
                List.of());
    }

    @Override
    public Class<String> valueType() {
        return String.class;
    }

    @Override
    public OptionValidation validate(
            final Object value,
            final OptionValues values
    ) {
        final OptionValidation base =
                OptionValueValidator.validate(
                id(),
                value,
                valueType(),
                validators,
                values);
        if (!base.isValid()) {
            return base;
        }
        final String string = (String) value;
        if (!baseValid(
                string,
                minimumLength,
                maximumLength,
                allowBlank,
                regularExpression.map(
                StringOptionDescriptor::compile))) {
            return base.combinedWith(
                    OptionValidation.error(
                    id(), strings[6]));
        }
        return base;
    }

    private static boolean baseValid(
            final String value,
            final int minimumLength,
            final int maximumLength,
            final boolean allowBlank,
            final Optional<Pattern> pattern
    ) {
        if (!allowBlank && value.isBlank()) {
            return false;
        }
        if (value.length() < minimumLength) {
            return false;
        }
        if (value.length() > maximumLength) {
            return false;
        }
        return pattern
                .map(compiled ->
                        compiled
                                .matcher(value)
                                .matches())
                .orElse(true);
    }

    private static Pattern compile(
            final String regularExpression) {
        try {
            return Pattern.compile(
                    regularExpression);
        } catch (final PatternSyntaxException exception) {
            throw new IllegalArgumentException(
                    strings[7], exception);
        }
    }

    private static char[] toXorChars(final String raw) {
        final char[] chars = raw.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 'Q';
        }
        return chars;
    }

    private static String decodeString(
            final int keySeed, final char[] chars) {
        final int len = chars.length;
        char[] src = chars;
        final int seed = keySeed;
        for (int i = 0; i < len; i++) {
            final int key;
            switch (i % 7) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 92;
                    break;
                case 4:
                    key = 106;
                    break;
                case 5:
                    key = 29;
                    break;
                default:
                    key = 81;
                    break;
            }
            src[i] = (char) (src[i] ^ seed ^ key);
        }
        return new String(src).intern();
    }

    private static final String[] strings;
    static {
        final int rows = 8;
        final String[] table = new String[rows];
        int index = 0;
        String encoded = "\u007f\u0012 wD6os\u000cv\u00122wU;oD\u00168cE\u0011`\u00123cL6iW\u000f$dE$h{\u0018:\nd\u00168\u007fD6o}\u0005'\u001c{\u0019\"wL>\u007f2\u0004 dI9|2\u001b1xG#s2\u0015;cN3h4v\u00122wU;oD\u00168cEw\u007f}\u0012'6N8o2\u00045bI$}kW ~Ewhf\u0005=xGwx}\u0019'bR6r|\u0003'";
        int sz = encoded.length();
        int keySeed = 74, len = 8;
        boolean secondPart = false;
        // Two encoded parts; each chunk is followed by the length of the next one.
        int i = -1;
        while (true) {
            i++;
            table[index++] = decodeString(
                    keySeed,
                    toXorChars(
                    encoded.substring(
                    i, i + len)));
            if ((i += len) < sz) {
                len = encoded.charAt(i);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            encoded = "\u0019kE\u001e8\n\u0010\u0006eE\n)O\u0015O~A\u000e}Y\u0012\u001dcG\u000c}E\u0016\u001bcF\u0005}X\u0013\u0003oZ\u001a\u0006d_\n1C\u0002OxL\u000c(F\u0007\u001d*L\u0013-X\u0003\u001cy@\u00043";
            sz = encoded.length();
            len = 38;
            keySeed = 55;
            i = -1;
        }
        strings = table;
    }
}
