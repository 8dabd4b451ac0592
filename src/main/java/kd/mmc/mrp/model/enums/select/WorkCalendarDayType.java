/*
 * Codes a work-calendar day as a workday, half workday, holiday or rest day, using int codes 1 to
 * 4 with a strict reverse lookup.
 */
package kd.mmc.mrp.model.enums.select;

import kd.bos.exception.KDBizException;

public enum WorkCalendarDayType {
    WORKDAY(1),      // 工作日
    HALFWORKDAY(2),  // 半工作日
    HOLIDAY(3),      // 节假日
    RESTDAY(4);      // 休息日

    private int value;

    WorkCalendarDayType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Adds an int overload beside the built-in valueOf(String). Any code outside 1 to 4, for
     * example 0, throws KDBizException with the enum class name and the value instead of returning
     * null.
     */
    public static WorkCalendarDayType valueOf(int dt) {
        switch (dt) {
            case 1:
                return WORKDAY;
            case 2:
                return HALFWORKDAY;
            case 3:
                return HOLIDAY;
            case 4:
                return RESTDAY;
            default:
                throw new KDBizException(String.format("unknown enum[%s] value: %d", WorkCalendarDayType.class.getName(), dt));
        }
    }


}
