package com.cytenor.engine.api.option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** Immutable validation result for one option or the complete option set. */
public record OptionValidation(List<ValidationIssue> issues) {
    private static final OptionValidation VALID;

    /**
     * Creates immutable validation issues.
     *
     * @param issues validation issues
     */
    public OptionValidation(List<ValidationIssue> issues) {
        this.issues = List.copyOf(Objects.requireNonNull(
                issues, strings[0]));
    }

    /**
     * @return valid validation
     */
    public static OptionValidation valid() {
        return VALID;
    }

    /**
     * Creates one error validation.
     *
     * @param id option ID
     * @param message message
     * @return validation
     */
    public static OptionValidation error(String id, String message) {
        return new OptionValidation(List.of(
                new ValidationIssue(
                id, ValidationSeverity.ERROR, message)));
    }

    /**
     * Creates one warning validation.
     *
     * @param id option ID
     * @param message message
     * @return validation
     */
    public static OptionValidation warning(String id, String message) {
        return new OptionValidation(List.of(
                new ValidationIssue(
                id, ValidationSeverity.WARNING, message)));
    }

    /**
     * @return false only when an error is present
     */
    public boolean isValid() {
        return issues
                .stream()
                .noneMatch(issue ->
                issue.severity()
                        == ValidationSeverity.ERROR);
    }

    /**
     * Combines validation results.
     *
     * @param other validation
     * @return combined validation
     */
    public OptionValidation combinedWith(
            OptionValidation other) {
        ArrayList<ValidationIssue> combined =
                new ArrayList<>(issues);
        combined.addAll(
                Objects.requireNonNull(
                other, strings[1]).issues);
        return new OptionValidation(combined);
    }

    /**
     * Combines validation results.
     *
     * @param validations validations
     * @return combined validation
     */
    public static OptionValidation combine(
            Collection<OptionValidation>
                    validations) {
        ArrayList<ValidationIssue> issues =
                new ArrayList<>();
        Objects.requireNonNull(
                validations, strings[2])
                .forEach(validation ->
                        issues.addAll(
                        validation.issues));
        return issues.isEmpty()
                ? valid()
                : new OptionValidation(issues);
    }

    public static void setChecksEnabled(
            boolean checksEnabled) {
        OptionValidation.checksEnabled =
                checksEnabled;
    }

    public static boolean getChecksEnabled() {
        return checksEnabled;
    }

    public static boolean isChecksDisabled() {
        return !getChecksEnabled();
    }

    private static boolean checksEnabled;

    private static char[] toXorChars(String raw) {
        char[] chars = raw.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 'L';
        }
        return chars;
    }

    private static String decodeString(
            int keySeed, char[] chars) {
        int len = chars.length;
        char[] src = chars;
        int seed = keySeed;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 49;
                    break;
                case 4:
                    key = 84;
                    break;
                case 5:
                    key = 44;
                    break;
                default:
                    key = 76;
                    break;
            }
            src[i] = (char) (src[i] ^ seed ^ key);
        }
        return new String(src).intern();
    }

    private static final String[] strings;
    static {
        int rows = 3;
        String[] table = new String[rows];
        int index = 0;
        String encoded = "G$:[.@\u0005A#!K9\u000bX6%G/R'G8']";
        int sz = encoded.length();
        int keySeed = 31, len = 6;
        setChecksEnabled(true);
        // Each chunk is followed by the length of the next one.
        int i = -1;
        while (true) {
            i++;
            table[index++] = decodeString(
                    keySeed,
                    toXorChars(
                    encoded.substring(
                    i, i + len)));
            if ((i += len) >= sz) {
                break;
            }
            len = encoded.charAt(i);
        }
        strings = table;
        VALID = new OptionValidation(List.of());
    }
}
