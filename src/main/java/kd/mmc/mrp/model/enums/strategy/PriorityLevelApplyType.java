/*
 * Maps letter codes to the way a priority level is applied, matching them without regard to case.
 */
package kd.mmc.mrp.model.enums.strategy;

import kd.bos.dataentity.utils.StringUtils;

public enum PriorityLevelApplyType {
    DYNAMIC("B"),
    REQUIREDATE("A");

    private String value;

    PriorityLevelApplyType(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Uses StringUtils.equalsIgnoreCase, so "a" gives REQUIREDATE; any other input falls back to
     * DYNAMIC even though DYNAMIC is listed first.
     */
    public static PriorityLevelApplyType parse(String value){
        for(PriorityLevelApplyType type : PriorityLevelApplyType.values()){
            if(StringUtils.equalsIgnoreCase(type.getValue(), value))
                return type;
        }
        return DYNAMIC;
    }


}
