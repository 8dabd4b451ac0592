/*
 * Codes a resource-model field's data type as an int in steps of ten, from text (10) through
 * reference, enum, date-time and date to time (70).
 */
package kd.mmc.mrp.model.enums.select;

public enum ResModelFieldDataType {
    STRING(10), // 文本
    NUMBER(20), // 数值
    BOSUUID(30), // 引用
    ENUM(40), // 枚举
    DATE_TIME(50), // 日期时间
    DATE(60), // 日期
    TIME(70); // 时间

    private int value;
    ResModelFieldDataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
