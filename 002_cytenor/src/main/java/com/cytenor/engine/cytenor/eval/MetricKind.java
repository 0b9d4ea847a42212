package com.cytenor.engine.cytenor.eval;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/** Supported CYTENOR fitness metrics with their canonical identifiers. */
public enum MetricKind {
    /** Root mean squared error. */
    RMSE("rmse"),
    /** Mean squared error. */
    MSE("mse"),
    /** Mean absolute error. */
    MAE("mae"),
    /** Normalized mean squared error. */
    NMSE("nmse"),
    /** Sum of squared errors. */
    SSE("sse"),
    /** Coefficient of determination; larger is better. */
    R_SQUARED("r_squared"),
    /** Square of the Pearson product-moment correlation; larger is better. */
    SQUARED_CORRELATION("squared_correlation"),
    /** Signed Pearson product-moment correlation; larger is better. */
    PEARSON("pearson"),
    /** Hybrid of correlation and RMSE. */
    HYBRID("hybrid");

    private final String id;

    MetricKind(final String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** @return whether larger metric values correspond to better models */
    public boolean naturallyMaximized() {
        // RMSE, MSE, MAE, NMSE, SSE and HYBRID are all minimized; only these three rank larger
        // values as better.
        return this == R_SQUARED
                || this == SQUARED_CORRELATION
                || this == PEARSON;
    }

    public static MetricKind fromId(final String id) {
        // Trimming and root-locale lowercasing make " R2 " match under any default locale,
        // including ones whose case rules remap the letter i.
        final var wanted = Objects.requireNonNull(id, "id").strip().toLowerCase(Locale.ROOT);
        // Aliases are tested before canonical ids. An alias equal to another constant's id would
        // shadow that constant.
        if ("r2".equals(wanted) || "r_squared_score".equals(wanted)) {
            return R_SQUARED;
        }
        if ("pearson_correlation".equals(wanted)) {
            return PEARSON;
        }
        if ("hybrid_correlation_rmse".equals(wanted) || "hybrid_rmse_pearson".equals(wanted)) {
            return HYBRID;
        }
        // The error message echoes the caller's original, unnormalized text.
        return Arrays.stream(values())
                .filter(metric -> metric.id.equals(wanted))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown metric: " + id));
    }
}
