/*
 * Lists the adjustments and exceptions an MRP calculation can record, each with an int code. Codes
 * are grouped by tens: 10–21 cover past-time cases, 60–64 order adjustments and 80–83 supply
 * adjustments, and 99 means no adjustment is needed.
 */
package kd.mmc.mrp.model.enums;

/**
 * MRP计算过程中异常定义
 */

public enum CalcException {
    NEWORDER_PASTTIME(10),  // 新排计划与过去时调整
    PASTTIME(11),   // 过去时调整
    NEWORDER_PASTTIMEF(20), // 新排计划与过去时补调
    PASTTIMEF(21),  // 过去时补调
    NOTEXIST_BOM(30),   // BOM不存在
    OVER_MAXSTOCK(40),  // 超库存上限
    LOWER_SAFESTOCK(41),    // 低于安全库存
    REPLACE_AJUST(50),  // 替代调整
    ADVANCE_AJUST(60),  // 提前调整
    DELAY_AJUST(61),    // 延期调整
    CANCLE_AJUST(62),   // 取消调整
    REPLAN_AJUST(63),   // 重新计划调整
    SUGGESTTING_CHANGED(64),   // 变更建议调整
    NEWORDER_AJUST(70), // 新排供给调整
    PURNOUNQTY(71),
    PUR_CREATECHANGE(72),   // 生成采购变更单
    PUR_UPDATEOLDBILLQTY(73),   // 扣减旧单数量
    STOCK_SUPLUS_AJUST(80),     // 库存剩余调整
    SUPPLY_CURRENT_PERIOD_AJUST(81),    // 供给当期调整
    SUPPLY_ADVANCE_AJUST(82), // 供给提前调整
    SUPPLY_DELAY_AJUST(83), // 供给延期调整
    NONE(99)    // 无需调整
    ;
    private int value;

    CalcException(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the constant whose code equals value, or null when nothing matches; for example, 12
     * and 42 both return null.
     */
    public static CalcException parseInt(int value) {
        for (CalcException exp: CalcException.values()) {
            if (value == exp.getValue()) {
                return exp;
            }
        }
        return null;
    }
}
