package com.cytenor.expression;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Built-in functions a {@link FunctionExpression} can name by id. */
public enum BuiltInFunction {
    /** Sine. */
    SIN(1, 2),
    /** Cosine. */
    COS(1, 2),
    /** Tangent. */
    TAN(1, 3),
    /** Exponential. */
    EXP(1, 3),
    /** Exponential of the input clamped to [-60, 60]. */
    SAFE_EXP(1, 4),
    /** Natural logarithm. */
    LOG(1, 3),
    /** log(|x| + 1e-12). */
    SAFE_LOG(1, 4),
    /** Square root. */
    SQRT(1, 3),
    /** sqrt(|x|). */
    SAFE_SQRT(1, 4),
    /** Absolute value. */
    ABS(1, 2),
    /** Sign. */
    SIGN(1, 2),
    /** x * x. */
    SQUARE(1, 2),
    /** x * x * x. */
    CUBE(1, 3),
    /** Cube root. */
    CBRT(1, 3),
    /** Minimum of two values. */
    MIN(2, 2),
    /** Maximum of two values. */
    MAX(2, 2),
    /** Ceiling. */
    CEIL(1, 2),
    /** Floor. */
    FLOOR(1, 2),
    /** Rounding with halves away from zero. */
    ROUND(1, 3),
    /** Division returning the numerator when |denominator| is at most 1e-12. */
    SAFE_DIV(2, 3),
    /** Power with a literal exponent. */
    POW(2, 4),
    /** Inverse sine. */
    ASIN(1, 3),
    /** Inverse cosine. */
    ACOS(1, 3),
    /** Inverse tangent. */
    ATAN(1, 3),
    /** Hyperbolic sine. */
    SINH(1, 3),
    /** Hyperbolic cosine. */
    COSH(1, 3),
    /** Hyperbolic tangent. */
    TANH(1, 3),
    /** Inverse hyperbolic sine. */
    ASINH(1, 4),
    /** Inverse hyperbolic cosine. */
    ACOSH(1, 4),
    /** Inverse hyperbolic tangent. */
    ATANH(1, 4),
    /** log(1 + x). */
    LOG1P(1, 3),
    /** exp(x) - 1. */
    EXPM1(1, 3),
    /** Base-2 logarithm. */
    LOG2(1, 4),
    /** Base-10 logarithm. */
    LOG10(1, 4),
    /** Gamma function. */
    TGAMMA(1, 4),
    /** Logarithm of the absolute gamma function. */
    LGAMMA(1, 4),
    /** Error function. */
    ERF(1, 4),
    /** Complementary error function. */
    ERFC(1, 4),
    /** 1 / x. */
    INV(1, 2),
    /** Logistic sigmoid. */
    SIGMOID(1, 4),
    /** log(1 + exp(x)). */
    SOFTPLUS(1, 4),
    /** max(0, x). */
    RELU(1, 2),
    /** sin(x) / x with sinc(0) = 1. */
    SINC(1, 4),
    /** exp(-x * x). */
    GAUSSIAN(1, 4),
    /** Remainder with an exact-zero divisor check. */
    FMOD(2, 4),
    /** 1 when a &lt; b, else 0. */
    SMALLER(2, 4),
    /** 1 when a &gt; b, else 0. */
    GREATER(2, 4),
    /** 1 when a == b, else 0. */
    EQUAL(2, 4),
    /** 1 when a != b, else 0. */
    DIFFERENT(2, 4),
    /** 1 when either input is non-zero, else 0. */
    LOGICAL_OR(2, 4),
    /** 1 when both inputs are non-zero, else 0. */
    LOGICAL_AND(2, 4),
    /** The second input when the first is non-zero, else the third. */
    IF_ELSE(3, 5),
    /** The first input clamped to [second, third]. */
    CLAMP(3, 3),
    /** a / sqrt(1 + b * b), with id {@code aq}. */
    ANALYTIC_QUOTIENT(2, 4),
    /** Quadrant-aware angle atan2(a, b). */
    ATAN2(2, 3),
    /** sqrt(a * a + b * b) without overflow. */
    HYPOT(2, 3);

    private static final Map<String, BuiltInFunction> BY_ID = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(BuiltInFunction::id, Function.identity()));

    private final String id;
    private final int arity;
    private final int complexity;

    BuiltInFunction(int arity, int complexity) {
        this.id = "ANALYTIC_QUOTIENT".equals(name()) ? "aq" : name().toLowerCase(Locale.ROOT);
        this.arity = arity;
        this.complexity = complexity;
    }

    /** Returns the id used as the function name in expressions. */
    public String id() {
        return id;
    }

    /** Returns the number of arguments. */
    public int arity() {
        return arity;
    }

    /** Returns the default complexity weight. */
    public int complexity() {
        return complexity;
    }

    /** Finds the function with exactly this id; empty for unknown or custom names. */
    public static Optional<BuiltInFunction> find(String id) {
        return Optional.ofNullable(BY_ID.get(Objects.requireNonNull(id, "id")));
    }
}
