package kd.mmc.mrp.framework.fomula.enums;

/**
 * 操作符
 *
 */
public enum OperatorType {
    //between
	BETWEEN,
    //not between
	NOTBETWEEN,
    //in
	IN,
    //not in
	NOTIN,
    //like
	LIKE,
    //not like
	NOTLIKE,
    //=
	EQUALS,
    //<>
	NOTEQUALS,
    //>
	OVER,
    //<
	LESS,
    //>=
	EQUALSOVER,
    //<=
	EQUALSLESS,
    //+
	PLUS,
    //-
	MINUS,
    //*
	MULTIPLE,
    ///
	DIVIDE,
    //%
	REMAINDER,
    //is null
    ISNULL,
    //is not null
    ISNOTNULL;
}
