/*
 * Tracks an MRP work calendar through the saved, submitted and audited states, coded "A" to "C";
 * no reverse lookup is provided.
 */
package kd.mmc.mrp.model.enums.status;

/**
 * MRP工作日历状态
 */

public enum WorkCalendarStatus {

    SAVED("A"),   // 已保存
    SUBMITED("B"),   // 已提交
    AUDITED("C");   // 已审核

    private String value;

    WorkCalendarStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
