/*
 * Tracks an MRP plan model through the saved, submitted and approved states, stored as "A" to "C".
 */
package kd.mmc.mrp.model.enums.status;

/**
 * MRP计划模型状态枚举
 */
public enum MRPPlanModelStatus {
    SAVE("A"),  // 已保存
    SUBMIT("B"),    // 已提交
    APPROVED("C");  // 已审核
    private String value;

    MRPPlanModelStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns null for unmatched or null input, such as "D", so callers must check the result
     * before using it.
     */
    public static MRPPlanModelStatus parseString(String value) {
        for (MRPPlanModelStatus status: MRPPlanModelStatus.values()) {
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        return null;
    }

}
