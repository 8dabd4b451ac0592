/*
 * Turns a formula string into a flat token list in one left-to-right pass over a char array, with
 * pos as the shared cursor. parse dispatches on the character at pos: it emits punctuation and
 * operators directly, and the helpers nextToken, nextPhrase and withFraction read words, numbers
 * and quoted text, each advancing pos itself. Keywords are matched case-insensitively after a
 * switch on their first letter. '@' column and '#' parameter words are not added to the list; they
 * are held in locals and attached to the attribute-fetch token a '.' creates.
 */
package kd.mmc.mrp.framework.fomula;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.framework.fomula.enums.ConnectType;
import kd.mmc.mrp.framework.fomula.enums.OperatorType;
import kd.mmc.mrp.framework.fomula.enums.TokenType;
import kd.mmc.mrp.framework.fomula.token.AttributeFetchToken;
import kd.mmc.mrp.framework.fomula.token.ColumnToken;
import kd.mmc.mrp.framework.fomula.token.ConnectToken;
import kd.mmc.mrp.framework.fomula.token.ConstToken;
import kd.mmc.mrp.framework.fomula.token.ElseToken;
import kd.mmc.mrp.framework.fomula.token.IFToken;
import kd.mmc.mrp.framework.fomula.token.MethodToken;
import kd.mmc.mrp.framework.fomula.token.OperatorToken;
import kd.mmc.mrp.framework.fomula.token.ParamToken;
import kd.mmc.mrp.framework.fomula.token.ReturnToken;

/**
 * 表达式词法分析器
 *
 */
public class Lexer {

	private char[] chars;
	private int pos;
	/**
	 * Filled by parse; parse returns this same list, and getTokens exposes it too.
	 */
	private List<IToken> tokens = new ArrayList<IToken>();

	public Lexer(String exprStr) {
		this.chars = exprStr.toCharArray();
	}

	/**
	 * Skips leading spaces and line breaks, then ends the word at end of input, at whitespace
	 * (consumed but not included) or at a delimiter (left unconsumed so parse emits it next);
	 * returns "" when a delimiter comes before any word character, which the minus case relies on.
	 */
	private String nextToken() {
		boolean isTokenFound = false;
		int wordStart = -1;
		while (true) {
			if (pos == chars.length) {
				return new String(chars, wordStart, pos - wordStart);
			}

			char c = chars[pos++];
			switch (c) {
			case '(':
			case ')':
			case ']':
			case ';':
			case ',':
			case '.':
			case '<':
			case '>':
			case '+':
			case '-':
			case '*':
			case '/':
			case '=':
			case '%':
				// Stepping back leaves the delimiter for parse, e.g. for "abc)" the word is "abc"
				// and pos rests on ')'.
				pos--;
				return isTokenFound ? new String(chars, wordStart, pos - wordStart) : "";
			case '\r':
			case '\n':
			case ' ':
				if (isTokenFound) {
					// The extra -1 drops the whitespace character pos has already moved past.
					return new String(chars, wordStart, pos - wordStart - 1);
				}
				break;
			default:
				if (!isTokenFound) {
					isTokenFound = true;
					wordStart = pos - 1;
				}
			}
		}
	}

	/**
	 * Reads from the first quote up to the next quote of either kind, both quotes included, e.g.
	 * 'ab' yields the four characters 'ab'.
	 */
	private String nextPhrase() {
		boolean isTokenFound = false;
		int wordStart = -1;
		while (true) {
			char c = chars[pos++];
			switch (c) {
			case '"':
			case '\'':
				if (!isTokenFound) {
					isTokenFound = true;
					wordStart = pos - 1;
				} else {
					return new String(chars, wordStart, pos - wordStart);
				}
			}
		}
	}

	public List<IToken> parse() throws ParseException {
		ColumnToken col = null;
		ParamToken param = null;
		AttributeFetchToken current = null;
		// Holds the depth of each bracket that follows a sign-before-bracket rewrite; closing such
		// a bracket emits a second ')' for the inserted '('.
		List<Integer> negatedDepths = new ArrayList<>();
		int depth = 0;
		pos = 0;
		while (pos < chars.length) {
			char c = chars[pos];
			switch (c) {
			case '"':
			case '\'':
				String word = nextPhrase();
				tokens.add(new ConstToken(word, TokenType.CONST));
				break;
			case '[':
				pos++;
				tokens.add(new ConstToken("[", TokenType.LEFTMIDDLEBRACKET));
				break;
			case ']':
				pos++;
				tokens.add(new ConstToken("]", TokenType.RIGHTMIDDLEBRACKET));
				break;
			case '(':
				pos++;
				depth++;
				tokens.add(new ConstToken("(", TokenType.LEFTBRACKET));
				break;
			case ')':
				pos++;
				tokens.add(new ConstToken(")", TokenType.RIGHTBRACKET));
				// depth-- runs after the lookup, so the check uses the depth of the bracket being
				// closed: in "2*-(3)" depth 1 was recorded, and the tokens end as 2 * ( -1 * ( 3 )
				// ).
				if (negatedDepths.remove(Integer.valueOf(depth--))) {
					tokens.add(new ConstToken(")", TokenType.RIGHTBRACKET));
				}
				break;
			case ';':
				pos++;
				tokens.add(new ConstToken(";", TokenType.SEMICOLON));
				break;
			case ',':
				pos++;
				tokens.add(new ConstToken(",", TokenType.COMMA));
				break;
			case '.':
				pos++;
				// The last column read before the '.' becomes this fetch's column; current lets a
				// later '#' parameter attach to it.
				tokens.add(current = new AttributeFetchToken());
				current.setCol(col);
				break;
			case '>':
				c = chars[++pos];
				if (c == '=') {
					tokens.add(new OperatorToken(OperatorType.EQUALSOVER));
					pos++;
				} else {
					tokens.add(new OperatorToken(OperatorType.OVER));
				}
				break;
			case '<':
				pos++;
				c = chars[pos];
				if (c == '=') {
					tokens.add(new OperatorToken(OperatorType.EQUALSLESS));
					pos++;
				} else if (c == '>') {
					tokens.add(new OperatorToken(OperatorType.NOTEQUALS));
					pos++;
				} else {
					tokens.add(new OperatorToken(OperatorType.LESS));
				}
				break;
			case '=':
				pos++;
				tokens.add(new OperatorToken(OperatorType.EQUALS));
				break;
			case '+':
				pos++;
				tokens.add(new OperatorToken(OperatorType.PLUS));
				break;
			case '*':
				pos++;
				tokens.add(new OperatorToken(OperatorType.MULTIPLE));
				break;
			case '/':
				pos++;
				tokens.add(new OperatorToken(OperatorType.DIVIDE));
				break;
			case '%':
				pos++;
				tokens.add(new OperatorToken(OperatorType.REMAINDER));
				break;
			case '-':
				pos++;
				// A minus is a sign when it starts the expression or follows an operator token,
				// otherwise subtraction: "3-2" gives MINUS, "3*-2" gives the number "-2".
				if ((tokens.size() > 0
						&& tokens.get(tokens.size() - 1).getType() == TokenType.OPERATOR) || tokens.isEmpty()) {
					word = nextToken();
					if (word.isEmpty()) {
						// A sign before a bracket: "-(x)" reads as "(-1 * (x))".
						tokens.add(new ConstToken("(", TokenType.LEFTBRACKET));
						tokens.add(new ConstToken("-1", TokenType.NUMBER));
						tokens.add(new OperatorToken(OperatorType.MULTIPLE));
						// This is the depth the upcoming '(' reaches once its own case increments
						// depth.
						negatedDepths.add(depth + 1);
					} else if (word.startsWith("@")) {
						// Signed column and parameter words are built with true as the second
						// argument and, like unsigned ones, are not added to the list.
						col = new ColumnToken(word, true);
					} else if(word.startsWith("#")){
						param = new ParamToken(word, true);
					}else {
						tokens.add(new ConstToken("-" + withFraction(word), TokenType.NUMBER));
					}
				} else {
					tokens.add(new OperatorToken(OperatorType.MINUS));
				}
				break;
			case '\r':
			case '\n':
			case ' ':
				pos++;
				break;
			case '@':
				word = nextToken();
				col = new ColumnToken(word, false);
				break;
			case '#':
				word = nextToken();
				param = new ParamToken(word, false);
				if (current != null) {
					current.setParam(param);
				}
				break;
			// In each keyword case nextToken consumes the whole word, which emits a token only if
			// it matches; any other word starting with that letter is dropped.
			case 'A':
			case 'a':
				word = nextToken();
				if ("and".equalsIgnoreCase(word)) {
					tokens.add(new ConnectToken(ConnectType.AND));
				}
				break;
			case 'o':
			case 'O':
				word = nextToken();
				if ("or".equalsIgnoreCase(word)) {
					tokens.add(new ConnectToken(ConnectType.OR));
				}
				break;
			case 'N':
			case 'n':
				word = nextToken();
				if ("not".equalsIgnoreCase(word)) {
					word = nextToken();
					if ("like".equalsIgnoreCase(word)) {
						tokens.add(new OperatorToken(OperatorType.NOTLIKE));
					} else if ("in".equalsIgnoreCase(word)) {
						tokens.add(new OperatorToken(OperatorType.NOTIN));
					} else if ("between".equalsIgnoreCase(word)) {
						tokens.add(new OperatorToken(OperatorType.NOTBETWEEN));
					}
				}
				break;
			case 'l':
			case 'L':
				word = nextToken();
				if ("like".equalsIgnoreCase(word)) {
					tokens.add(new OperatorToken(OperatorType.LIKE));
				}
				break;
			case 'i':
			case 'I':
				word = nextToken();
				if ("in".equalsIgnoreCase(word)) {
					tokens.add(new OperatorToken(OperatorType.IN));
				} else if ("is".equalsIgnoreCase(word)) {
					word = nextToken();
					if ("not".equalsIgnoreCase(word)) {
						word = nextToken();
						if ("null".equalsIgnoreCase(word)) {
							tokens.add(new OperatorToken(OperatorType.ISNOTNULL));
						}
					} else if ("null".equalsIgnoreCase(word)) {
						tokens.add(new OperatorToken(OperatorType.ISNULL));
					}
				} else if ("if".equalsIgnoreCase(word)) {
					tokens.add(new IFToken());
				}
				break;
			case 'b':
			case 'B':
				word = nextToken();
				if ("between".equalsIgnoreCase(word)) {
					tokens.add(new OperatorToken(OperatorType.BETWEEN));
				}
				break;
			case 'e':
			case 'E':
				word = nextToken();
				if ("else".equalsIgnoreCase(word)) {
					tokens.add(new ElseToken());
				} else if("ElasticMetricCmp".equalsIgnoreCase(word) || "ElasticMetricSort".equalsIgnoreCase(word)){
					tokens.add(new MethodToken(word));
				}
				break;
			case 'r':
			case 'R':
			// A word starting with p or P never equals "return", so it is consumed without a
			// token.
			case 'p':
			case 'P':
				word = nextToken();
				if ("return".equalsIgnoreCase(word)) {
					tokens.add(new ReturnToken());
				}
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				// nextToken stops at '.', so withFraction joins the digits after it: "12.5"
				// becomes one NUMBER "12.5".
				word = withFraction(nextToken());
				tokens.add(new ConstToken(word, TokenType.NUMBER));
				break;
			default:
				// Any character with no case above, such as a letter that starts no keyword, ends
				// the parse.
				throw new ParseException("unknown character");
			}
		}
		return tokens;
	}

	/**
	 * A number's '.' is its decimal point, not an attribute fetch: "1.5" reads as one word.
	 */
	private String withFraction(String word) {
		// In "3.25" nextToken has returned "3" with pos on '.', so this consumes the '.' and
		// appends "25"; a '.' followed by a letter stays for parse.
		if (pos < chars.length - 1 && chars[pos] == '.' && Character.isDigit(chars[pos + 1])) {
			pos++;
			return word + "." + nextToken();
		}
		return word;
	}

	public List<IToken> getTokens() {
		return this.tokens;
	}

}
