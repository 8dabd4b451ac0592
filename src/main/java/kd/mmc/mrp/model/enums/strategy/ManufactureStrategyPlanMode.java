/*
 * Lists manufacturing plan modes and parses them from text by constant name.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum ManufactureStrategyPlanMode {
    MTS, MTO, ATO, ETO, STO;

    /**
     * Compares against name() ignoring case, so "mto" gives MTO; null or unknown text gives MTS.
     */
    public static ManufactureStrategyPlanMode parseValue(String txt){
        for(ManufactureStrategyPlanMode mode : ManufactureStrategyPlanMode.values()){
            if(mode.name().equalsIgnoreCase(txt))
                return mode;
        }
        return  MTS;
    }
}
