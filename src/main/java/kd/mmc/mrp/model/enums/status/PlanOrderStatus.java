/*
 * Tracks a plan order through the saved, submitted, audited and closed states, coded "A" to "D".
 */
package kd.mmc.mrp.model.enums.status;

/**
 * 计划订单状态枚举定义
 */

public enum PlanOrderStatus {

    SAVED("A"),   // 已保存
    SUBMITED("B"),   // 已提交
    AUDITED("C"),   // 已审核
    CLOSED("D")    // 已关闭
    ;

    private String value;

    PlanOrderStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Falls back to SAVED for any unmatched or null code, for example "X", so the result is never
     * null.
     */
    public static PlanOrderStatus parseString(String value) {
        for (PlanOrderStatus s: PlanOrderStatus.values()) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        return SAVED;
    }
}
