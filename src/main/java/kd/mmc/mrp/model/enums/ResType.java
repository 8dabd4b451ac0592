package kd.mmc.mrp.model.enums;

/**
 * 资源类型
 */
public enum ResType {
    /**
     * No stored code; any persisted form would rely on the constant name or ordinal.
     */
    BOM,    // BOM类型资源
    REQUIRE,  // 需求类型资源
    SUPPLY,  // 供给类型资源
    RESERVE // 预留类型资源
}
