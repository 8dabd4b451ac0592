/*
 * Node of a material dependency graph that keeps low-level codes, so every child's level is
 * greater than each of its parents' levels. addChild links both directions and pushes the child
 * and its descendants down as needed. Equality and hashing use only mId, so sets of nodes hold one
 * node per id.
 */
package kd.mmc.mrp.model.table.res;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.mmc.mrp.exception.MRPBizException;

public class TNode {
    private Set<TNode> parents = new HashSet<TNode>();
    private Set<TNode> children = new HashSet<TNode>();
    private String mId;
    private int level = 0;

    public TNode(String mId) {
        this.mId = mId;
    }

    private void addParent(TNode parent) {
        // Reached only from addChild, after the child has already been sunk below this parent, so
        // the condition normally fails here.
        if (parent.level >= this.level) {
            // 下沉
            sink(parent.level - this.level + 1, this);
        }
        this.parents.add(parent);
    }

    public void addChild(TNode child) {
        if (this.children.contains(child)) {
            return;
        }
        // Example: parent level 2, child level 0, so the child sinks by 2 - 0 + 1 = 3 and ends at
        // level 3.
        if (child.level <= this.level) {
            // 下沉
            sink(this.level - child.level + 1, child);
        }
        this.children.add(child);

        if (!child.parents.contains(this)) {
            child.addParent(this);
        }
    }

    /**
     * Moves the node down by delta, then re-sinks any child that is no longer strictly below it. A
     * cycle keeps pushing the levels down until the 99 limit throws.
     */
    private static void sink(int delta, TNode node) {
        node.level += delta;

        if (node.level > 99) {
            throw new MRPBizException(new ErrorCode("OVERFLOW_MAX_LLC", ResManager.loadKDString("低位码计算超过99层。物料ID：%1$s，层级：%2$s", "TNode_0", "mmc-mrp-mservice", new Object[0])),
                    node.mId, node.level);
        }

        for (TNode child : node.children) {
            if (child.level > node.level) {
                continue;
            }

            sink(node.level - child.level + 1, child);
        }
    }

    public Set<TNode> getParents() {
        return this.parents;
    }

    public Set<TNode> getChildren() {
        return this.children;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return this.mId;
    }

    /**
     * True when child is reachable by walking up from parent through parents links. On success,
     * cycleChecker gets the nodes on that path, from the one just below child back to the start.
     * Example: A's parent is B and B's parent is C; isAncestor(A, C, list) leaves [B, A].
     */
    public static boolean isAncestor(TNode parent, TNode child, List<TNode> cycleChecker) {
        if (parent.parents.contains(child)) {
            cycleChecker.add(parent);
            return true;
        }

        for (TNode p : parent.parents) {
            if (isAncestor(p, child, cycleChecker)) {
                cycleChecker.add(parent);
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.mId);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TNode)) {
            return false;
        }
        return Objects.equals(this.mId, ((TNode) obj).mId);
    }
}
