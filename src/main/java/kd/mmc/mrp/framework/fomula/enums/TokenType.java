/*
 * Kinds a token reports through getType, which the lexer and tree nodes compare against.
 */
package kd.mmc.mrp.framework.fomula.enums;

/**
 * 表达式Token类型
 *
 */
public enum TokenType {
	COLUMN, FILTERPARAM, CONNECT, OPERATOR, ATTRIBUTEFETCHER, CONST, NUMBER, COMMA, SEMICOLON, LEFTBRACKET, RIGHTBRACKET, LEFTMIDDLEBRACKET, RIGHTMIDDLEBRACKET, PLACEHOLD, IF, ELSE, RETURN, METHOD
}
