/*
 * Codes the lead time as fixed ("A") or dynamic ("B"); only the mapping from constant to letter is
 * provided.
 */
package kd.mmc.mrp.model.enums.select;

/**
 * 提前期类型枚举
 */

public enum LeadType {

    FIXED("A"),  // 固定提前期
    DYNAMIC("B");   // 动态提前期

    private String value;

    LeadType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
