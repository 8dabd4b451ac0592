/*
 * Parses a single SQL-style expression string into an Expr tree with the platform's
 * ANTLR-generated GLexer and GParser. parse wires lexer, token stream and parser to this
 * instance's error listener and sets SLL prediction. parseExpr then visits the expression rule
 * with ASTBuilder and rejects input that leaves tokens unread. Sort lists are not supported.
 */
package kd.mmc.mrp.utils;

import kd.bos.algo.AlgoException;
import kd.bos.algo.sql.Parser;
import kd.bos.algo.sql.g.GLexer;
import kd.bos.algo.sql.g.GParser;
import kd.bos.algo.sql.parser.ASTBuilder;
import kd.bos.algo.sql.parser.NoCaseStringStream;
import kd.bos.algo.sql.parser.ParseErrorListener;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.AlgoSystemInit;
import kd.bos.exception.KDBizException;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.atn.PredictionMode;

public class SqlExprParser extends Parser {

	static {
		// Runs once when the class is loaded, before any instance parses.
		AlgoSystemInit.init();
	}

	/**
	 * The same listener instance serves the lexer and the parser of every parse done by this
	 * object.
	 */
	private ParseErrorListener errorListener = new ParseErrorListener();

	@Override
	public Expr parseExpr(String expr) {
		// Every failure, including the unexpected-token case, is rethrown as AlgoException
		// carrying the expression text and the cause.
		try {
			GParser parser = parse(expr);
			ASTBuilder visitor = new ASTBuilder(expr);
			Expr result = (Expr) visitor.visitExpression(parser.expression());
			// After the expression rule the current token must be end of input, so trailing text
			// left unconsumed by that rule is reported as unexpected.
			int type = parser.getCurrentToken().getType();
			if (type != GParser.EOF) {
				String text = parser.getCurrentToken().getText();
				throw new KDBizException("unexpected '" + text + "'");
			}
			return result;
		} catch (Throwable e) {
			throw new AlgoException("Parser '" + expr + "' error:" + e.getMessage(), e);
		}
	}

	public Expr parseSortList(String s) {
		throw new KDBizException("not supported");
	}

	private GParser parse(String sql) {
		NoCaseStringStream ais = new NoCaseStringStream(sql);
		GLexer lexer = new GLexer(ais);
		lexer.removeErrorListeners();
		lexer.addErrorListener(this.errorListener); // 识别出词法错误

		CommonTokenStream tokens = new CommonTokenStream(lexer);
		GParser parser = new GParser(tokens);
		parser.removeErrorListeners();
		parser.addErrorListener(this.errorListener); // 识别出语法错误

		try {
			// SLL is ANTLR's faster prediction mode without full-context fallback. No LL retry is
			// made here, so inputs that need full context fail.
			parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
		} catch (Exception et) {
			throw new AlgoException("Error parse " + sql, et);
		}
		return parser;
	}
}
