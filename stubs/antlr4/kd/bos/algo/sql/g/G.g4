// Stand-in for the platform's SQL-expression grammar: the expressions of formulas and data-source checks (input is upper-cased by NoCaseStringStream)
grammar G;

// No @header package: antlr4-maven-plugin sets it from the directory.

// No EOF here: the caller checks that the whole input was read.
expression
	: expr
	;

expr
	: primary                                        # primaryExpr
	| op=(PLUS | MINUS) expr                         # unaryExpr
	| expr op=(STAR | SLASH | PERCENT) expr          # binaryExpr
	| expr op=(PLUS | MINUS | CONCAT) expr           # binaryExpr
	| expr op=(EQ | NEQ | LT | LTE | GT | GTE) expr  # binaryExpr
	| expr IS NOT? NULL                              # isNullExpr
	| expr NOT? IN '(' expr (',' expr)* ')'          # inExpr
	| expr NOT? LIKE expr                            # likeExpr
	| NOT expr                                       # notExpr
	| expr op=AND expr                               # binaryExpr
	| expr op=OR expr                                # binaryExpr
	;

primary
	: literal                                        # literalExpr
	| CASE whenClause+ (ELSE expr)? END              # caseExpr
	| IDENTIFIER '(' (expr (',' expr)*)? ')'         # funcallExpr
	| IDENTIFIER ('.' IDENTIFIER)*                   # attributeExpr
	| '(' expr ')'                                   # parenExpr
	;

whenClause
	: WHEN expr THEN expr
	;

literal
	: INTEGER | DECIMAL | STRING | NULL | TRUE | FALSE
	;

AND: 'AND';
OR: 'OR';
NOT: 'NOT';
IN: 'IN';
LIKE: 'LIKE';
IS: 'IS';
NULL: 'NULL';
TRUE: 'TRUE';
FALSE: 'FALSE';
CASE: 'CASE';
WHEN: 'WHEN';
THEN: 'THEN';
ELSE: 'ELSE';
END: 'END';

EQ: '=' | '==';
NEQ: '!=' | '<>';
LTE: '<=';
GTE: '>=';
LT: '<';
GT: '>';
PLUS: '+';
MINUS: '-';
STAR: '*';
SLASH: '/';
PERCENT: '%';
CONCAT: '||';

INTEGER: [0-9]+ 'L'?;
DECIMAL: [0-9]+ '.' [0-9]* | '.' [0-9]+;
STRING: '\'' ( ~'\'' | '\'\'' )* '\'';
IDENTIFIER: [A-Z_] [A-Z_0-9]*;
WS: [ \t\r\n]+ -> skip;
