package com.cytenor.engine.api.option;

/**
 * Severity of a validation issue; only errors block.
 */
public enum ValidationSeverity {
    /** Blocks the value. */
    ERROR,
    /** Reported but accepted. */
    WARNING
}
