package com.cytenor.engine.api.search;

import com.cytenor.domain.dataset.ColumnData;
import com.cytenor.domain.dataset.DatasetSnapshot;
import com.cytenor.expression.Expression;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record SearchRequest(
        UUID searchId,
        DatasetSnapshot dataset,
        SearchConfiguration configuration,
        List<Expression> seedExpressions,
        Optional<SearchCheckpoint> checkpoint,
        SearchLimits limits,
        CancellationToken cancellationToken
) {

    private static final String[] MESSAGES;

    // Messages are kept masked in packed form and unpacked when the class loads.
    static {
        String[] decoded = new String[9];
        int count = unpack(";|\u0001T\u0016 _,\u0007,x\u0014G\u0006-b\r+v\u000e@\u001c/c:x\u0014O\u001a&\u000f;|\u0005B00f:|\u0013U\u001c'x;\n+q\u0005E\u001e8y!w\u0014\u0006$p\rO\u0001;\u0011+x\u000eE\u0010$z)m\u0009I\u001b\u001cy#|\u000e", '\b', 19, decoded, 0);
        unpack("b(QXFw&ogW\u0016[c<61_\nBw*z\"MXMy:63V\u001d\u000bz!{.J\u000b(p.F\u001dO6<d&W\u0016Bx/65Q\u000fX6-n$[\u001dO6<~\"\u001e\nDahz.S\u0011_", '\'', 77, decoded, count);
        MESSAGES = decoded;
    }

    public SearchRequest {
        searchId = Objects.requireNonNull(searchId, MESSAGES[0]);
        dataset = Objects.requireNonNull(dataset, MESSAGES[1]);
        configuration = Objects.requireNonNull(configuration, MESSAGES[2]);
        seedExpressions = List.copyOf(Objects.requireNonNull(seedExpressions, MESSAGES[3]));
        checkpoint = Objects.requireNonNull(checkpoint, MESSAGES[4]);
        limits = Objects.requireNonNull(limits, MESSAGES[5]);
        cancellationToken = Objects.requireNonNull(cancellationToken, MESSAGES[6]);
        dataset.columnIndex(configuration.targetColumnId());
        configuration.inputColumnIds().forEach(dataset::columnIndex);
        if (configuration.inputColumnIds().size() > limits.maximumInputVariables()) {
            throw new IllegalArgumentException(MESSAGES[7]);
        }
        if (configuration.trainTest().fixedTrainingRows() > limits.effectiveRowCount(dataset.rowCount())) {
            throw new IllegalArgumentException(MESSAGES[8]);
        }
    }

    public SearchRequest(
            UUID searchId,
            DatasetSnapshot dataset,
            SearchConfiguration configuration,
            List<Expression> seedExpressions,
            Optional<SearchCheckpoint> checkpoint,
            CancellationToken cancellationToken
    ) {
        this(
                searchId,
                dataset,
                configuration,
                seedExpressions,
                checkpoint,
                SearchLimits.unrestricted(),
                cancellationToken
        );
    }

    public SearchRequest(
            DatasetSnapshot dataset,
            SearchConfiguration configuration
    ) {
        this(
                UUID.randomUUID(),
                dataset,
                configuration,
                List.of(),
                Optional.empty(),
                SearchLimits.unrestricted(),
                CancellationToken.NONE
        );
    }

    public int targetColumnIndex() {
        return dataset.columnIndex(configuration.targetColumnId());
    }

    public ColumnData targetColumn() {
        return dataset.columnData(configuration.targetColumnId());
    }

    public List<Integer> inputColumnIndices() {
        return configuration.inputColumnIds().stream()
                .map(dataset::columnIndex)
                .toList();
    }

    public List<ColumnData> inputColumns() {
        return configuration.inputColumnIds().stream()
                .map(dataset::columnData)
                .toList();
    }

    private static int unpack(String packed, int firstLength, int key, String[] target, int count) {
        int length = firstLength;
        int position = 0;
        while (true) {
            target[count++] = decode(key, unmask(packed.substring(position, position + length)));
            position += length;
            if (position >= packed.length()) {
                return count;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    private static char[] unmask(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 5;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int salt;
            switch (index % 7) {
                case 0:
                    salt = 91;
                    break;
                case 1:
                    salt = 10;
                    break;
                case 2:
                    salt = 115;
                    break;
                case 3:
                    salt = 53;
                    break;
                case 4:
                    salt = 102;
                    break;
                case 5:
                    salt = 91;
                    break;
                default:
                    salt = 5;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ salt));
        }
        return new String(chars).intern();
    }
}
