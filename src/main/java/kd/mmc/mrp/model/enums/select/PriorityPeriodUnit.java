/*
 * Gives int codes for the time units used in priority calculation: 30 for month, 20 for week and
 * 10 for day, so a higher code means a coarser unit.
 */
package kd.mmc.mrp.model.enums.select;

/**
 * 优先级时间计算单位
 */

public enum PriorityPeriodUnit {

    MONTH(30),   // 月
    WEEK(20),    // 周
    DAY(10);     // 日

    private int value;

    PriorityPeriodUnit(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
