/*
 * Wraps a TokenNode so that a parsed sub-expression can sit in a token sequence as a single token;
 * action and toString both delegate to the wrapped node.
 */
package kd.mmc.mrp.framework.fomula.token;

import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.framework.fomula.IToken;
import kd.mmc.mrp.framework.fomula.enums.TokenType;
import kd.mmc.mrp.framework.fomula.node.TokenNode;

public class PlaceHoldToken implements IToken {
    private TokenNode node;

    public PlaceHoldToken(TokenNode node) {
        this.node = node;
    }

    @Override
    public void action(ExprContext ctx) {
        this.node.action(ctx);
    }

    public TokenNode getNode() {
        return this.node;
    }

    @Override
    public TokenType getType() {
        return TokenType.PLACEHOLD;
    }

    public String toString() {
        return this.node.toString();
    }
}
