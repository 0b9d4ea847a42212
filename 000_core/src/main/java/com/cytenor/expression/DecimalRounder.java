package com.cytenor.expression;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

/**
 * Rounds literal constants to a decimal grid of spacing 10^-d, d in [0, 12]. Values are rounded in
 * decimal (as {@link Double#toString(double)} prints them) with halves away from zero; a rounded
 * zero is +0.0. Non-finite values are left unchanged.
 */
public final class DecimalRounder {

    private static final int MAXIMUM_DECIMAL_PLACES = 12;

    private DecimalRounder() {
    }

    /**
     * Rounds every {@link ConstantExpression} in the tree. Unchanged subtrees, and the whole tree
     * when nothing changes, are returned as the same instances. Named constants and history
     * parameters are not touched.
     */
    public static Expression round(Expression expression, int decimalPlaces) {
        checkDecimalPlaces(decimalPlaces);
        return roundTree(Objects.requireNonNull(expression, "expression"), decimalPlaces);
    }

    /** Rounds one value to the grid. */
    public static double round(double value, int decimalPlaces) {
        checkDecimalPlaces(decimalPlaces);
        if (!Double.isFinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(decimalPlaces, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Returns the nearest grid value strictly beyond {@code value} in the given direction (negative
     * for down, positive for up); a value on the grid moves by one grid step.
     */
    public static double step(double value, int decimalPlaces, int direction) {
        checkDecimalPlaces(decimalPlaces);
        if (direction == 0) {
            throw new IllegalArgumentException("direction must be negative or positive");
        }
        if (!Double.isFinite(value)) {
            return value;
        }
        BigDecimal exact = BigDecimal.valueOf(value);
        BigDecimal grid = exact.setScale(decimalPlaces, direction > 0 ? RoundingMode.CEILING : RoundingMode.FLOOR);
        if (grid.compareTo(exact) == 0) {
            BigDecimal spacing = BigDecimal.ONE.movePointLeft(decimalPlaces);
            grid = direction > 0 ? grid.add(spacing) : grid.subtract(spacing);
        }
        return grid.doubleValue();
    }

    private static Expression roundTree(Expression expression, int decimalPlaces) {
        if (expression instanceof ConstantExpression constant) {
            double rounded = round(constant.value(), decimalPlaces);
            return Double.doubleToLongBits(rounded) == Double.doubleToLongBits(constant.value())
                    ? constant : new ConstantExpression(rounded);
        }
        return ExpressionRewrites.mapChildren(expression, child -> roundTree(child, decimalPlaces));
    }

    private static void checkDecimalPlaces(int decimalPlaces) {
        if (decimalPlaces < 0 || decimalPlaces > MAXIMUM_DECIMAL_PLACES) {
            throw new IllegalArgumentException("decimalPlaces must be in [0, 12]: " + decimalPlaces);
        }
    }
}
