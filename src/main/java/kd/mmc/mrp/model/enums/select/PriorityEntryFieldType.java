/*
 * Codes the data type of a priority-strategy field as a digit string: number ("0"), date ("1") or
 * base data ("2").
 */
package kd.mmc.mrp.model.enums.select;

/**
 * 优先级策略字段类型
 */

public enum PriorityEntryFieldType {

    NUMBER("0"),    // 数值型
    DATE("1"),      // 日期型
    ENTITY("2");    // 基础资料

    private String value;

    PriorityEntryFieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns null for any value outside "0" to "2", such as "3" or null, instead of falling back
     * to a default constant.
     */
    public static PriorityEntryFieldType parseString(String value) {
        for (PriorityEntryFieldType p: PriorityEntryFieldType.values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        return null;
    }
}
