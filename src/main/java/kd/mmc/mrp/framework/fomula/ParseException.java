/*
 * Checked exception the Lexer throws on a character it cannot tokenize.
 */
package kd.mmc.mrp.framework.fomula;

/**
 * 表达式解析异常
 *
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
