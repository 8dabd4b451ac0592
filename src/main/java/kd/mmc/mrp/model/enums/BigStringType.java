/*
 * Maps each kind of long-text setting, whether a filter formula or the plan-definition XML, to the
 * int code it is stored under, and maps a code back to its constant.
 */
package kd.mmc.mrp.model.enums;

public enum BigStringType {
    BOM_FORMULA(0),     // BOM列表过滤公式
    REQUIREMENT_FORMULA(1), // 需求列表过滤公式
    SUPPLYMENT_FORMULA(2),  // 供给列表过滤公式
    BALANCE_FORMULA(3), // 平衡过滤公式
    PLANDEFINESETTINGS__XML(4), // 计划定义设置XML
    PRIORITYTABLEFOTMAL__FORMULA(5), // 优先级过滤公式
    RESRELATION_FORMULA(6); // 资源关系的过滤公式
    private int value;

    BigStringType(int value){
        this.value = value;
    }
    public int getValue(){
        return this.value;
    }
    /**
     * Searches every constant in order for a matching code and returns null when none matches (for
     * example 7), so callers must check the result.
     */
    public static BigStringType parseInt(int value){
        for (BigStringType type :BigStringType.values()) {
            if(value == type.getValue())
                return type;
        }
        return null;
    }
}
