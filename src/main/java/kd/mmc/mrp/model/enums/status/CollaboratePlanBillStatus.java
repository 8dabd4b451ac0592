/*
 * Tracks a collaborative plan bill through the saved, submitted, audited and closed states, stored
 * as the letters "A" to "D".
 */
package kd.mmc.mrp.model.enums.status;

/**
 * 协同计划状态
 */
public enum CollaboratePlanBillStatus {
    SAVED("A"),   // 已保存
    SUBMITED("B"),   // 已提交
    AUDITED("C"),   // 已审核
    CLOSED("D"),    // 已关闭
    ;

    private String value;

    CollaboratePlanBillStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Unknown or null values map to SAVED, so "E" parses as SAVED and the lookup never returns
     * null.
     */
    public static CollaboratePlanBillStatus parseString(String value) {
        for (CollaboratePlanBillStatus s: CollaboratePlanBillStatus.values()) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        return SAVED;
    }
}
