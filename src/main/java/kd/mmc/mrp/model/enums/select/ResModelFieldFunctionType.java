/*
 * Classifies a resource-model field by letter as a measure field ("A"), an organisation field
 * ("B") or a value field ("C").
 */
package kd.mmc.mrp.model.enums.select;

/**
 * 资源模型字段功能类型
 */
public enum ResModelFieldFunctionType {

    METRICS("A"),    // 度量字段
    ORGUNIT("B"),    // 组织字段
    VALUE("C"); // 值字段

    private String value;

    ResModelFieldFunctionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Unknown or null codes become VALUE, so a field without a recognised function code is handled
     * as a value field.
     */
    public static ResModelFieldFunctionType parseString(String value) {
        for (ResModelFieldFunctionType t: ResModelFieldFunctionType.values()) {
            if (t.getValue().equals(value)) {
                return t;
            }
        }
        return VALUE;
    }
}
