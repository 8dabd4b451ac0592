/*
 * Codes a plan's scope by letter: "A" for all plan codes, "B" for customised codes and "C" for a
 * chosen subset.
 */
package kd.mmc.mrp.model.enums;

public enum  PlanTag {

    COMMON("A"), // 普通计划编码（全量）
    CUSTOM("B"), // 定制化计划编码
    CHOOSE("C") // 部分计划编码
    ;

    private String value;

    PlanTag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
