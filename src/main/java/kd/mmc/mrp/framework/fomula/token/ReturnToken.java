/*
 * When run, sets the returned flag on the expression context without touching the stack, and
 * prints as RETURN.
 */
package kd.mmc.mrp.framework.fomula.token;

import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.framework.fomula.IToken;
import kd.mmc.mrp.framework.fomula.enums.TokenType;

public class ReturnToken implements IToken {

   @Override
   public void action(ExprContext ctx) {
      ctx.setReturned(true);
   }

   @Override
   public TokenType getType() {
      return TokenType.RETURN;
   }

   public String toString() {
      return "RETURN ";
   }
}
