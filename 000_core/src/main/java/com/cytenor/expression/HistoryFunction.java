package com.cytenor.expression;

import java.util.Locale;

/** Functions over earlier rows of an expression, used by {@link HistoryFunctionExpression}. */
public enum HistoryFunction {
    /** Value N original rows before the current row. */
    DELAY(false, 1),
    /** Average over the N rows before the current row. */
    MOVING_AVERAGE(false, 1),
    /** Exponentially weighted sum with a rate in (0, 1). */
    DECAY(true, 1),
    /** Current value minus the value N rows earlier. */
    DIFFERENCE(false, 1),
    /** Normalized exponentially weighted average with a rate in (0, 1). */
    EMA(true, 1),
    /** Population standard deviation over N rows. */
    ROLLING_STD(false, 1),
    /** Minimum over N rows. */
    ROLLING_MIN(false, 1),
    /** Maximum over N rows. */
    ROLLING_MAX(false, 1),
    /** Least-squares slope over N rows, N at least 2. */
    ROLLING_SLOPE(false, 2);

    private final String id;
    private final boolean rateParameter;
    private final int minimumWindow;

    HistoryFunction(boolean rateParameter, int minimumWindow) {
        this.id = name().toLowerCase(Locale.ROOT);
        this.rateParameter = rateParameter;
        this.minimumWindow = minimumWindow;
    }

    /** Returns the lower-cased name, the id used in function sets and formulas. */
    public String id() {
        return id;
    }

    /** Returns the default complexity weight. */
    public int complexity() {
        return 4;
    }

    /** Returns true when the parameter is a rate in (0, 1) rather than a window size. */
    public boolean hasRateParameter() {
        return rateParameter;
    }

    /** Returns the smallest window size this function accepts. */
    public int minimumWindow() {
        return minimumWindow;
    }
}
