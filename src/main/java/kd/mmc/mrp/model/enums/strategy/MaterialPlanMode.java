/*
 * Maps plan modes to one-letter codes A to E; there is no parser, so callers match on getValue().
 */
package kd.mmc.mrp.model.enums.strategy;

public enum  MaterialPlanMode {
    /**
     * 再订货点方式
     */
    REORDERPOINT("A"),
    /**
     * 物料需求计划
     */
    MRP("D"),
    /**
     * 主生产计划
     */
    MPS("C"),
    /**
     * Codes do not follow declaration order: this constant holds B while MPS holds C and MRP holds
     * D.
     */
    MANUPURCHASE("B"),
    /**
     * 最大最小库存
     */
    MAXANDMININV("E");


    private String value;

    MaterialPlanMode(String i)
    {
        value=i;
    }

    public String getValue() {
        return value;
    }
}
