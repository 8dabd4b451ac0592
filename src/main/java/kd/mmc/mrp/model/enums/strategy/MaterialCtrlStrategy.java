/*
 * Lists material control strategies with int codes 1, 2, 5, 6 and 7; there is no reverse lookup,
 * so callers compare getValue().
 */
package kd.mmc.mrp.model.enums.strategy;

public enum MaterialCtrlStrategy {
    /**
     * 逐级分配
     */
    LEVELASSIGN(1),

    /**
     * 自由分配
     */
    FREEASSIGN(2),

    /**
     * 全局
     */
    GLOBAL(5),

    /**
     * 分区间
     */
    RANGE(6),
    /**
     * 私有
     */
    PRIVATE(7);

    private int value;

    MaterialCtrlStrategy(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }


}
