package com.cytenor.engine.cytenor.eval;

/**
 * Diagnostics describing how well a candidate fits a finite dataset.
 *
 * @param rmse finite non-negative root mean squared error
 * @param mae finite non-negative mean absolute error
 * @param rSquared finite coefficient of determination; may be negative
 * @param pearsonCorrelation finite Pearson product-moment correlation
 * @param maximumAbsoluteError finite non-negative largest absolute row error
 */
public record FitnessDiagnostics(double rmse,
                                 double mae,
                                 double rSquared,
                                 double pearsonCorrelation,
                                 double maximumAbsoluteError) {

    /**
     * Finiteness is checked before sign, so the sign test below never sees NaN. rSquared and
     * pearsonCorrelation have no sign rule; R squared drops below zero when a fit is worse than
     * predicting the mean.
     */
    public FitnessDiagnostics {
        if (!Double.isFinite(rmse)
                || !Double.isFinite(mae)
                || !Double.isFinite(rSquared)
                || !Double.isFinite(pearsonCorrelation)
                || !Double.isFinite(maximumAbsoluteError)) {
            throw new IllegalArgumentException("Fitness diagnostics must be finite");
        }
        if (rmse < 0.0d || mae < 0.0d || maximumAbsoluteError < 0.0d) {
            throw new IllegalArgumentException("Error diagnostics cannot be negative");
        }
    }
}
