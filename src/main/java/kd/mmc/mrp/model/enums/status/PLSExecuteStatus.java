/*
 * Lists the states of a PLS run, each with a letter code and a multi-language display name. It
 * uses the same four codes as the MRP run states and adds WARN with code "E".
 */
package kd.mmc.mrp.model.enums.status;

import kd.mmc.mrp.common.enums.MultiLangEnumBridge;

/**
 * PLS执行状态
 */
public enum PLSExecuteStatus {

    RUNNING("D", new MultiLangEnumBridge("运行中", "PLSExecuteStatus_0", "mmc-mrp-mservice")),
    FINISHED("A", new MultiLangEnumBridge("已完成", "PLSExecuteStatus_1", "mmc-mrp-mservice")),
    ERROR_STOP("B", new MultiLangEnumBridge("异常终止", "PLSExecuteStatus_2", "mmc-mrp-mservice")),
    MANU_STOP("C", new MultiLangEnumBridge("手工终止", "PLSExecuteStatus_3", "mmc-mrp-mservice")),
    WARN("E", new MultiLangEnumBridge("警告", "PLSExecuteStatus_4", "mmc-mrp-mservice")),
    ;

    private String value;
    private MultiLangEnumBridge alias;

    PLSExecuteStatus(String value, MultiLangEnumBridge alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Resolves the display text through the bridge on each call; this enum has no lookup from a
     * code to a constant.
     */
    public String getAlias() {
        return alias.loadKDString();
    }
}
