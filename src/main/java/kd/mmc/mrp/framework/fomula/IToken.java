/*
 * Contract for a lexed token: its kind, and evaluation against an ExprContext.
 */
package kd.mmc.mrp.framework.fomula;

import kd.mmc.mrp.framework.fomula.enums.TokenType;

public interface IToken {

    public void action(ExprContext ctx);

    public TokenType getType();

}
