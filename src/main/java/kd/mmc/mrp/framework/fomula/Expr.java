/*
 * Parses a formula string into a tree of TokenNode objects and evaluates that tree against an
 * ExprContext. The constructor runs the Lexer, then parseTokens folds the flat token list into a
 * tree in one left-to-right pass. It calls itself on each bracketed group, return body and
 * square-bracket list, and splices the result back in through PlaceHoldToken. Evaluation has the
 * root act on the context, which leaves the value on the context's stack for execute to pop.
 * getAwaredColumns scans the lexer's token list, not the tree.
 */
package kd.mmc.mrp.framework.fomula;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.mmc.mrp.framework.fomula.enums.OperatorType;
import kd.mmc.mrp.framework.fomula.enums.TokenType;
import kd.mmc.mrp.framework.fomula.node.IFTokenNode;
import kd.mmc.mrp.framework.fomula.node.MethodTokenNode;
import kd.mmc.mrp.framework.fomula.node.TokenNode;
import kd.mmc.mrp.framework.fomula.token.ConstToken;
import kd.mmc.mrp.framework.fomula.token.OperatorToken;
import kd.mmc.mrp.framework.fomula.token.PlaceHoldToken;

public class Expr {
    /**
     * Null when parsing yields no node; execute needs it non-null, which isWellFormatted reports.
     */
    private TokenNode root;
    /**
     * Kept so getAwaredColumns can rescan the raw tokens after parsing.
     */
    private Lexer lexer;
    private HashSet<String> awaredCols;

    public Expr(String exprStr) throws ParseException {
        this.lexer = new Lexer(exprStr);
        this.root = parseTokens(lexer.parse());
    }

    public boolean isWellFormatted() {
        return this.root != null;
    }

    public synchronized HashSet<String> getAwaredColumns() {
        // A fresh set is built and stored on every call, so a set returned earlier is not changed
        // by later calls; synchronized stops two callers from filling the same set.
        this.awaredCols = new HashSet<>();
        for (IToken token : this.lexer.getTokens()) {
            if (token.getType() == TokenType.COLUMN) {
                // Keeps the text between the first and second '@' of the token's string form;
                // anything after a second '@' is dropped.
                String[] tmp = token.toString().split("@");
                awaredCols.add(tmp[1]);
            }
        }
        return awaredCols;
    }

    public TokenNode getRootTokenNode() {
        return this.root;
    }

    /**
     * Holders used by the pass: bracketStack holds nodes inside unclosed parentheses, and
     * middleBracketStack holds everything inside an unclosed square bracket. logicStack holds
     * enclosing IF nodes, operandNode is the pending operand or comma list, operatorNode is the
     * operator that takes the next operand, and connectNode is the newest CONNECT node. The result
     * is the outermost IF if any, else the method node, else the connect, operator or operand
     * tree. With no tokens every holder stays null and null is returned.
     */
    private TokenNode parseTokens(List<IToken> tokens) throws ParseException {
        Stack<TokenNode> bracketStack = new Stack<>();
        Stack<TokenNode> middleBracketStack = new Stack<>();

        Stack<IFTokenNode> logicStack = new Stack<>();

        TokenNode operatorNode = null, operandNode = null, connectNode = null, returnNode = null;
        MethodTokenNode methodNode = null;
        IFTokenNode ifNode = null;

        List<IToken> returnSubTokens = new ArrayList<>(0);

        for (IToken token : tokens) {
            TokenNode node = new TokenNode(token);

            // return statement
            if (returnNode != null) {
                if (token.getType() != TokenType.SEMICOLON) {
                    returnSubTokens.add(token);
                } else {
                    TokenNode ret = parseTokens(returnSubTokens);
                    // For a body of more than one token, its first and last raw tokens are also
                    // attached to the parsed node, and a semicolon constant is always appended.
                    if (returnSubTokens.size() > 1) {
                        ret.addFirst(returnSubTokens.get(0));
                        ret.addOperand(returnSubTokens.get(returnSubTokens.size() - 1));
                    }
                    ret.addOperand(new ConstToken(";", TokenType.SEMICOLON));
                    returnNode.setRight(ret);
                    returnNode = null;
                    returnSubTokens = new ArrayList<>(0);
                }
                continue;
            }

            // can't interrupt not finished middle bracket statement
            if (!middleBracketStack.isEmpty() && token.getType() != TokenType.RIGHTMIDDLEBRACKET) {
                middleBracketStack.push(node);
                continue;
            }

            switch (token.getType()) {
                case LEFTBRACKET:
                    bracketStack.push(node);
                    break;
                case RIGHTBRACKET:
                    // The first node popped is taken as content without a '(' check, so at least
                    // one node is expected between the parentheses. Single-token nodes give their
                    // token and built subtrees are wrapped in PlaceHoldToken; inserting at index 0
                    // restores source order.
                    TokenNode top = bracketStack.pop();
                    List<IToken> subTokens = new ArrayList<>();
                    if (top.isSingleTokenNode())
                        subTokens.add(0, top.getFirst());
                    else
                        subTokens.add(0, new PlaceHoldToken(top));
                    while (true) {
                        top = bracketStack.pop();
                        if (top.isBracketNode()) {
                            subTokens.add(0, new PlaceHoldToken(top));
                        } else {
                            if (top.getFirst().getType() == TokenType.LEFTBRACKET)
                                break;
                            else {
                                if (top.isSingleTokenNode())
                                    subTokens.add(0, top.getFirst());
                                else
                                    subTokens.add(0, new PlaceHoldToken(top));
                            }
                        }
                    }
                    // In priority order, the parsed group becomes the condition of an open IF, or
                    // the pending method's raw argument tokens (not the parsed node). Otherwise it
                    // goes back onto bracketStack while still nested, or else to the waiting
                    // operator, the connect node's right side or the empty operand slot.
                    node = new TokenNode(parseTokens(subTokens));
                    if (ifNode != null)
                        ifNode.setLogicNode(node);
                    else if (methodNode != null) {
                        for (IToken t : subTokens)
                            methodNode.addOperand(t);
                        break;
                    } else if (!bracketStack.isEmpty())
                        bracketStack.push(node);
                    else {
                        if (operatorNode != null && !operatorNode.isFull())
                            operatorNode.setChild(node);
                        else if (connectNode != null)
                            connectNode.setRight(node);
                        else if (operandNode == null)
                            operandNode = node;
                    }
                    break;
                case ATTRIBUTEFETCHER:
                    // A field reference fills a waiting operator slot and also becomes the pending
                    // operand, extends a comma list, or otherwise replaces the pending operand.
                    if (!bracketStack.isEmpty())
                        bracketStack.push(node);
                    else if (operatorNode != null && !operatorNode.isFull())
                        operatorNode.setChild(operandNode = node);
                    else if (operandNode != null && operandNode.getLast().getType() == TokenType.COMMA)
                        operandNode.addOperand(token);
                    else
                        operandNode = node;
                    break;
                case OPERATOR:
                    if (!bracketStack.isEmpty())
                        bracketStack.push(node);
                    else {
                        // The first operator takes the pending operand and clears it. For a * b +
                        // c, '*' takes a and then b; '+' finds root '*' at level 2 ≥ 1, so '*'
                        // becomes the left of '+'. For a + b * c, '+' is full at level 1 < 2 and
                        // cur is already operatorNode, so b moves under '*' and '*' becomes the
                        // right of '+'.
                        if (operatorNode == null)
                            operatorNode = node;
                        if (!operatorNode.isFull()) {
                            operatorNode.setChild(operandNode);
                            operandNode = null;
                        } else {
                            // Walks the right spine from the root: a tighter operator steals the
                            // right child, an equal or looser one takes the subtree as its left.
                            TokenNode cur = operatorNode.getRoot();
                            if (prec(cur) >= prec(node)) {
                                node.setLeft(cur);
                            } else {
                                while (cur != operatorNode && prec(cur.getRight()) < prec(node))
                                    cur = cur.getRight();
                                node.setLeft(cur.getRight());
                                cur.setRight(node);
                            }
                            operatorNode = node;
                        }
                    }
                    break;
                case LEFTMIDDLEBRACKET:
                    // Only the outermost '[' reaches here; nested ones are pushed by the early
                    // check above.
                    if (middleBracketStack.isEmpty())
                        middleBracketStack.push(node);
                    break;
                case RIGHTMIDDLEBRACKET:
                    // Folds back to the nearest '['. For [['003', '004'], '002', '001'], the inner
                    // ']' parses its two items into a list node and pushes it back because the
                    // outer '[' is still open. The outer ']' then gathers it with the other items.
                    subTokens = new ArrayList<>();
                    while (true) {
                        TokenNode top1 = middleBracketStack.pop();
                        if (top1.isBracketNode()) {
                            subTokens.add(0, new PlaceHoldToken(top1));
                        } else {
                            if (top1.getFirst().getType() == TokenType.LEFTMIDDLEBRACKET)
                                break;
                            else if (top1.isSingleTokenNode())
                                subTokens.add(0, top1.getFirst());
                            else
                                subTokens.add(0, new PlaceHoldToken(top1));
                        }
                    }
                    operandNode = parseTokens(subTokens);
                    operandNode.setMiddleBracketNode(true);
                    // A finished list stays the pending operand only outside parentheses; inside
                    // them it goes to bracketStack and the operand slot is cleared.
                    if (!middleBracketStack.isEmpty()) {
                        middleBracketStack.push(operandNode);
                    } else if (!bracketStack.isEmpty()) {
                        bracketStack.push(operandNode);
                        operandNode = null;
                    } else if (operatorNode != null && !operatorNode.isFull())
                        operatorNode.setChild(operandNode);
                    break;
                case CONNECT:
                    // CONNECT nodes chain left to right with no precedence among them. The first
                    // takes the current operator tree as its child, and a full connect node
                    // becomes the left of the next one. Clearing operatorNode and operandNode
                    // starts a fresh tree for the right-hand side, which the next CONNECT or the
                    // end of the pass attaches.
                    if (!bracketStack.isEmpty())
                        bracketStack.push(node);
                    else {
                        if (connectNode == null)
                            connectNode = node;
                        if (!connectNode.isFull() && operatorNode != null)
                            connectNode.setChild(operatorNode.getRoot());
                        if (connectNode.isFull()) {
                            node.setLeft(connectNode);
                            connectNode = node;
                        }
                        operatorNode = null;
                        operandNode = null;
                    }
                    break;
                case CONST:
                case NUMBER:
                    if (!bracketStack.isEmpty())
                        bracketStack.push(node);
                    else {
                        // Constants replace each other unless the pending operand ends in a comma;
                        // then they extend it, so 'a', 'b' gives one node holding a, the comma and
                        // b.
                        if (operandNode == null)
                            operandNode = node;
                        else {
                            if (operandNode.getLast().getType() == TokenType.COMMA)
                                operandNode.addOperand(node.getFirst());
                            else
                                operandNode = node;
                        }
                        if (operatorNode != null && !operatorNode.isFull())
                            operatorNode.setChild(operandNode);
                    }
                    break;
                case COMMA:
                    // Inside parentheses the pending operand is flushed onto bracketStack before
                    // the comma, so the closing bracket meets the arguments in order. Outside, the
                    // first comma starts a list node or is appended to the pending operand.
                    if (!bracketStack.isEmpty()) {
                        if (token.getType() == TokenType.COMMA && operandNode != null) {
                            bracketStack.push(operandNode);
                            operandNode = null;
                        }
                        bracketStack.push(node);
                    } else {
                        if (operandNode == null)
                            operandNode = node;
                        else
                            operandNode.addOperand(node.getFirst());
                    }
                    break;
                case PLACEHOLD:
                    // Unwraps the subtree from an earlier recursive call and places it like an
                    // operand; when it extends a comma list, the placeholder token itself is
                    // added.
                    PlaceHoldToken tmp = (PlaceHoldToken) node.getFirst();
                    node = tmp.getNode();
                    if (operatorNode != null && !operatorNode.isFull()) {
                        operatorNode.setChild(node);
                    } else if (connectNode != null && !connectNode.isFull()) {
                        connectNode.setChild(node);
                    } else if (operandNode == null) {
                        operandNode = node;
                    } else {
                        if (operandNode.getLast().getType() == TokenType.COMMA)
                            operandNode.addOperand(tmp);
                    }
                    break;
                case IF:
                    // A nested IF is saved on logicStack and becomes a child of the enclosing one,
                    // so in 'if … else if …' the second IF hangs under the first.
                    if (ifNode == null) {
                        ifNode = new IFTokenNode(token);
                    } else {
                        logicStack.push(ifNode);
                        ifNode.setChild(ifNode = new IFTokenNode(token));
                    }
                    break;
                case ELSE:
                    // ELSE climbs back to the enclosing IF only once the current one is full;
                    // otherwise it adds nothing.
                    if (ifNode != null && ifNode.isFull() && !logicStack.isEmpty())
                        ifNode = logicStack.pop();
                    break;
                case METHOD:
                    // The method node waits for the next closed parenthesis group to supply its
                    // argument tokens.
                    methodNode = new MethodTokenNode(token);
                    break;
                case RETURN:
                    // A RETURN inside an IF becomes that IF's child; its body is filled in by the
                    // collecting branch at the top of the loop.
                    returnNode = node;
                    if (returnSubTokens != null)
                        returnSubTokens.clear();
                    if (ifNode != null)
                        ifNode.setChild(returnNode);
                    break;
                default:
                    throw new ParseException("unknown token type");
            }
        }

        // With nested IFs, the bottom of logicStack is the outermost one and so the root.
        if (logicStack.isEmpty() && ifNode != null)
            return ifNode;
        else if (!logicStack.isEmpty())
            return logicStack.firstElement();

        if (methodNode != null)
            return methodNode;

        // Attaches the last comparison tree as the right side of the newest connect node.
        if (connectNode != null && operatorNode != null)
            connectNode.setRight(operatorNode.getRoot());

        return connectNode == null ? (operatorNode == null ? operandNode : operatorNode.getRoot()) : connectNode.getRoot();
    }

    /** Binding level: comparisons 0, + and - 1, * / % 2. */
    private static int prec(TokenNode n) {
        // Depends on OperatorType's declaration order, so reordering that enum changes precedence.
        // Only valid for nodes whose first token is an OperatorToken; in the walk above,
        // cur.getRight() is an operator while cur is above operatorNode.
        int o = ((OperatorToken) n.getFirst()).getOperatorType().ordinal();
        return o < OperatorType.PLUS.ordinal() || o > OperatorType.REMAINDER.ordinal() ? 0 : o < OperatorType.MULTIPLE.ordinal() ? 1 : 2;
    }

    public Object execute(ExprContext ctx) {
        // The tree leaves its value on the context stack; popping it returns the value and takes
        // it off the stack.
        this.root.action(ctx);
        return ctx.getStack().pop();
    }

    @Override
    public String toString() {
        return this.root.toString();
    }

    public static void main(String[] args) throws ParseException {
        // Runs only the method-call sample; testExpr is not invoked here.
        testMethod();
    }

    protected static void testExpr() throws ParseException {
        // An if / else if / else chain whose last branch returns a list. The three runs below
        // update the same map and context with values matching the first condition, the second,
        // and neither.
        String formula =
                "if (@requireData.#MaterialAttr = '10030' AND @requireData.#PlanStrategy = '1234') return '001'; else if (@requireData.#MaterialAttr = '10040') return '002'; else return ['003', '002', '001'];";
        Expr expr = new Expr(formula);
        System.out.println(expr);

        ExprContext ctx = new ExprContext();
        Map<String, String> requireData = new HashMap<>();
        requireData.put("MATERIALATTR", "10030");
        requireData.put("PLANSTRATEGY", "1234");
        ctx.addPreDefinedParam("requireData", requireData);
        System.out.println("require data: " + JSON.toJSONString(requireData) + ", result: " + JSON.toJSONString(expr.execute(ctx)));

        requireData.put("MATERIALATTR", "10040");
        requireData.put("PLANSTRATEGY", "1234");
        ctx.addPreDefinedParam("requireData", requireData);
        System.out.println("require data: " + JSON.toJSONString(requireData) + ", result: " + JSON.toJSONString(expr.execute(ctx)));

        requireData.put("MATERIALATTR", "10050");
        requireData.put("PLANSTRATEGY", "1234");
        ctx.addPreDefinedParam("requireData", requireData);
        System.out.println("require data: " + JSON.toJSONString(requireData) + ", result: " + JSON.toJSONString(expr.execute(ctx)));

        String formula1 =
                "if (@requireData.#MaterialAttr = '10030' AND @requireData.#PlanStrategy = '1234') return '001'; else if (@requireData.#MaterialAttr = '10040') return '002'; else return [['003', '004'], '002', '001'];";
        Expr expr1 = new Expr(formula1);
        System.out.println(expr1);

        // Parentheses group a CONNECT inside a comparison.
        expr = new Expr("(@supplyData.#ISSTORAGEDATA = 1 or @requireData.#MATERIALATTR = 10040) <> 1");
        ctx = new ExprContext();
        Map<String, String> supplyData = new HashMap<>();
        supplyData.put("ISSTORAGEDATA", "1");
        ctx.addPreDefinedParam("supplyData", supplyData);
        requireData = new HashMap<>();
        requireData.put("MATERIALATTR", "10030");
        ctx.addPreDefinedParam("requireData", requireData);
        System.out.println(expr.execute(ctx));
    }

    protected static void testMethod() throws ParseException {
        ExprContext ctx = new ExprContext();
        Map<String, String> supplyData = new HashMap<>();
        supplyData.put("ISSTORAGEDATA", "1");
        ctx.addPreDefinedParam("supplyData", supplyData);
        Map<String, String> requireData = new HashMap<>();
        requireData.put("MATERIALATTR", "10030");
        ctx.addPreDefinedParam("requireData", requireData);
        ctx.addPreDefinedParam("__MRP_CYCLE_CNT__", "1");

        // A method call whose arguments mix field references, a square-bracket list and a
        // constant.
        Expr expr = new Expr("ElasticMetricCmp(@supplyData.#ISSTORAGEDATA, @requireData.#MATERIALATTR, ['ProductTypeLevel', 'ThicknessLevel', 'PackageLevel', 'QualityLevel'], '-')");
        System.out.println(expr.execute(ctx));
    }
}
