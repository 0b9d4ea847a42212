package com.cytenor.engine.api;

import java.util.Locale;

/**
 * Renders metric values for display.
 */
@FunctionalInterface
public interface ValueFormatter {

    /** Formats one value. */
    String format(double value);

    /** Returns a formatter with a fixed number of decimal places. */
    static ValueFormatter decimals(int places) {
        if (places < 0) {
            throw new IllegalArgumentException("places must not be negative");
        }
        String pattern = "%." + places + "f";
        return value -> String.format(Locale.ROOT, pattern, value);
    }

    /** Returns a formatter with a fixed number of significant digits. */
    static ValueFormatter significantDigits(int digits) {
        if (digits < 1) {
            throw new IllegalArgumentException("digits must be positive");
        }
        String pattern = "%." + digits + "g";
        return value -> String.format(Locale.ROOT, pattern, value);
    }
}
