/*
 * Maps letter codes to whether a priority level is inherited or recalculated, matching them
 * without regard to case.
 */
package kd.mmc.mrp.model.enums.strategy;

import kd.bos.dataentity.utils.StringUtils;

public enum  PriorityLevelCalcMode {
    INHERIT("A"),
    RECALC("B");

    public String getValue() {
        return value;
    }

    private String value;

    PriorityLevelCalcMode(String value){
        this.value = value;
    }

    /**
     * "a" or "A" gives INHERIT; anything else, including unmatched text, falls back to RECALC.
     */
    public static PriorityLevelCalcMode parse(String value){
        for(PriorityLevelCalcMode mode : PriorityLevelCalcMode.values()){
           if(StringUtils.equalsIgnoreCase(mode.getValue(), value))
               return mode;
        }
        return RECALC;
    }
}
