// Stand-in for the platform's tree builder: visits the parse tree of G.g4 and builds the kd.bos.algo.sql.tree nodes
package kd.bos.algo.sql.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

import kd.bos.algo.sql.g.GBaseVisitor;
import kd.bos.algo.sql.g.GParser;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.Operation;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;

public class ASTBuilder extends GBaseVisitor<Expr> {

	/** The source text; token texts carry its original case, so the tree is built from the tokens alone. */
	public ASTBuilder(String sql) {
	}

	@Override
	public Expr visitExpression(GParser.ExpressionContext ctx) {
		return visit(ctx.expr());
	}

	@Override
	public Expr visitParenExpr(GParser.ParenExprContext ctx) {
		return visit(ctx.expr());
	}

	@Override
	public Expr visitUnaryExpr(GParser.UnaryExprContext ctx) {
		Expr e = visit(ctx.expr());
		return ctx.op.getType() == GParser.MINUS ? new Operation("-", e) : e;
	}

	@Override
	public Expr visitBinaryExpr(GParser.BinaryExprContext ctx) {
		return new Operation(ctx.op.getText().toLowerCase(Locale.ENGLISH), visit(ctx.expr(0)), visit(ctx.expr(1)));
	}

	@Override
	public Expr visitIsNullExpr(GParser.IsNullExprContext ctx) {
		return new Operation(ctx.NOT() == null ? "is null" : "is not null", visit(ctx.expr()));
	}

	@Override
	public Expr visitInExpr(GParser.InExprContext ctx) {
		return new Operation(ctx.NOT() == null ? "in" : "not in", visitAll(ctx.expr()));
	}

	@Override
	public Expr visitLikeExpr(GParser.LikeExprContext ctx) {
		return new Operation(ctx.NOT() == null ? "like" : "not like", visit(ctx.expr(0)), visit(ctx.expr(1)));
	}

	@Override
	public Expr visitNotExpr(GParser.NotExprContext ctx) {
		return new Operation("not", visit(ctx.expr()));
	}

	/** Children: condition, value per WHEN, then the ELSE value if any. */
	@Override
	public Expr visitCaseExpr(GParser.CaseExprContext ctx) {
		List<Expr> parts = new ArrayList<>();
		for (GParser.WhenClauseContext w : ctx.whenClause()) {
			parts.addAll(visitAll(w.expr()));
		}
		if (ctx.expr() != null) {
			parts.add(visit(ctx.expr()));
		}
		return new Operation("case", parts);
	}

	@Override
	public Expr visitFuncallExpr(GParser.FuncallExprContext ctx) {
		return new UnresolvedFuncall(ctx.IDENTIFIER().getText(), visitAll(ctx.expr()));
	}

	@Override
	public Expr visitAttributeExpr(GParser.AttributeExprContext ctx) {
		List<String> parts = new ArrayList<>();
		for (TerminalNode n : ctx.IDENTIFIER()) {
			parts.add(n.getText());
		}
		return new UnresolvedAttribute(parts);
	}

	@Override
	public Expr visitLiteral(GParser.LiteralContext ctx) {
		Token t = ctx.getStart();
		String s = t.getText();
		switch (t.getType()) {
		case GParser.INTEGER:
			if (s.endsWith("L") || s.endsWith("l")) {
				return new Literal(Long.valueOf(s.substring(0, s.length() - 1)));
			}
			long v = Long.parseLong(s);
			return new Literal(v == (int) v ? (Object) (int) v : (Object) v);
		case GParser.DECIMAL:
			return new Literal(new BigDecimal(s));
		case GParser.STRING:
			return new Literal(s.substring(1, s.length() - 1).replace("''", "'"));
		case GParser.NULL:
			return new Literal(null);
		default:
			return new Literal(Boolean.valueOf(t.getType() == GParser.TRUE));
		}
	}

	private List<Expr> visitAll(List<GParser.ExprContext> list) {
		List<Expr> result = new ArrayList<>();
		for (GParser.ExprContext e : list) {
			result.add(visit(e));
		}
		return result;
	}
}
