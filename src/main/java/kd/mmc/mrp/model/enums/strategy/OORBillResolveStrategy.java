/*
 * Maps the letters A and B to ways of resolving OOR bills; parse falls back to REMOVE.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum  OORBillResolveStrategy {

    REMOVE("A"),
    RECORDEXCEPTIONTAG("B");

    private String value;

    OORBillResolveStrategy(String value){
        this.value = value;
    }

    /**
     * Reads the private field directly; the match is case-sensitive, so "b" or null yields REMOVE.
     */
    public static OORBillResolveStrategy parse(String value){
        for(OORBillResolveStrategy s : values()){
            if(s.value.equals(value))
                return s;
        }
        return REMOVE;
    }
}
