/*
 * Lists the two lead time types with codes 10810 and 10811, exposed only through getValue for
 * comparison.
 */
package kd.mmc.mrp.model.enums.strategy;

/**
 * 物料提前期类型
 */
public enum MaterialLeadTimeType {

    /**
     * 固定批量模式
     */
    FIXBATCHTYPE(10810),
    /**
     * 变动批量模式
     */
    CHANGEBATCHTYPE(10811);

    private int value;

    MaterialLeadTimeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static MaterialLeadTimeType valueOf(int val) {
        return null;

    }
}
