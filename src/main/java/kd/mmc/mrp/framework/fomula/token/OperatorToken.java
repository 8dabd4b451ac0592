/*
 * Evaluates one operator of a formula against the value stack in ExprContext. It pops the right
 * operand and, for every type except ISNULL and ISNOTNULL, then the left, and pushes one result.
 * Comparisons give a Boolean: numbers are compared by BigDecimal value and other values by string.
 * PLUS either adds numerically or concatenates, and the other arithmetic operators convert their
 * operands to BigDecimal. The private helpers isEquals, in, like, compare and getBigDecimal hold
 * the per-operator rules, and toString renders the operator as SQL-like text.
 */
package kd.mmc.mrp.framework.fomula.token;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.framework.fomula.IToken;
import kd.mmc.mrp.framework.fomula.enums.OperatorType;
import kd.mmc.mrp.framework.fomula.enums.TokenType;
import kd.mmc.mrp.utils.MRPUtil;

public class OperatorToken implements IToken {

    private OperatorType type;
    /**
     * Instance logger, used by the OVER fallback and by one PLUS fallback to record values that
     * failed to parse as numbers.
     */
    private final Log log = LogFactory.getLog(OperatorToken.class);

    public OperatorToken(OperatorType type) {
        this.type = type;
    }

    @Override
    public void action(ExprContext ctx) {

        // The right operand was pushed last, so it comes off first; callers must push the left
        // operand before the right.
        Object rightOperand = ctx.getStack().pop();
        Object leftOperand = null;
        if (this.type != OperatorType.ISNULL && this.type != OperatorType.ISNOTNULL) {
            leftOperand = ctx.getStack().pop();
        }

        // ISNULL and ISNOTNULL are decided only in this block, since the switch below has no case
        // for them; for example, ISNULL on null pushes true and ISNULL on 5 pushes false.
        Object compareValue = false;
        if (rightOperand == null) {
            if (this.type == OperatorType.ISNULL) {
                compareValue = true;
            }
        } else {
            if (this.type == OperatorType.ISNOTNULL) {
                compareValue = true;
            }
        }
        switch (this.type) {
            case EQUALS:
                compareValue = isEquals(rightOperand, leftOperand);
                break;
            case NOTEQUALS:
                compareValue = !isEquals(rightOperand, leftOperand);
                break;
            case LESS:
                    // Null ordering: a null left is less than any non-null right, and nothing is
                    // less than null, so null < 5 gives true and 5 < null gives false.
                    if (rightOperand==null && leftOperand==null){
                        compareValue = false;
                        break;
                    }
                    if (rightOperand==null){
                        compareValue = false;
                        break;
                    }
                    if (leftOperand==null){
                        compareValue = true;
                        break;
                    }
                compareValue = compare(leftOperand, rightOperand) < 0;
                break;
            case EQUALSLESS:
                // Same null ordering as LESS, except that two nulls count as equal and so give
                // true.
                if (rightOperand==null && leftOperand==null){
                    compareValue = true;
                    break;
                }
                if (rightOperand==null){
                    compareValue = false;
                    break;
                }
                if (leftOperand==null){
                    compareValue = true;
                    break;
                }
                compareValue = compare(leftOperand, rightOperand) <= 0;
                break;
            case OVER:
                // Null ordering mirrors LESS: a non-null left is greater than null, and null is
                // greater than nothing.
                if (rightOperand==null && leftOperand==null){
                    compareValue = false;
                    break;
                }
                if (rightOperand==null){
                    compareValue = true;
                    break;
                }
                if (leftOperand==null){
                    compareValue = false;
                    break;
                }
                // Does the same work as compare() but logs the parse failure before falling back
                // to string order; "10" > "9" is compared numerically and gives true, while "b" >
                // "a" falls back to strings and also gives true.
                try {
                    BigDecimal left = new BigDecimal(leftOperand.toString());
                    BigDecimal right = new BigDecimal(rightOperand.toString());
                    compareValue = left.compareTo(right) > 0;
                } catch (NumberFormatException e) {
                    log.error("mmc-mrprunner:failed to parse digit", e);
                    compareValue = leftOperand.toString().compareTo(rightOperand.toString()) > 0;
                }
                break;
            case EQUALSOVER:
                // Null handling mirrors EQUALSLESS: two nulls give true, a null right gives true
                // and a null left gives false.
                if (rightOperand==null && leftOperand==null){
                    compareValue = true;
                    break;
                }
                if (rightOperand==null){
                    compareValue = true;
                    break;
                }
                if (leftOperand==null){
                    compareValue = false;
                    break;
                }
                compareValue = compare(leftOperand, rightOperand) >= 0;
                break;
            case IN:
                // Arguments go right first, because the right operand is the array that is
                // searched.
                compareValue = in(rightOperand, leftOperand);
                break;
            case NOTIN:
                compareValue = !in(rightOperand, leftOperand);
                break;
            case LIKE:
                // The right operand is the pattern and the left operand is the text it is matched
                // against.
                compareValue = like(rightOperand, leftOperand);
                break;
            case NOTLIKE:
                compareValue = !like(rightOperand, leftOperand);
                break;
            case PLUS:
                // An array operand is reduced to its first element, so an empty array throws
                // ArrayIndexOutOfBoundsException.
                if (leftOperand != null && leftOperand.getClass().isArray()) {
                    leftOperand = Array.get(leftOperand, 0);
                }
                if (rightOperand != null && rightOperand.getClass().isArray()) {
                    rightOperand = Array.get(rightOperand, 0);
                }
                // Numeric addition happens only when one side is already a BigDecimal; a null on
                // the other side then counts as 0 (BigDecimal 2 plus null gives 2), and an
                // unparsable other side falls back to concatenation.
                if (leftOperand instanceof BigDecimal || rightOperand instanceof BigDecimal) {
                    if (leftOperand instanceof BigDecimal) {
                        try {
                            compareValue = ((BigDecimal) leftOperand).add(new BigDecimal(rightOperand == null ? "0" : rightOperand.toString()));
                        } catch (NumberFormatException e) {
                            compareValue = String.valueOf(String.valueOf(leftOperand) + String.valueOf(rightOperand));
                        }
                    } else {
                        try {
                            compareValue = new BigDecimal(leftOperand == null ? "0" : leftOperand.toString()).add((BigDecimal) rightOperand);
                        } catch (NumberFormatException e) {
                            log.error("数据转换异常", e);
                            compareValue = String.valueOf(String.valueOf(leftOperand) + String.valueOf(rightOperand));
                        }
                    }
                } else {
                    // With no BigDecimal operand the string forms are joined, so Integer 1 plus
                    // Integer 2 gives "12" and null plus "a" gives "nulla".
                    compareValue = String.valueOf(leftOperand) + String.valueOf(rightOperand);
                }
                break;
            case MINUS:
                // Subtracts by adding the negated right operand; getBigDecimal turns null into 0,
                // so 5 minus null gives 5.
                compareValue = getBigDecimal(leftOperand).add(getBigDecimal(rightOperand).negate());
                break;
            case MULTIPLE:
                // Both operands go through getBigDecimal, so nulls count as 0 and arrays use their
                // first element.
                BigDecimal qty = getBigDecimal(leftOperand);
                BigDecimal baseQty = getBigDecimal(rightOperand);
                compareValue = MRPUtil.multiply(baseQty, qty);
                break;
            case DIVIDE:
                BigDecimal rightBigDecimal = getBigDecimal(rightOperand);
                // Kept to 10 decimals, rounding away from zero; a zero divisor throws ArithmeticException.
                compareValue = getBigDecimal(leftOperand).divide(rightBigDecimal, 10, RoundingMode.UP);
                break;
            case REMAINDER:
                // intValue drops the fraction, so 7.9 % 2 becomes 7 % 2 = 1. A right operand below
                // 1 in magnitude truncates to 0, and the int division then throws
                // ArithmeticException.
                int left = getBigDecimal(leftOperand).intValue();
                int right = getBigDecimal(rightOperand).intValue();
                compareValue = new BigDecimal(left % right);
            default:
        }
        // Exactly one value is pushed, replacing the one or two values popped.
        ctx.getStack().push(compareValue);
    }

    /**
     * Two nulls are equal and a single null is not. Booleans become 1 or 0 first, so true equals
     * Integer 1 by value and String "1" by string form, but not String "true".
     */
    private boolean isEquals(Object rightOperand, Object leftOperand) {
        boolean compareValue;
        if (rightOperand == null && leftOperand == null) {
            compareValue = true;
        } else if (rightOperand == null || leftOperand == null) {
            compareValue = false;
        } else {
            if (rightOperand instanceof Boolean){
                rightOperand=((boolean) rightOperand)?1:0;
            }
            if (leftOperand instanceof Boolean){
                leftOperand=((boolean) leftOperand)?1:0;
            }
            // Numbers are equal by value (1.0 equals 1), anything else on the string form.
            compareValue = rightOperand instanceof Number && leftOperand instanceof Number ? compare(leftOperand, rightOperand) == 0
                    : rightOperand.toString().equals(leftOperand.toString());
        }
        return compareValue;
    }

    /**
     * The right operand must be an array; null or a non-array throws IllegalArgumentException.
     * Numbers match by value, anything else by equals.
     */
    private boolean in(Object rightOperand, Object leftOperand) {
        boolean compareValue = false;
        int len = Array.getLength(rightOperand);
        for (int i = 0; i < len; i++) {
            Object operand = Array.get(rightOperand, i);
            // A null left operand never matches, even against a null element. A Number against a
            // non-Number element falls to equals, so Integer 1 does not match String "1".
            if (leftOperand != null && (leftOperand instanceof Number && operand instanceof Number
                    ? compare(leftOperand, operand) == 0 : leftOperand.equals(operand))) {
                compareValue = true;
                break;
            }
        }
        return compareValue;
    }

    /**
     * Both operands must be String or null because they are cast. Two nulls match, and a single
     * null does not.
     */
    private boolean like(Object rightOperand, Object leftOperand) {
        String content = (String) leftOperand;
        String value = (String) rightOperand;
        boolean compareValue;
        if (value != null || content != null) {
            if (value != null && content != null) {
                // the '%' wildcards are stripped before matching
                if (value.startsWith("%") && value.endsWith("%")) {
                    // A pattern of just "%" matches any text, since contains("") is true. "%ab%"
                    // tests contains("ab"), "%ab" tests endsWith("ab"), and "ab%" tests
                    // startsWith("ab").
                    compareValue = content.contains(value.length() > 1 ? value.substring(1, value.length() - 1) : "");
                } else if (value.startsWith("%")) {
                    compareValue = content.endsWith(value.substring(1));
                } else if (value.endsWith("%")) {
                    compareValue = content.startsWith(value.substring(0, value.length() - 1));
                } else {
                    // With no '%' at either end the test is exact, case-sensitive equality, and a
                    // '%' inside the pattern is matched literally.
                    compareValue = content.equals(value);
                }
            } else {
                compareValue = false;
            }
        } else {
            compareValue = true;
        }
        return compareValue;
    }

    /** Numbers compare by value, anything else by its string form. */
    private int compare(Object leftOperand, Object rightOperand) {
        // Callers must pass non-null operands, since toString is called on both. Parsed as
        // BigDecimal, "1.0" equals "1" and "9" sorts before "10"; if either side fails to parse,
        // String.compareTo decides.
        try {
            return new BigDecimal(leftOperand.toString()).compareTo(new BigDecimal(rightOperand.toString()));
        } catch (NumberFormatException e) {
            return leftOperand.toString().compareTo(rightOperand.toString());
        }
    }

    /**
     * Null becomes 0, and an array is read through its first element. A non-numeric value throws
     * NumberFormatException, which the MINUS, MULTIPLE, DIVIDE and REMAINDER cases do not catch.
     */
    private BigDecimal getBigDecimal(Object operand) {
        if (operand == null) {
            return new BigDecimal("0");
        } else if (operand.getClass().isArray()) {
            Object first = Array.get(operand, 0);
            return new BigDecimal(first.toString());
        } else {
            return new BigDecimal(operand.toString());
        }
    }

    public OperatorType getOperatorType() {
        return type;
    }

    @Override
    public TokenType getType() {
        return TokenType.OPERATOR;
    }

    /**
     * Pads each operator with spaces for joining into expression text; the two null tests get only
     * a leading space.
     */
    public String toString() {
        switch(this.type) {
            case EQUALS:
                return " = ";
            case NOTEQUALS:
                return " <> ";
            case LESS:
                return " < ";
            case EQUALSLESS:
                return " <= ";
            case OVER:
                return " > ";
            case EQUALSOVER:
                return " >= ";
            case IN:
                return " IN ";
            case NOTIN:
                return " NOT IN ";
            case LIKE:
                return " LIKE ";
            case NOTLIKE:
                return " NOT LIKE ";
            case PLUS:
                return " + ";
            case MINUS:
                return " - ";
            case MULTIPLE:
                return " * ";
            case DIVIDE:
                return " / ";
            case REMAINDER:
                return " % ";
            case BETWEEN:
                return " BETWEEN ";
            case NOTBETWEEN:
                return " NOT BETWEEN ";
            case ISNULL:
                return " IS NULL";
            case ISNOTNULL:
                return " IS NOT NULL";
            default:
                return " __UNRESOLVED_OPERATOR_TYPE__";
        }
    }
}
