/*
 * Maps the one-letter split codes C, A and B to constants; parseString resolves unknown codes to
 * NONE.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum BillSplitStrategy {
    /**
     * 不拆分保持原单
     */
    NONE("C"),
    WHOLE("A"),
    PART("B");

    private String value;

    BillSplitStrategy(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }
    /**
     * Matching is exact and case-sensitive, so "a" and null both fall through to NONE rather than
     * WHOLE.
     */
    public static BillSplitStrategy parseString(String value){
        for(BillSplitStrategy s : BillSplitStrategy.values()){
            if(s.getValue().equals(value))
                return s;
        }
        return NONE;
    }
}
