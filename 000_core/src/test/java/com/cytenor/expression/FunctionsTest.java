/*
 * Checks SpecialFunctions against reference values: a relative tolerance for approximated results,
 * and exact equality where the result should be exact. Edge cases include gamma's poles, logGamma
 * at zero, rounding ties, sinc's removable point at zero, and the saturation of sigmoid and
 * softplus.
 */
package com.cytenor.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class FunctionsTest {

    private static void assertRelative(double expected, double actual, double tolerance) {
        // The tolerance scales with the expected value. For erfc(5) ≈ 1.54e-12 at 1e-15 it allows
        // about 1.5e-27, and an expected 0 would demand exact equality.
        assertEquals(expected, actual, Math.abs(expected) * tolerance);
    }

    @Test
    void specialFunctionsMatchKnownValues() {
        assertRelative(0.8427007929497149, SpecialFunctions.erf(1.0), 1e-15);
        assertRelative(-0.3286267594591274, SpecialFunctions.erf(-0.3), 1e-15);
        assertRelative(1.537459794428035e-12, SpecialFunctions.erfc(5.0), 1e-15);
        assertRelative(1.9953222650189528, SpecialFunctions.erfc(-2.0), 1e-15);
        // gamma(5) is 4! = 24 and must come out exact.
        assertEquals(24.0, SpecialFunctions.gamma(5.0));
        assertRelative(Math.sqrt(Math.PI), SpecialFunctions.gamma(0.5), 1e-15);
        assertRelative(2.363271801207355, SpecialFunctions.gamma(-1.5), 1e-14);
        // -2 is a pole of gamma, so the result must not be finite.
        assertFalse(Double.isFinite(SpecialFunctions.gamma(-2.0)));
        assertFalse(Double.isFinite(SpecialFunctions.logGamma(0.0)));
        assertRelative(359.1342053695754, SpecialFunctions.logGamma(100.0), 1e-15);
        assertRelative(-0.5772156649015329, SpecialFunctions.digamma(1.0), 1e-14);
        // Ties go away from zero both ways. 0.49999999999999994, the largest double below 0.5,
        // must give 0, where adding 0.5 and flooring would give 1.
        assertEquals(-3.0, SpecialFunctions.round(-2.5));
        assertEquals(3.0, SpecialFunctions.round(2.5));
        assertEquals(0.0, SpecialFunctions.round(0.49999999999999994));
        assertEquals(1.0, SpecialFunctions.sinc(0.0));
        assertEquals(0.0, SpecialFunctions.sincDerivative(0.0));
        // gaussian(2) equals exp(-2 * 2), exactly.
        assertEquals(Math.exp(-4.0), SpecialFunctions.gaussian(2.0));
        assertEquals(0.0, SpecialFunctions.sigmoid(-1000.0));
        assertEquals(1000.0, SpecialFunctions.softplus(1000.0));
        assertEquals(3.0, SpecialFunctions.log2(8.0));
        // 0.6 equals 1.2 / sqrt(1 + 3).
        assertRelative(0.6, SpecialFunctions.analyticQuotient(1.2, Math.sqrt(3.0)), 1e-15);
    }
}
