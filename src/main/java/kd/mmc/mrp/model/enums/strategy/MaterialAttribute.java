/*
 * Lists material attributes, each with an int code from 10010 to 10070 in steps of 10 and a
 * localized name; valueOf(int) resolves stored codes and falls back to OTHER.
 */
package kd.mmc.mrp.model.enums.strategy;

import kd.mmc.mrp.common.enums.MultiLangEnumBridge;

public enum MaterialAttribute {
    /**
     * 规划件
     */
    SCHEDULEPART(10010, new MultiLangEnumBridge("规划件", MaterialAttribute.class.getSimpleName() + "_0", "mmc-mrp-mservice")),
    /**
     * 虚拟件
     */
    PHANTOMPART(10020, new MultiLangEnumBridge("虚拟件", MaterialAttribute.class.getSimpleName() + "_1", "mmc-mrp-mservice")),
    /**
     * 自制件
     */
    FABRICATEDPART(10030, new MultiLangEnumBridge("自制件", MaterialAttribute.class.getSimpleName() + "_2", "mmc-mrp-mservice")),
    /**
     * 外购件
     */
    PURCHASEDPART(10040, new MultiLangEnumBridge("外购件", MaterialAttribute.class.getSimpleName() + "_3", "mmc-mrp-mservice")),
    /**
     * 外协件
     */
    EXTERNALPROCESSINPART(10050, new MultiLangEnumBridge("外协件", MaterialAttribute.class.getSimpleName() + "_4", "mmc-mrp-mservice")),
    /**
     * 内协件
     */
    STORAGEPART(10060, new MultiLangEnumBridge("内协件", MaterialAttribute.class.getSimpleName() + "_5", "mmc-mrp-mservice")),
    /**
     * OTHER also serves as the fallback in valueOf(int), so an unrecognized code reads as this
     * attribute rather than null.
     */
    OTHER(10070, new MultiLangEnumBridge("其他", MaterialAttribute.class.getSimpleName() + "_6", "mmc-mrp-mservice"));

    private int value;
    private MultiLangEnumBridge alias;

    MaterialAttribute(int value, MultiLangEnumBridge alias) {
        this.value = value;
        this.alias = alias;
    }

    public int getValue() {
        return value;
    }

    /**
     * Loads the localized label through the bridge each time it is called.
     */
    public String getAlias() {
        return alias.loadKDString();
    }

    /**
     * Overloads the built-in valueOf(String); a linear scan matches the int code, so 10030 gives
     * FABRICATEDPART and 10075 gives OTHER.
     */
    public static MaterialAttribute valueOf(int value) {
        for (MaterialAttribute attr : MaterialAttribute.values()) {
            if (value == attr.getValue()) {
                return attr;
            }
        }
        return OTHER;
    }
}
