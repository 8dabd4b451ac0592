// Stand-in for the platform's case-insensitive input: the lexer sees upper case, token texts keep the source case
package kd.bos.algo.sql.parser;

import org.antlr.v4.runtime.ANTLRInputStream;

@SuppressWarnings("deprecation")
public class NoCaseStringStream extends ANTLRInputStream {

	public NoCaseStringStream(String input) {
		super(input);
	}

	@Override
	public int LA(int i) {
		int c = super.LA(i);
		return c <= 0 ? c : Character.toUpperCase(c);
	}
}
