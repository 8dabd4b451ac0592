/*
 * Mutable state shared by the nodes of one evaluation: an operand stack, a returned flag, and
 * named parameters that formulas read.
 */
package kd.mmc.mrp.framework.fomula;

import java.util.HashMap;
import java.util.Stack;

public class ExprContext {
    private Stack<Object> stack;
    private boolean isReturned;
    private HashMap<String, Object> preDefinedValues;

    public ExprContext() {
        this.stack = new Stack<>();
        this.isReturned = false;
        this.preDefinedValues = new HashMap<>();
    }

    public boolean isReturned() {
        return this.isReturned;
    }

    public void setReturned(boolean isReturned) {
        this.isReturned = isReturned;
    }

    public Stack<Object> getStack() {
        return this.stack;
    }

    /**
     * The cast is unchecked, so a wrong T fails only at the caller's assignment; an empty stack
     * throws EmptyStackException.
     */
    public <T> T pop() {
        return (T) this.stack.pop();
    }

    public void push(Object p) {
        this.stack.push(p);
    }

    public void addPreDefinedParam(String key, Object val) {
        this.preDefinedValues.put(key, val);
    }

    /**
     * Returns null for an unknown key; the cast is unchecked, as in pop.
     */
    public <T> T getPreDefinedParam(String key) {
        return (T) this.preDefinedValues.get(key);
    }

}
