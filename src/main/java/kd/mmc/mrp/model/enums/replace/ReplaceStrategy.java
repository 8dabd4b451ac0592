/*
 * Codes the replacement strategy as a four-digit string: whole-bill groups, split-bill groups,
 * whole-bill first with the remaining shortage replaced in registration order, or a manual choice.
 */
package kd.mmc.mrp.model.enums.replace;

/**
 * 替代策略
 */
public enum ReplaceStrategy {
    WHOLE("1001"),          // 整单替代，使用整单替代组
    MIX("1002"),            // 拆单替代，使用拆单替代组
    WHOLE_AND_MIX("1003"),  // 混合替代（先按整单进行判断并替代，剩余缺料按注册顺序进行逐一替代）
    MANUAL("1004");         // 手工选择替代

    private String value;

    ReplaceStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Falls back to WHOLE for unknown or null codes; for example, "1005" parses as WHOLE.
     */
    public static ReplaceStrategy parseString(String value) {
        for (ReplaceStrategy s: ReplaceStrategy.values()) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        return WHOLE;
    }
}
