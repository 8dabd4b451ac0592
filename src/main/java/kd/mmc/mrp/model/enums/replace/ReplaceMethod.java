/*
 * Distinguishes a replacement material ("A") from a substitute material ("B").
 */
package kd.mmc.mrp.model.enums.replace;

/**
 * 替代或顶替枚举定义
 */
public enum ReplaceMethod {
    REPLACE("A"),   // 替代料
    SUBSTITUTE("B");   // 顶替料

    private String value;

    ReplaceMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Any unmatched or null value yields REPLACE, which is the same result that "A" gives.
     */
    public static ReplaceMethod parseString(String value) {
        for (ReplaceMethod s: ReplaceMethod.values()) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        return REPLACE;
    }
}
