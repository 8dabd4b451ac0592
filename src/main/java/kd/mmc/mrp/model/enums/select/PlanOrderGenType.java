/*
 * Codes whether a plan order was entered by hand ("A") or generated automatically ("B").
 */
package kd.mmc.mrp.model.enums.select;

/**
 * 生成计划类型枚举
 */

public enum PlanOrderGenType {

    MANUCREATE("A"), // 人工录入
    CALCCREATE("B"); // 自动生成

    private String value;

    PlanOrderGenType(String value) {
        this.value = value;
    }

    public String getValue(){
        return this.value;
    }
}
