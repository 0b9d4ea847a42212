package com.cytenor.engine.api;

import java.time.Duration;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;

public record CommonConstraints(
        OptionalInt maximumFormulaComplexity,
        OptionalInt maximumExpressionDepth,
        OptionalInt maximumOccurrencesPerVariable,
        OptionalInt minimumDistinctVariables,
        OptionalInt maximumDistinctVariables,
        OptionalInt minimumConstants,
        OptionalInt maximumConstants,
        OptionalInt cpuThreads,
        boolean normalizeDataset,
        boolean forceAllInputVariables,
        boolean integerConstantsOnly,
        OptionalLong randomSeed,
        OptionalLong candidateBudget,
        Optional<Duration> timeLimit
) {
    private static final CommonConstraints NONE;

    public CommonConstraints {
        maximumFormulaComplexity = requirePositive(maximumFormulaComplexity, messages[0]);
        maximumExpressionDepth = requirePositive(maximumExpressionDepth, messages[1]);
        maximumOccurrencesPerVariable = requirePositive(maximumOccurrencesPerVariable, messages[2]);
        minimumDistinctVariables = requireNonNegative(minimumDistinctVariables, messages[3]);
        maximumDistinctVariables = requirePositive(maximumDistinctVariables, messages[4]);
        minimumConstants = requireNonNegative(minimumConstants, messages[5]);
        maximumConstants = requireNonNegative(maximumConstants, messages[6]);
        cpuThreads = requirePositive(cpuThreads, messages[7]);
        randomSeed = Objects.requireNonNull(randomSeed, messages[8]);
        candidateBudget = requirePositive(candidateBudget, messages[9]);
        timeLimit = Objects.requireNonNull(timeLimit, messages[10]);
        timeLimit.ifPresent(duration -> {
            if (duration.isZero() || duration.isNegative()) {
                throw new IllegalArgumentException(messages[16]);
            }
        });
        if (minimumDistinctVariables.isPresent() && maximumDistinctVariables.isPresent() && minimumDistinctVariables.getAsInt() > maximumDistinctVariables.getAsInt()) {
            throw new IllegalArgumentException(messages[11]);
        }
        if (minimumConstants.isPresent() && maximumConstants.isPresent() && minimumConstants.getAsInt() > maximumConstants.getAsInt()) {
            throw new IllegalArgumentException(messages[12]);
        }
    }

    public static CommonConstraints none() {
        return NONE;
    }

    public static CommonConstraintsBuilder builder() {
        return new CommonConstraintsBuilder();
    }

    public Set<CommonConstraint> usedConstraints() {
        var constraints = EnumSet.noneOf(CommonConstraint.class);
        addIfPresent(constraints, maximumFormulaComplexity, CommonConstraint.MAXIMUM_FORMULA_COMPLEXITY);
        addIfPresent(constraints, maximumExpressionDepth, CommonConstraint.MAXIMUM_EXPRESSION_DEPTH);
        addIfPresent(constraints, maximumOccurrencesPerVariable, CommonConstraint.MAXIMUM_OCCURRENCES_PER_VARIABLE);
        addIfPresent(constraints, minimumDistinctVariables, CommonConstraint.MINIMUM_DISTINCT_VARIABLES);
        addIfPresent(constraints, maximumDistinctVariables, CommonConstraint.MAXIMUM_DISTINCT_VARIABLES);
        addIfPresent(constraints, minimumConstants, CommonConstraint.MINIMUM_CONSTANTS);
        addIfPresent(constraints, maximumConstants, CommonConstraint.MAXIMUM_CONSTANTS);
        addIfPresent(constraints, cpuThreads, CommonConstraint.CPU_THREADS);
        if (normalizeDataset) {
            constraints.add(CommonConstraint.NORMALIZE_DATASET);
        }
        if (forceAllInputVariables) {
            constraints.add(CommonConstraint.FORCE_ALL_INPUT_VARIABLES);
        }
        if (integerConstantsOnly) {
            constraints.add(CommonConstraint.INTEGER_CONSTANTS_ONLY);
        }
        if (randomSeed.isPresent()) {
            constraints.add(CommonConstraint.RANDOM_SEED);
        }
        if (candidateBudget.isPresent()) {
            constraints.add(CommonConstraint.CANDIDATE_BUDGET);
        }
        if (timeLimit.isPresent()) {
            constraints.add(CommonConstraint.TIME_LIMIT);
        }
        return Set.copyOf(constraints);
    }

    private static OptionalInt requirePositive(OptionalInt value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isPresent() && value.getAsInt() < 1) {
            throw new IllegalArgumentException(name + messages[13]);
        }
        return value;
    }

    private static OptionalInt requireNonNegative(OptionalInt value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isPresent() && value.getAsInt() < 0) {
            throw new IllegalArgumentException(name + messages[14]);
        }
        return value;
    }

    private static OptionalLong requirePositive(OptionalLong value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isPresent() && value.getAsLong() < 1) {
            throw new IllegalArgumentException(name + messages[15]);
        }
        return value;
    }

    private static void addIfPresent(Set<CommonConstraint> constraints, OptionalInt value, CommonConstraint constraint) {
        if (value.isPresent()) {
            constraints.add(constraint);
        }
    }

    public static final class CommonConstraintsBuilder {
        private OptionalInt maximumFormulaComplexity = OptionalInt.empty();
        private OptionalInt maximumExpressionDepth = OptionalInt.empty();
        private OptionalInt maximumOccurrencesPerVariable = OptionalInt.empty();
        private OptionalInt minimumDistinctVariables = OptionalInt.empty();
        private OptionalInt maximumDistinctVariables = OptionalInt.empty();
        private OptionalInt minimumConstants = OptionalInt.empty();
        private OptionalInt maximumConstants = OptionalInt.empty();
        private OptionalInt cpuThreads = OptionalInt.empty();
        private boolean normalizeDataset;
        private boolean forceAllInputVariables;
        private boolean integerConstantsOnly;
        private OptionalLong randomSeed = OptionalLong.empty();
        private OptionalLong candidateBudget = OptionalLong.empty();
        private Optional<Duration> timeLimit = Optional.empty();
        private static final String DURATION_NULL_MESSAGE = decodeString(23, scrambleChars(";rKN$8M1"));

        private CommonConstraintsBuilder() {
        }

        public CommonConstraintsBuilder setMaximumFormulaComplexity(int value) {
            maximumFormulaComplexity = OptionalInt.of(value);
            return this;
        }

        public CommonConstraintsBuilder setMaximumExpressionDepth(int value) {
            maximumExpressionDepth = OptionalInt.of(value);
            return this;
        }

        public CommonConstraintsBuilder setMaximumOccurrencesPerVariable(int value) {
            maximumOccurrencesPerVariable = OptionalInt.of(value);
            return this;
        }

        public CommonConstraintsBuilder setMinimumDistinctVariables(int value) {
            minimumDistinctVariables = OptionalInt.of(value);
            return this;
        }

        public CommonConstraintsBuilder setMaximumDistinctVariables(int value) {
            maximumDistinctVariables = OptionalInt.of(value);
            return this;
        }

        public CommonConstraintsBuilder setMinimumConstants(int value) {
            minimumConstants = OptionalInt.of(value);
            return this;
        }

        public CommonConstraintsBuilder setMaximumConstants(int value) {
            maximumConstants = OptionalInt.of(value);
            return this;
        }

        public CommonConstraintsBuilder setCpuThreads(int value) {
            cpuThreads = OptionalInt.of(value);
            return this;
        }

        public CommonConstraintsBuilder setNormalizeDataset(boolean value) {
            normalizeDataset = value;
            return this;
        }

        public CommonConstraintsBuilder setForceAllInputVariables(boolean value) {
            forceAllInputVariables = value;
            return this;
        }

        public CommonConstraintsBuilder setIntegerConstantsOnly(boolean value) {
            integerConstantsOnly = value;
            return this;
        }

        public CommonConstraintsBuilder setRandomSeed(long value) {
            randomSeed = OptionalLong.of(value);
            return this;
        }

        public CommonConstraintsBuilder setCandidateBudget(long value) {
            candidateBudget = OptionalLong.of(value);
            return this;
        }

        public CommonConstraintsBuilder setTimeLimit(Duration duration) {
            timeLimit = Optional.of(Objects.requireNonNull(duration, DURATION_NULL_MESSAGE));
            return this;
        }

        public CommonConstraints build() {
            return new CommonConstraints(
                    maximumFormulaComplexity,
                    maximumExpressionDepth,
                    maximumOccurrencesPerVariable,
                    minimumDistinctVariables,
                    maximumDistinctVariables,
                    minimumConstants,
                    maximumConstants,
                    cpuThreads,
                    normalizeDataset,
                    forceAllInputVariables,
                    integerConstantsOnly,
                    randomSeed,
                    candidateBudget,
                    timeLimit
            );
        }

        private static char[] scrambleChars(String s) {
            char[] c = s.toCharArray();
            if (c.length < 2) c[0] ^= 0x35;
            return c;
        }

        private static String decodeString(int k, char[] c) {
            for (int i = 0; i < c.length; i++) {
                final int replaceValue = k;
                switch (i % 7) {
                    case 0:
                        c[i] ^= replaceValue ^ 0x48;
                        break;
                    case 1:
                        c[i] ^= replaceValue ^ 0x10;
                        break;
                    case 2:
                        c[i] ^= replaceValue ^ 0x2E;
                        break;
                    case 3:
                        c[i] ^= replaceValue ^ 0x38;
                        break;
                    case 4:
                        c[i] ^= replaceValue ^ 0x47;
                        break;
                    case 5:
                        c[i] ^= replaceValue ^ 0x46;
                        break;
                    default:
                        c[i] ^= replaceValue ^ 0x35;
                        break;
                }
            }
            return new String(c).intern();
        }
    }

    private static final String[] messages;

    // Decodes the message table from two packed, length-prefixed segment strings.
    static {
        String[] _enc = new String[17];
        int _j = 0;
        String _data = "g~\u000cT\u000f8XLp\u0006P\u0017!TIp\u0019M\u000e(Mck\r\u0016g~\u000cT\u000f8XOg\u0004O\u0007>Fcp\u001ay\u0007=Ab\u001dg~\u000cT\u000f8XE|\u0017H\u0010?Pd|\u0011N2(G\\~\u0006T\u0003/Yo\u0018gv\u001aT\u000f8XNv\u0007I\u000b#V~I\u0015O\u000b,Wfz\u0007\u0018g~\u000cT\u000f8XNv\u0007I\u000b#V~I\u0015O\u000b,Wfz\u0007\u0010gv\u001aT\u000f8XIp\u001aN\u0016,[~l\u0010g~\u000cT\u000f8XIp\u001aN\u0016,[~l\nio\u0001i\n?Pk{\u0007\nx~\u001aY\r foz\u0010\u000fi~\u001aY\u000b)T~z6H\u0006*P~\u0009~v\u0019X.$XckAgv\u001aT\u000f8XNv\u0007I\u000b#V~I\u0015O\u000b,Wfz\u0007\u001d\u000f8F~?\u001aR\u0016mPr|\u0011X\u0006mXkg\u001dP\u0017 qcl\u0000T\u000c.A\\~\u0006T\u0003/Yol1gv\u001aT\u000f8XIp\u001aN\u0016,[~lTP\u0017>A*q\u001bIB(Miz\u0011YB Trv\u0019H\u000f\u000eZdl\u0000\\\u000c9F";
        int _len = "g~\u000cT\u000f8XLp\u0006P\u0017!TIp\u0019M\u000e(Mck\r\u0016g~\u000cT\u000f8XOg\u0004O\u0007>Fcp\u001ay\u0007=Ab\u001dg~\u000cT\u000f8XE|\u0017H\u0010?Pd|\u0011N2(G\\~\u0006T\u0003/Yo\u0018gv\u001aT\u000f8XNv\u0007I\u000b#V~I\u0015O\u000b,Wfz\u0007\u0018g~\u000cT\u000f8XNv\u0007I\u000b#V~I\u0015O\u000b,Wfz\u0007\u0010gv\u001aT\u000f8XIp\u001aN\u0016,[~l\u0010g~\u000cT\u000f8XIp\u001aN\u0016,[~l\nio\u0001i\n?Pk{\u0007\nx~\u001aY\r foz\u0010\u000fi~\u001aY\u000b)T~z6H\u0006*P~\u0009~v\u0019X.$XckAgv\u001aT\u000f8XNv\u0007I\u000b#V~I\u0015O\u000b,Wfz\u0007\u001d\u000f8F~?\u001aR\u0016mPr|\u0011X\u0006mXkg\u001dP\u0017 qcl\u0000T\u000c.A\\~\u0006T\u0003/Yol1gv\u001aT\u000f8XIp\u001aN\u0016,[~lTP\u0017>A*q\u001bIB(Miz\u0011YB Trv\u0019H\u000f\u000eZdl\u0000\\\u000c9F".length();
        int _keyPos = '\u0018';
        int _key = 86;
        boolean _secondPass = false;
        int _s = -1;
        while (true) {
            _s++;
            char[] _raw = scrambleChars(_data.substring(_s, _s + _keyPos));
            String _dec = decodeString(_key, _raw);
            _enc[_j++] = _dec;
            _s += _keyPos;
            if (_s < _len) {
                _keyPos = _data.charAt(_s);
                continue;
            }
            if (_secondPass) {
                break;
            }
            _data = "+s\u0000O\u0017lVn>\u0005S\u0010%@bh\u0010\u0015+s\u0000O\u0017lZdjU^\u0006lZny\u0014H\n:Q\u0011+s\u0000O\u0017lVn>\u0005S\u0010%@bh\u0010\u001a\u007fw\u0018Y/%YbjUQ\u0016?@+|\u0010\u001c\u0013#Gbj\u001cJ\u0006";
            _len = "+s\u0000O\u0017lVn>\u0005S\u0010%@bh\u0010\u0015+s\u0000O\u0017lZdjU^\u0006lZny\u0014H\n:Q\u0011+s\u0000O\u0017lVn>\u0005S\u0010%@bh\u0010\u001a\u007fw\u0018Y/%YbjUQ\u0016?@+|\u0010\u001c\u0013#Gbj\u001cJ\u0006".length();
            _keyPos = '\u0011';
            _key = 87;
            _s = -1;
            _secondPass = true;
        }
        messages = _enc;
        NONE = builder().build();
    }

    private static char[] scrambleChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 0x63;
        return c;
    }

    private static String decodeString(int k, char[] c) {
        for (int i = 0; i < c.length; i++) {
            final int replaceValue = k;
            switch (i % 7) {
                case 0:
                    c[i] ^= replaceValue ^ 0x5C;
                    break;
                case 1:
                    c[i] ^= replaceValue ^ 0x49;
                    break;
                case 2:
                    c[i] ^= replaceValue ^ 0x22;
                    break;
                case 3:
                    c[i] ^= replaceValue ^ 0x6B;
                    break;
                case 4:
                    c[i] ^= replaceValue ^ 0x34;
                    break;
                case 5:
                    c[i] ^= replaceValue ^ 0x1B;
                    break;
                default:
                    c[i] ^= replaceValue ^ 0x63;
                    break;
            }
        }
        return new String(c).intern();
    }
}
