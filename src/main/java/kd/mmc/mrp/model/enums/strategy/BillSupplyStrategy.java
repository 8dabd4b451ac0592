/*
 * Maps the one-letter supply codes A, B and C to constants; parseString falls back to RECEIVE.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum BillSupplyStrategy  {
    RECEIVE("A"),
    TRANSFER("B"),
    INVENTORY("C");

    private String value;

    BillSupplyStrategy(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Case-sensitive exact match; null or an unknown letter such as "D" returns RECEIVE.
     */
    public static BillSupplyStrategy parseString(String value){
        for(BillSupplyStrategy s : BillSupplyStrategy.values()){
            if(s.value.equals(value))
                return s;
        }
        return RECEIVE;
    }


}
