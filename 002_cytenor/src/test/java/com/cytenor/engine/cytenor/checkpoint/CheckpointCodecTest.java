/*
 * Round-trips search checkpoints through CheckpointCodec. create packs three long counters, a list
 * of seed expressions and a context digest into a SearchCheckpoint. restore gives back a State
 * only when the engine id, format version, digest and payload bytes all match what create wrote.
 * Each test first builds a checkpoint with create, then restores it either unchanged or with one
 * field altered.
 */
package com.cytenor.engine.cytenor.checkpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenor.engine.api.search.SearchCheckpoint;
import com.cytenor.engine.cytenor.checkpoint.CheckpointCodec.State;
import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.BinaryOperator;
import com.cytenor.expression.ConstantExpression;
import com.cytenor.expression.Expression;
import com.cytenor.expression.FunctionExpression;
import com.cytenor.expression.HistoryExpression;
import com.cytenor.expression.HistoryFunction;
import com.cytenor.expression.HistoryFunctionExpression;
import com.cytenor.expression.NamedConstantExpression;
import com.cytenor.expression.UnaryExpression;
import com.cytenor.expression.UnaryOperator;
import com.cytenor.expression.VariableExpression;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CheckpointCodecTest {

    /**
     * Nests binary, unary, function, named-constant, variable, history-function and history nodes
     * with a constant as small as 1e-300, so one restore covers many node kinds and an extreme
     * value at once.
     */
    private static final Expression TREE = new BinaryExpression(BinaryOperator.ADD,
            new UnaryExpression(UnaryOperator.NEGATE,
                    new FunctionExpression("pow", new VariableExpression("x"), new NamedConstantExpression("pi"))),
            new HistoryFunctionExpression(HistoryFunction.EMA,
                    new BinaryExpression(BinaryOperator.MULTIPLY, new HistoryExpression("x", 2), new ConstantExpression(1e-300)),
                    0.1, 7));
    /**
     * Negative zero is kept as a seed because equal-valued doubles can still differ in their sign
     * bit, which the raw-bit check below looks at.
     */
    private static final List<Expression> SEEDS = List.of(new ConstantExpression(0.1), new ConstantExpression(-0.0), TREE);

    @Test
    void restoreGivesBackCountsSeedAndExpressionsExactly() {
        SearchCheckpoint checkpoint = CheckpointCodec.create(Instant.EPOCH, -5L, 123L, 45L, SEEDS, "digest");
        State state = CheckpointCodec.restore(checkpoint, "digest").orElseThrow();
        assertEquals(new State(-5L, 123L, 45L, SEEDS), state);
        // Compares raw bits, since a plain == on doubles treats -0.0 and 0.0 as equal and would
        // not show a lost sign.
        assertEquals(Double.doubleToRawLongBits(-0.0),
                Double.doubleToRawLongBits(((ConstantExpression) state.seedExpressions().get(1)).value()));
    }

    @Test
    void restoreIsEmptyForAnotherContextEngineFormatOrAnUnreadablePayload() {
        SearchCheckpoint checkpoint = CheckpointCodec.create(Instant.EPOCH, 1L, 2L, 3L, SEEDS, "digest");
        byte[] payload = checkpoint.payload();
        String engine = checkpoint.engineId();
        String version = checkpoint.engineVersion();
        int format = checkpoint.formatVersion();
        // Each candidate changes one thing: the engine id, the format version, a short unrelated
        // payload, a payload cut by three bytes, or one with a trailing zero byte added.
        List<SearchCheckpoint> foreign = List.of(
                new SearchCheckpoint("other", version, format, Instant.EPOCH, payload, Map.of()),
                new SearchCheckpoint(engine, version, format + 1, Instant.EPOCH, payload, Map.of()),
                new SearchCheckpoint(engine, version, format, Instant.EPOCH, new byte[] {7, 1, 2, 3}, Map.of()),
                new SearchCheckpoint(engine, version, format, Instant.EPOCH,
                        Arrays.copyOf(payload, payload.length - 3), Map.of()),
                new SearchCheckpoint(engine, version, format, Instant.EPOCH,
                        Arrays.copyOf(payload, payload.length + 1), Map.of()));
        // A checkpoint that is otherwise intact is still refused when the digest given to restore
        // differs from the one it was created with.
        assertTrue(CheckpointCodec.restore(checkpoint, "another digest").isEmpty());
        for (SearchCheckpoint candidate : foreign) {
            assertTrue(CheckpointCodec.restore(candidate, "digest").isEmpty());
        }
    }
}
