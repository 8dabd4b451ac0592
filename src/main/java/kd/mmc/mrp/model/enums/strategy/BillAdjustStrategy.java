/*
 * Lists work order adjustment strategies, each with an int code and a localized display name from
 * MultiLangEnumBridge; parseInt turns a stored code back into a constant and falls back to NONE.
 */
package kd.mmc.mrp.model.enums.strategy;

import kd.mmc.mrp.common.enums.MultiLangEnumBridge;

/**
 * 工单调整策略
 */
public enum BillAdjustStrategy {

    /**
     * Codes step by 5, with CANCEL at 1000, so they differ from the ordinals; the resource key
     * suffixes _0 to _5 follow declaration order, not the code.
     */
    NONE(0, new MultiLangEnumBridge("不调整", BillAdjustStrategy.class.getSimpleName() + "_0", "mmc-mrp-mservice")),
    ADVANCE(5, new MultiLangEnumBridge("建议提前", BillAdjustStrategy.class.getSimpleName() + "_1", "mmc-mrp-mservice")),
    ADVANCE_OCCUPY(10, new MultiLangEnumBridge("提前占用", BillAdjustStrategy.class.getSimpleName() + "_2", "mmc-mrp-mservice")),
    DELAY(15, new MultiLangEnumBridge("建议延后", BillAdjustStrategy.class.getSimpleName() + "_3", "mmc-mrp-mservice")),
    DELAY_OCCUPY(20, new MultiLangEnumBridge("延后占用", BillAdjustStrategy.class.getSimpleName() + "_4", "mmc-mrp-mservice")),
    CANCEL(1000, new MultiLangEnumBridge("建议取消", BillAdjustStrategy.class.getSimpleName() + "_5", "mmc-mrp-mservice"));

    private int value;
    private MultiLangEnumBridge alias;

    BillAdjustStrategy(int value, MultiLangEnumBridge alias){
        this.value = value;
        this.alias = alias;
    }

    public int getValue() {
        return value;
    }

    /**
     * Resolves the localized text on every call through the bridge, so the result follows the
     * current language rather than a cached string.
     */
    public String getAlias() {
        return alias.loadKDString();
    }

    /**
     * Scans values() linearly; any unmatched code such as 7 or -1 becomes NONE, so an unknown
     * stored code is treated the same as no adjustment.
     */
    public static BillAdjustStrategy parseInt(int value){
        for(BillAdjustStrategy s : BillAdjustStrategy.values()){
            if(s.getValue() == value)
                return s;
        }
        return NONE;
    }
}
