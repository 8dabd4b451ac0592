/*
 * Lists the states of an MRP run, each with a stored letter code and a multi-language display
 * name. RUNNING uses "D", while the finished and stopped states use "A" to "C", so the order of
 * the letters does not follow the order of declaration.
 */
package kd.mmc.mrp.model.enums.status;

import kd.mmc.mrp.common.enums.MultiLangEnumBridge;

/**
 * MRP执行状态
 */
public enum MRPExecuteStatus {

    RUNNING("D", new MultiLangEnumBridge("运行中", "MRPExecuteStatus_0", "mmc-mrp-mservice")),
    FINISHED("A", new MultiLangEnumBridge("已完成", "MRPExecuteStatus_1", "mmc-mrp-mservice")),
    ERROR_STOP("B", new MultiLangEnumBridge("异常终止", "MRPExecuteStatus_2", "mmc-mrp-mservice")),
    MANU_STOP("C", new MultiLangEnumBridge("手工终止", "MRPExecuteStatus_3", "mmc-mrp-mservice")),
    ;

    private String value;
    private MultiLangEnumBridge alias;

    MRPExecuteStatus(String value, MultiLangEnumBridge alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Resolves the display text through the bridge on each call instead of keeping a string in the
     * constant.
     */
    public String getAlias() {
        return alias.loadKDString();
    }
}
