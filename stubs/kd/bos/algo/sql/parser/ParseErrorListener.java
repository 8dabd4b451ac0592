// Stand-in for the platform's parse error listener: turns the first lexical or syntax error into an exception
package kd.bos.algo.sql.parser;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;

public class ParseErrorListener extends BaseErrorListener {

	@Override
	public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int pos, String msg, RecognitionException e) {
		throw new ParseCancellationException("line " + line + ":" + pos + " " + msg, e);
	}
}
