/*
 * Records whether a collaborative production plan bill was entered by hand ("A") or produced by
 * the MRP calculation ("B").
 */
package kd.mmc.mrp.model.enums;

/**
 * 协同生产计划单的来源
 */
public enum CollaboratePlanBillSource {
    MANU("A"),   // 人工录入
    CALC("B");   // MRP计算生成

    private String value;

    CollaboratePlanBillSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Unknown or null input falls back to CALC instead of null; a null value is accepted because
     * equals is called on the constant's own string.
     */
    public static CollaboratePlanBillSource parseString(String value) {
        for (CollaboratePlanBillSource s: CollaboratePlanBillSource.values()) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        return CALC;
    }
}
