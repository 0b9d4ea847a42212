/*
 * Checks that ColumnarHistory reads only the chosen input columns, found by header name with
 * surrounding spaces ignored, at absolute row indices. It returns NaN outside the rows or for any
 * other name, and normalize rescales each column by its own Scale.
 */
package com.cytenor.engine.cytenor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cytenor.domain.dataset.ColumnMetadata;
import com.cytenor.domain.dataset.DatasetSnapshot;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ColumnarHistoryTest {

    private static final UUID X = new UUID(0, 1);
    private static final UUID Y = new UUID(0, 2);
    private static final UUID Z = new UUID(0, 3);
    /**
     * The first header has spaces around it and column y is left out of the inputs, so lookups by
     * "x" and "y" test stripping and input selection.
     */
    private static final DatasetSnapshot SNAPSHOT = new DatasetSnapshot(
            List.of(new ColumnMetadata(X, " x "), new ColumnMetadata(Y, "y"), new ColumnMetadata(Z, "z")),
            List.of(new double[] {1, 3, 5}, new double[] {10, 20, 30}, new double[] {-2, 0, 2}));

    @Test
    void readsInputColumnsByStrippedNameAtAbsoluteRows() {
        ColumnarHistory history = ColumnarHistory.create(SNAPSHOT, List.of(X, Z), 2);
        assertEquals(1.0, history.valueAt("x", 0));
        assertEquals(5.0, history.valueAt(" x", 2));
        assertEquals(0.0, history.valueAt("z", 1));
        assertEquals(Double.NaN, history.valueAt("x", -1));
        assertEquals(Double.NaN, history.valueAt("x", 3));
        assertEquals(Double.NaN, history.valueAt("y", 0));
        assertEquals(Double.NaN, history.valueAt("w", 0));
    }

    @Test
    void normalizeScalesEveryColumnAndNeedsAScaleForEach() {
        ColumnarHistory history = ColumnarHistory.create(SNAPSHOT, List.of(X, Z), 2);
        // Scale(1, 2) maps x at row 2, value 5, to (5 - 1) / 2 = 2; Scale(0, 4) maps z at row 0,
        // value -2, to -0.5.
        ColumnarHistory scaled = history.normalize(Map.of(
                "x", new NormalizationModel.Scale(1.0, 2.0), "z", new NormalizationModel.Scale(0.0, 4.0)));
        assertEquals(2.0, scaled.valueAt("x", 2));
        assertEquals(-0.5, scaled.valueAt("z", 0));
        assertEquals(Double.NaN, scaled.valueAt("x", 3));
        // A map lacking a scale for z, one of the input columns, is refused.
        assertThrows(IllegalArgumentException.class,
                () -> history.normalize(Map.of("x", new NormalizationModel.Scale(1.0, 2.0))));
    }
}
