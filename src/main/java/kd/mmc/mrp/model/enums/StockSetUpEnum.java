/*
 * Codes which warehouses to use as a digit string: "1" for all warehouses, "2" for MRP warehouses
 * only and "3" for non-MRP warehouses only.
 */
package kd.mmc.mrp.model.enums;

/**
 * 仓库设置类型
 */
public enum StockSetUpEnum {
    ALL_WAREHOUSE("1"), // 所有仓库数据
    IS_MRP_WAREHOUSE("2"), // MRP仓库
    IS_NOT_MRP_WAREHOUSE("3"); // 非MRP仓库

    private String value;

    StockSetUpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
