/*
 * Compile-time switches for verbose output, all off, and the two prefix characters formula text
 * uses: '@' and '#'.
 */
package kd.mmc.mrp.framework.fomula;

public class FormulaConstants {

    public static final boolean VERBOSE_EXPR_EXECUTION = false;

    public static final boolean VERBOSE_EXPR_PARSING = false;

    public static final boolean VERBOSE_LEXER_PARSING = false;

    public static final String PREFIX_COLUMN = "@";

    public static final String PREFIX_PARAM = "#";
}
