/*
 * Serializes a search's resumable state into a binary payload and parses it back. create validates
 * the counts through State, then writes the context digest, seed, evaluated count, generation and
 * seed expressions with DataOutputStream, each expression as a preorder tree of tagged nodes.
 * restore first checks the engine name and format, then reads the same fields in the same order.
 * It gives empty on any mismatch, unreadable byte or leftover data instead of failing. write and
 * read must stay mirror images, because the tags, the field order and the names of enum constants
 * make up the format.
 */
package com.cytenor.engine.cytenor.checkpoint;

import com.cytenor.engine.api.search.SearchCheckpoint;
import com.cytenor.engine.cytenor.CytenorEngine;
import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.BinaryOperator;
import com.cytenor.expression.ConstantExpression;
import com.cytenor.expression.Expression;
import com.cytenor.expression.FunctionExpression;
import com.cytenor.expression.HistoryExpression;
import com.cytenor.expression.HistoryFunction;
import com.cytenor.expression.HistoryFunctionExpression;
import com.cytenor.expression.NamedConstantExpression;
import com.cytenor.expression.TemplatePlaceholderExpression;
import com.cytenor.expression.UnaryExpression;
import com.cytenor.expression.UnaryOperator;
import com.cytenor.expression.VariableExpression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Writes and reads the resumable state of a search. The payload holds the context digest, the
 * seed, the counts and the seed expressions as trees, with constants stored bit for bit.
 */
public final class CheckpointCodec {
    /**
     * Stored in each checkpoint, and restore refuses any other value, so a change to the byte
     * layout needs a new number.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Tag bytes written before each node; they are part of the stored format, so an existing value
     * must not change.
     */
    private static final int CONSTANT = 0;
    private static final int NAMED_CONSTANT = 1;
    private static final int VARIABLE = 2;
    private static final int UNARY = 3;
    private static final int BINARY = 4;
    private static final int FUNCTION = 5;
    private static final int HISTORY = 6;
    private static final int HISTORY_FUNCTION = 7;

    private CheckpointCodec() {
    }

    /**
     * The state a search resumes from.
     *
     * @param randomSeed the seed the search ran with
     * @param evaluatedCandidates candidates evaluated so far
     * @param generation generations completed so far
     * @param seedExpressions expressions that seed the resumed search
     */
    public record State(long randomSeed, long evaluatedCandidates, long generation, List<Expression> seedExpressions) {

        /** Validates the counts and copies the seeds. */
        public State {
            // Zero counts are allowed, as for a fresh search, while the seed may be any long.
            if (evaluatedCandidates < 0 || generation < 0) {
                throw new IllegalArgumentException("Checkpoint counts must not be negative");
            }
            // List.copyOf also rejects null elements, so a null seed expression fails here.
            seedExpressions = List.copyOf(Objects.requireNonNull(seedExpressions, "seedExpressions"));
        }

        /** Returns the state of a fresh search. */
        public static State empty(long randomSeed) {
            return new State(randomSeed, 0L, 0L, List.of());
        }
    }

    /** Writes a checkpoint for the given search context. */
    public static SearchCheckpoint create(
            Instant createdAt,
            long randomSeed,
            long evaluatedCandidates,
            long generation,
            List<Expression> seedExpressions,
            String contextDigest) {
        // Building the State first applies its checks before any byte is written.
        State state = new State(randomSeed, evaluatedCandidates, generation, seedExpressions);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // writeUTF stores a two-byte length, so a digest or name over 65535 encoded bytes
            // raises UTFDataFormatException, which is rethrown below as unchecked.
            out.writeUTF(Objects.requireNonNull(contextDigest, "contextDigest"));
            out.writeLong(state.randomSeed());
            out.writeLong(state.evaluatedCandidates());
            out.writeLong(state.generation());
            // The count goes before the trees so that restore knows how many to read.
            out.writeInt(state.seedExpressions().size());
            for (Expression expression : state.seedExpressions()) {
                write(out, expression);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        // The payload is the only carrier of state, and the metadata map is left empty.
        return new SearchCheckpoint(
                CytenorEngine.NAME, CytenorEngine.VERSION, FORMAT_VERSION, createdAt, bytes.toByteArray(), Map.of());
    }

    /**
     * Reads a checkpoint back. It is empty when the checkpoint belongs to another engine, format
     * or search context, or when its payload cannot be read.
     */
    public static Optional<State> restore(SearchCheckpoint checkpoint, String contextDigest) {
        Objects.requireNonNull(checkpoint, "checkpoint");
        Objects.requireNonNull(contextDigest, "contextDigest");
        // Checkpoints from another engine or format are dismissed before their payload is parsed.
        if (!CytenorEngine.NAME.equals(checkpoint.engineId()) || checkpoint.formatVersion() != FORMAT_VERSION) {
            return Optional.empty();
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(checkpoint.payload()))) {
            // The digest is the first field, so a checkpoint for another search context is
            // rejected before the rest is read.
            if (!contextDigest.equals(in.readUTF())) {
                return Optional.empty();
            }
            long randomSeed = in.readLong();
            long evaluatedCandidates = in.readLong();
            long generation = in.readLong();
            // A count larger than the data ends in EOFException, which the catch turns into empty.
            int count = in.readInt();
            List<Expression> seeds = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                seeds.add(read(in));
            }
            // Leftover bytes mean the payload does not match this layout, so it is rejected even
            // when every field parsed.
            if (in.read() != -1) {
                return Optional.empty();
            }
            return Optional.of(new State(randomSeed, evaluatedCandidates, generation, seeds));
        } catch (IOException | RuntimeException unreadable) {
            return Optional.empty();
        }
    }

    private static void write(DataOutputStream out, Expression expression) throws IOException {
        switch (expression) {
            case ConstantExpression constant -> {
                out.writeByte(CONSTANT);
                // Raw bits keep NaN payloads and negative zero, so a restored constant equals the
                // saved one bit for bit.
                out.writeLong(Double.doubleToRawLongBits(constant.value()));
            }
            case NamedConstantExpression constant -> {
                out.writeByte(NAMED_CONSTANT);
                out.writeUTF(constant.name());
            }
            case VariableExpression variable -> {
                out.writeByte(VARIABLE);
                out.writeUTF(variable.name());
            }
            case UnaryExpression unary -> {
                out.writeByte(UNARY);
                // Operators are stored by enum constant name, so renaming a constant makes older
                // checkpoints unreadable.
                out.writeUTF(unary.operator().name());
                write(out, unary.operand());
            }
            case BinaryExpression binary -> {
                out.writeByte(BINARY);
                out.writeUTF(binary.operator().name());
                // Left is written before right, matching read, which relies on Java evaluating
                // constructor arguments left to right.
                write(out, binary.left());
                write(out, binary.right());
            }
            case FunctionExpression function -> {
                out.writeByte(FUNCTION);
                out.writeUTF(function.functionName());
                // The argument count goes first so that read can rebuild a list of any length.
                out.writeInt(function.arguments().size());
                for (Expression argument : function.arguments()) {
                    write(out, argument);
                }
            }
            case HistoryExpression history -> {
                out.writeByte(HISTORY);
                out.writeUTF(history.variableName());
                out.writeInt(history.lag());
            }
            case HistoryFunctionExpression history -> {
                out.writeByte(HISTORY_FUNCTION);
                out.writeUTF(history.function().name());
                write(out, history.source());
                out.writeLong(Double.doubleToRawLongBits(history.parameter()));
                out.writeInt(history.maximumHistory());
            }
            // A placeholder in a seed makes create throw IllegalArgumentException, which its
            // IOException catch does not handle.
            case TemplatePlaceholderExpression ignored ->
                    throw new IllegalArgumentException("Template placeholders cannot be saved in a checkpoint");
        }
    }

    private static Expression read(DataInputStream in) throws IOException {
        // Read unsigned, so the tag is 0 to 255 and any value above the last tag reaches the
        // default case.
        int tag = in.readUnsignedByte();
        return switch (tag) {
            case CONSTANT -> new ConstantExpression(Double.longBitsToDouble(in.readLong()));
            case NAMED_CONSTANT -> new NamedConstantExpression(in.readUTF());
            case VARIABLE -> new VariableExpression(in.readUTF());
            case UNARY -> new UnaryExpression(UnaryOperator.valueOf(in.readUTF()), read(in));
            // Java evaluates the arguments left to right, so the operator name, the left tree and
            // the right tree are read in the order write produced them.
            case BINARY -> new BinaryExpression(BinaryOperator.valueOf(in.readUTF()), read(in), read(in));
            case FUNCTION -> {
                String name = in.readUTF();
                int count = in.readInt();
                List<Expression> arguments = new ArrayList<>();
                for (int index = 0; index < count; index++) {
                    arguments.add(read(in));
                }
                yield new FunctionExpression(name, arguments);
            }
            case HISTORY -> new HistoryExpression(in.readUTF(), in.readInt());
            // Source tree, then parameter bits, then maximum history, in the same order write
            // uses.
            case HISTORY_FUNCTION -> new HistoryFunctionExpression(
                    HistoryFunction.valueOf(in.readUTF()),
                    read(in),
                    Double.longBitsToDouble(in.readLong()),
                    in.readInt());
            // restore's catch turns this into an empty result.
            default -> throw new IOException("Unknown expression tag " + tag);
        };
    }
}
