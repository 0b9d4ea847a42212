package com.cytenor.expression;

/**
 * Special functions used by the evaluators. Outside a function's domain the result may be NaN or
 * infinite; callers map non-finite results to NaN.
 */
public final class SpecialFunctions {

    private static final double LN2 = 0.6931471805599453;
    private static final double EULER_GAMMA = 0.5772156649015329;
    private static final double HALF_LOG_TWO_PI = 0.9189385332046728;
    private static final double SQRT_TWO_PI = 2.5066282746310007;
    private static final double TWO_OVER_SQRT_PI = 1.1283791670955126;
    /** The rounding error of TWO_OVER_SQRT_PI. */
    private static final double TWO_OVER_SQRT_PI_LOW = 1.533545961316588e-17;
    private static final double ONE_OVER_SQRT_PI = 0.5641895835477563;
    private static final double LARGE = 0x1p28;

    /** Bernoulli numbers B2, B4, ..., B16. */
    private static final double[] BERNOULLI = {
        1.0 / 6, -1.0 / 30, 1.0 / 42, -1.0 / 30, 5.0 / 66, -691.0 / 2730, 7.0 / 6, -3617.0 / 510};

    /** SERIES[k] = (zeta(k) - 1) / k for k >= 2, the Taylor coefficients of log gamma around 2. */
    private static final double[] SERIES = seriesCoefficients(48);

    private SpecialFunctions() {
    }

    /** Returns the inverse hyperbolic sine. */
    public static double asinh(double x) {
        double a = Math.abs(x);
        if (!(a >= 0x1p-28) || a == Double.POSITIVE_INFINITY) {
            return x;
        }
        double result;
        if (a > LARGE) {
            result = Math.log(a) + LN2;
        } else if (a > 2.0) {
            result = Math.log(2.0 * a + 1.0 / (Math.sqrt(a * a + 1.0) + a));
        } else {
            double square = a * a;
            result = Math.log1p(a + square / (1.0 + Math.sqrt(1.0 + square)));
        }
        return Math.copySign(result, x);
    }

    /** Returns the inverse hyperbolic cosine; NaN below 1. */
    public static double acosh(double x) {
        if (!(x >= 1.0)) {
            return Double.NaN;
        }
        if (x > LARGE) {
            return x == Double.POSITIVE_INFINITY ? x : Math.log(x) + LN2;
        }
        if (x > 2.0) {
            return Math.log(2.0 * x - 1.0 / (x + Math.sqrt(x * x - 1.0)));
        }
        double t = x - 1.0;
        return Math.log1p(t + Math.sqrt(2.0 * t + t * t));
    }

    /** Returns the inverse hyperbolic tangent; infinite at -1 and 1, NaN beyond. */
    public static double atanh(double x) {
        double a = Math.abs(x);
        if (!(a <= 1.0)) {
            return Double.NaN;
        }
        if (a < 0x1p-28) {
            return x;
        }
        double result = a < 0.5
                ? 0.5 * Math.log1p(2.0 * a + 2.0 * a * a / (1.0 - a))
                : 0.5 * Math.log1p(2.0 * a / (1.0 - a));
        return Math.copySign(result, x);
    }

    /** Returns the base-2 logarithm, exact for powers of two. */
    public static double log2(double x) {
        if (!(x > 0.0) || x == Double.POSITIVE_INFINITY) {
            return x == 0.0 ? Double.NEGATIVE_INFINITY : x > 0.0 ? x : Double.NaN;
        }
        int offset = 0;
        if (x < Double.MIN_NORMAL) {
            x *= 0x1p54;
            offset = -54;
        }
        int exponent = Math.getExponent(x);
        double mantissa = Math.scalb(x, -exponent);
        if (mantissa > Math.sqrt(2.0)) {
            mantissa *= 0.5;
            exponent++;
        }
        return exponent + offset + Math.log(mantissa) / LN2;
    }

    /** Returns the base-10 logarithm. */
    public static double log10(double x) {
        return Math.log10(x);
    }

    /** Rounds to the nearest integer, with halfway cases away from zero. */
    public static double round(double x) {
        double a = Math.abs(x);
        if (!(a < 0x1p52)) {
            return x;
        }
        double floor = Math.floor(a);
        return Math.copySign(a - floor >= 0.5 ? floor + 1.0 : floor, x);
    }

    /** Returns the gamma function; NaN at the poles 0, -1, -2, ... and infinite on overflow. */
    public static double gamma(double x) {
        if (Double.isNaN(x) || x == Double.NEGATIVE_INFINITY || (x <= 0.0 && x == Math.rint(x))) {
            return Double.NaN;
        }
        if (x < 0.0) {
            if (x > -1e-17) {
                return 1.0 / x - EULER_GAMMA;
            }
            // Reflection: gamma(x) gamma(-x) = -pi / (x sin(pi x)); -x is exact, 1 - x is not.
            return -Math.PI / (x * gamma(-x) * sinPi(x));
        }
        if (x >= 20.0) {
            if (x > 172.0) {
                return Double.POSITIVE_INFINITY;
            }
            // Stirling: sqrt(2 pi) x^(x - 1/2) e^(-x) e^S, with the power split to avoid overflow.
            double power = Math.pow(x, 0.5 * (x - 0.5));
            return SQRT_TWO_PI * power * (power * Math.exp(-x)) * Math.exp(stirlingCorrection(x));
        }
        if (x < 0.5) {
            return Math.exp(logGammaOnePlus(x)) / x;
        }
        if (x < 1.5) {
            return Math.exp(logGammaOnePlus(x - 1.0));
        }
        // Recurrence down to [1.5, 2.5): exact for integers, whose partial products are exact.
        double product = 1.0;
        while (x >= 2.5) {
            x -= 1.0;
            product *= x;
        }
        return product * Math.exp(logGammaTwoPlus(x - 2.0));
    }

    /** Returns log |gamma(x)|; infinite at the poles 0, -1, -2, .... */
    public static double logGamma(double x) {
        if (Double.isNaN(x)) {
            return x;
        }
        if (Double.isInfinite(x)) {
            return Double.POSITIVE_INFINITY;
        }
        if (x <= 0.0) {
            if (x == Math.rint(x)) {
                return Double.POSITIVE_INFINITY;
            }
            if (x > -1e-17) {
                return -Math.log(-x);
            }
            // Reflection: log|gamma(x)| = log(pi / |sin(pi x)|) - log(-x) - log gamma(-x).
            return Math.log(Math.PI / Math.abs(sinPi(x))) - Math.log(-x) - logGamma(-x);
        }
        if (x < 0.5) {
            return logGammaOnePlus(x) - Math.log(x);
        }
        if (x < 1.5) {
            return logGammaOnePlus(x - 1.0);
        }
        if (x < 2.5) {
            return logGammaTwoPlus(x - 2.0);
        }
        if (x < 12.0) {
            double product = 1.0;
            while (x >= 2.5) {
                x -= 1.0;
                product *= x;
            }
            return Math.log(product) + logGammaTwoPlus(x - 2.0);
        }
        return (x - 0.5) * Math.log(x) - x + HALF_LOG_TWO_PI + stirlingCorrection(x);
    }

    /** Returns the digamma function, the derivative of {@link #logGamma(double)}. */
    public static double digamma(double x) {
        if (Double.isNaN(x) || x == Double.NEGATIVE_INFINITY || (x <= 0.0 && x == Math.rint(x))) {
            return Double.NaN;
        }
        double result = 0.0;
        if (x < 0.0) {
            // Reflection: psi(x) = psi(1 - x) - pi / tan(pi x), with psi(1 - x) = psi(-x) - 1 / x.
            result = -1.0 / x - Math.PI * cosPi(x) / sinPi(x);
            x = -x;
        }
        while (x < 10.0) {
            result -= 1.0 / x;
            x += 1.0;
        }
        double inverseSquare = 1.0 / (x * x);
        double series = 0.0;
        for (int k = BERNOULLI.length; k >= 1; k--) {
            series = series * inverseSquare + BERNOULLI[k - 1] / (2 * k);
        }
        return result + Math.log(x) - 0.5 / x - series * inverseSquare;
    }

    /** Returns the error function. */
    public static double erf(double x) {
        double a = Math.abs(x);
        if (Double.isNaN(x)) {
            return x;
        }
        if (a < 1.0) {
            return erfSeries(x, 0.0, 1.0);
        }
        return Math.copySign(1.0 - erfcPositive(a), x);
    }

    /** Returns the complementary error function 1 - erf(x), accurate in the upper tail. */
    public static double erfc(double x) {
        if (Double.isNaN(x)) {
            return x;
        }
        if (x >= 1.0) {
            return erfcPositive(x);
        }
        return x > -1.0 ? erfSeries(x, 1.0, -1.0) : 2.0 - erfcPositive(-x);
    }

    /** Returns the derivative of {@link #erf(double)}, 2 / sqrt(pi) exp(-x^2). */
    public static double erfKernel(double x) {
        return TWO_OVER_SQRT_PI * gaussian(x);
    }

    /** Returns the logistic sigmoid 1 / (1 + exp(-x)) without overflow. */
    public static double sigmoid(double x) {
        if (x >= 0.0) {
            return 1.0 / (1.0 + Math.exp(-x));
        }
        double e = Math.exp(x);
        return e / (1.0 + e);
    }

    /** Returns log(1 + exp(x)) without overflow. */
    public static double softplus(double x) {
        if (Double.isNaN(x)) {
            return x;
        }
        return Math.max(x, 0.0) + Math.log1p(Math.exp(-Math.abs(x)));
    }

    /** Returns exp(-x^2), with the square taken exactly. */
    public static double gaussian(double x) {
        double a = Math.abs(x);
        if (!(a < 40.0)) {
            return Double.isNaN(x) ? x : 0.0;
        }
        double square = a * a;
        double error = Math.fma(a, a, -square);
        return Math.exp(-square) * (1.0 - error);
    }

    /** Returns sin(x) / x, with sinc(0) = 1. */
    public static double sinc(double x) {
        return x == 0.0 ? 1.0 : Math.sin(x) / x;
    }

    /** Returns the derivative of {@link #sinc(double)}, (x cos x - sin x) / x^2, 0 at 0. */
    public static double sincDerivative(double x) {
        if (Math.abs(x) >= 0.5) {
            return (x * Math.cos(x) - Math.sin(x)) / (x * x);
        }
        // Series: sum over n >= 1 of (-1)^n 2n x^(2n-1) / (2n+1)!.
        double square = x * x;
        double power = x;
        double factorial = 6.0;
        double sum = 0.0;
        for (int n = 1; n <= 8; n++) {
            sum += (n % 2 == 1 ? -2.0 : 2.0) * n * power / factorial;
            power *= square;
            factorial *= (2.0 * n + 2.0) * (2.0 * n + 3.0);
        }
        return sum;
    }

    /** Returns the analytic quotient a / sqrt(1 + b^2). */
    public static double analyticQuotient(double a, double b) {
        return a / Math.hypot(1.0, b);
    }

    /**
     * Returns offset + sign * erf(x) for |x| &lt; 1, by the Maclaurin series
     * erf(x) = 2/sqrt(pi) sum (-1)^n x^(2n+1) / (n! (2n+1)). The sum is compensated and the final
     * multiply-add fused, so 1 - erf(x) keeps full relative precision.
     */
    private static double erfSeries(double x, double offset, double sign) {
        double square = x * x;
        double power = x;
        double sum = x;
        double compensation = 0.0;
        for (int n = 1; n < 40; n++) {
            power *= -square / n;
            double term = power / (2 * n + 1);
            double next = sum + term;
            compensation += (sum - next) + term;
            sum = next;
            if (Math.abs(term) <= 1e-17 * Math.abs(sum)) {
                break;
            }
        }
        double correction = TWO_OVER_SQRT_PI * compensation + TWO_OVER_SQRT_PI_LOW * sum;
        return Math.fma(sign * TWO_OVER_SQRT_PI, sum, offset) + sign * correction;
    }

    /**
     * erfc for x >= 1 by the continued fraction
     * erfc(x) = exp(-x^2) / sqrt(pi) / (x + (1/2) / (x + 1 / (x + (3/2) / (x + ...)))),
     * evaluated backwards from a depth that reaches double precision (about 220 / x^2 levels).
     */
    private static double erfcPositive(double x) {
        if (x > 27.3) {
            return 0.0;
        }
        int depth = 12 + (int) (230.0 / (x * x));
        double fraction = x;
        for (int n = depth; n >= 1; n--) {
            fraction = x + 0.5 * n / fraction;
        }
        return ONE_OVER_SQRT_PI * gaussian(x) / fraction;
    }

    /** sin(pi x) with exact argument reduction. */
    private static double sinPi(double x) {
        if (x < 0.0) {
            return -sinPi(-x);
        }
        double r = x % 2.0;
        if (r > 1.0) {
            return -sinPi(r - 1.0);
        }
        return r <= 0.5 ? Math.sin(Math.PI * r) : Math.sin(Math.PI * (1.0 - r));
    }

    /** cos(pi x) with exact argument reduction. */
    private static double cosPi(double x) {
        return sinPi(x + 0.5);
    }

    /** log gamma(1 + z) for |z| &lt;= 0.5. */
    private static double logGammaOnePlus(double z) {
        return logGammaTwoPlus(z) - Math.log1p(z);
    }

    /** log gamma(2 + z) = (1 - gamma) z + sum (-1)^k (zeta(k) - 1) / k z^k, for |z| &lt;= 0.5. */
    private static double logGammaTwoPlus(double z) {
        double sum = 0.0;
        for (int k = SERIES.length - 1; k >= 2; k--) {
            sum = (k % 2 == 0 ? SERIES[k] : -SERIES[k]) + z * sum;
        }
        return z * ((1.0 - EULER_GAMMA) + z * sum);
    }

    /** Stirling series log gamma(x) - [(x - 1/2) log x - x + log sqrt(2 pi)], for x >= 12. */
    private static double stirlingCorrection(double x) {
        double inverseSquare = 1.0 / (x * x);
        double series = 0.0;
        for (int k = 7; k >= 1; k--) {
            series = series * inverseSquare + BERNOULLI[k - 1] / ((2.0 * k) * (2.0 * k - 1.0));
        }
        return series / x;
    }

    /**
     * Computes (zeta(k) - 1) / k by direct summation up to n = 19 and an Euler-Maclaurin tail
     * from n = 20.
     */
    private static double[] seriesCoefficients(int count) {
        double[] coefficients = new double[count];
        int n0 = 20;
        for (int k = 2; k < count; k++) {
            double tail = Math.pow(n0, 1 - k) / (k - 1) + 0.5 * Math.pow(n0, -k);
            double rising = k;
            double factorial = 2.0;
            for (int j = 1; j <= 6; j++) {
                tail += BERNOULLI[j - 1] / factorial * rising * Math.pow(n0, -k - 2 * j + 1);
                rising *= (k + 2 * j - 1) * (double) (k + 2 * j);
                factorial *= (2 * j + 1) * (double) (2 * j + 2);
            }
            double sum = tail;
            for (int n = n0 - 1; n >= 2; n--) {
                sum += Math.pow(n, -k);
            }
            coefficients[k] = sum / k;
        }
        return coefficients;
    }
}
