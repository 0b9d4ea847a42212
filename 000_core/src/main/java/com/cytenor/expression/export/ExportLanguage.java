package com.cytenor.expression.export;

/** Target languages a formula can be exported to. */
public enum ExportLanguage {
    /** Plain ASCII text. */
    ASCII,
    /** Text with Unicode symbols. */
    UNICODE,
    /** LaTeX math. */
    LATEX,
    /** Python source. */
    PYTHON,
    /** Java source. */
    JAVA,
    /** C++ source. */
    CPP,
    /** JavaScript source. */
    JAVASCRIPT,
    /** Excel formula. */
    EXCEL
}
