package com.cytenor.engine.api;

import com.cytenor.domain.dataset.DatasetSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Structural limits a dataset must satisfy to be admitted.
 *
 * @param minimumRows minimum number of rows; must be ≥ 1
 * @param maximumRows maximum number of rows; must be ≥ {@code minimumRows}
 * @param minimumColumns minimum number of columns; must be ≥ 1
 * @param maximumColumns maximum number of columns; must be ≥ {@code minimumColumns}
 * @param maximumCells maximum total cells (rows × columns); must be ≥ 1
 * @param allowsMissingValues whether missing cell values are admitted
 * @param allowsInvalidValues whether invalid cell values are admitted
 */
public record DatasetConstraints(
        long minimumRows,
        long maximumRows,
        int minimumColumns,
        int maximumColumns,
        long maximumCells,
        boolean allowsMissingValues,
        boolean allowsInvalidValues
) {
    private static final String[] STRINGS;

    static {
        String[] strings = new String[10];
        int count = decodeSegment("\u007f^=\u001fN<96T*\nC&8b\u0010(\u0011L&)dQ\"\u0010V&\u0008e^*\u000eQ=2b\u0008e^*\u000eQ=2b d_<=M 3b\u0010\"\r\u0002:(bC\"\u001aGu)~Uk\rL4-eX$\n#u_'\u000bO;\u001eyE%\n\u0002<.6_>\nQ<9s\u0010?\u0016Gu.xQ;\rJ:)", '\u001b', 4, strings, 0);
        decodeSegment("uH+\u0011J*pt[f\u0001@/#;T5S@-$hT\"\u0016\u000f,8~\u001d*\u001aB1$h'uH+\u0011J*pt[f\u0010@4%vS5SF+ptH2\u0000F<5;I.\u0016\u000f49vT2\u0000\u001a\u007f\\2\u0012\\=$;U'\u0000\u000f,?t\u001d+\u0012A!pxX*\u001f\\\u001evT5\u0000F67;K'\u001fZ=#;\\4\u0016\u000f6?o\u001d'\u001fC7'~Y\u001erS0\u0012C14;K'\u001fZ=#;\\4\u0016\u000f6?o\u001d'\u001fC7'~Y", '$', 9, strings, count);
        STRINGS = strings;
    }

    public DatasetConstraints {
        if (minimumRows < 1
                || maximumRows < minimumRows
                || minimumColumns < 1
                || maximumColumns < minimumColumns
                || maximumCells < 1) {
            throw new IllegalArgumentException(STRINGS[0]);
        }
    }

    /**
     * Constraints that admit any non-empty dataset shape, including missing and invalid values.
     */
    public static DatasetConstraints unrestricted() {
        return new DatasetConstraints(
                1,
                Long.MAX_VALUE,
                1,
                Integer.MAX_VALUE,
                Long.MAX_VALUE,
                true,
                true);
    }

    /**
     * Validate a dataset snapshot against these constraints.
     *
     * @param snapshot the snapshot to validate
     * @return immutable list of rejection conditions; empty when all constraints are satisfied
     */
    public List<String> validate(DatasetSnapshot snapshot) {
        Objects.requireNonNull(snapshot, STRINGS[1]);
        return validate(snapshot, snapshot.rowCount(), snapshot.columns().size());
    }

    /**
     * Validate a caller-selected slice of the dataset against these constraints.
     */
    public List<String> validate(DatasetSnapshot snapshot, long rowCount, int columnCount) {
        Objects.requireNonNull(snapshot, STRINGS[2]);
        if (rowCount < 0 || rowCount > snapshot.rowCount()) {
            throw new IllegalArgumentException(STRINGS[3]);
        }
        if (columnCount < 1 || columnCount > snapshot.columns().size()) {
            throw new IllegalArgumentException(STRINGS[4]);
        }

        final var conditions = new ArrayList<String>();
        if (rowCount < minimumRows || rowCount > maximumRows) {
            conditions.add(STRINGS[5]);
        }
        if (columnCount < minimumColumns || columnCount > maximumColumns) {
            conditions.add(STRINGS[6]);
        }
        if (exceedsMaximumCells(rowCount, columnCount)) {
            conditions.add(STRINGS[7]);
        }
        if (!allowsMissingValues && snapshot.missingValueCount() > 0) {
            conditions.add(STRINGS[8]);
        }
        if (!allowsInvalidValues && snapshot.invalidValueCount() > 0) {
            conditions.add(STRINGS[9]);
        }
        return List.copyOf(conditions);
    }

    private boolean exceedsMaximumCells(long rowCount, int columnCount) {
        return columnCount > 0 && rowCount > maximumCells / columnCount;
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
            chars[0] ^= 0x59;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int position = 0; position < chars.length; position++) {
            int mask;
            switch (position % 7) {
                case 0:
                    mask = 18;
                    break;
                case 1:
                    mask = 52;
                    break;
                case 2:
                    mask = 79;
                    break;
                case 3:
                    mask = 122;
                    break;
                case 4:
                    mask = 38;
                    break;
                case 5:
                    mask = 81;
                    break;
                default:
                    mask = 89;
                    break;
            }
            chars[position] = (char) (chars[position] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
