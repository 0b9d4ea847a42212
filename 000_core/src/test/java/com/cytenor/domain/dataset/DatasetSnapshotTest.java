/*
 * Checks that a two-column snapshot counts NaN cells as missing and infinite cells as invalid, and
 * reads both back as NaN. It also checks that the snapshot yields a 64-character SHA-256 content
 * fingerprint that is equal for equal cells and changes when one cell changes.
 */
package com.cytenor.domain.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class DatasetSnapshotTest {
    /**
     * Fixed ids keep every snapshot built by the helper identical apart from the cell values
     * passed in.
     */
    private static final UUID X = new UUID(0, 1);
    private static final UUID Y = new UUID(0, 2);

    private static DatasetSnapshot snapshot(double[] x, double[] y) {
        return new DatasetSnapshot(
                List.of(new ColumnMetadata(X, "x"), new ColumnMetadata(Y, "y")), List.of(x, y));
    }

    @Test
    void countsMissingAndInvalidCellsAndReadsThemAsNaN() {
        DatasetSnapshot data = snapshot(
                new double[] {1, Double.NaN, 3}, new double[] {Double.POSITIVE_INFINITY, 5, Double.NaN});
        // The two NaN cells (x row 1, y row 2) are missing and the one positive infinity (y row 0)
        // is invalid, so no cell is counted in both totals.
        assertEquals(2, data.missingValueCount());
        assertEquals(1, data.invalidValueCount());
        // JUnit compares doubles by bit pattern, so NaN equals NaN here; the infinite cell must
        // read back as NaN.
        assertEquals(Double.NaN, data.columnData(Y).valueAt(0));
        assertEquals(Double.NaN, data.columnData(X).valueAt(1));
        assertEquals(5, data.columnData(Y).valueAt(1));
    }

    @Test
    void fingerprintFollowsContent() {
        String hash = snapshot(new double[] {1, 2}, new double[] {3, 4}).fingerprint().contentSha256();
        // 64 characters fits a 32-byte digest written as two hex digits per byte.
        assertEquals(64, hash.length());
        assertEquals(hash, snapshot(new double[] {1, 2}, new double[] {3, 4}).fingerprint().contentSha256());
        // Changing only the last y value from 4 to 5 must change the hash.
        assertNotEquals(hash, snapshot(new double[] {1, 2}, new double[] {3, 5}).fingerprint().contentSha256());
    }
}
