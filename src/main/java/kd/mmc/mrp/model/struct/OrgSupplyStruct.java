/*
 * Describes a serializable supply rule: a ratio, a BillSupplyStrategy, and the set of material ids
 * it covers, which contains checks.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;

import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;

public class OrgSupplyStruct implements Serializable {
    private static final long serialVersionUID = 1L;

    private BigDecimal ratio;


    /**
     * No default is set here, so it is null until setStrategy runs; it does not fall back to
     * RECEIVE the way BillSupplyStrategy.parseString does.
     */
    private BillSupplyStrategy strategy;

    /**
     * Starts empty, so contains returns false for every id until ids are added.
     */
    private HashSet<String> materialIds = new HashSet<>();

    public BigDecimal getRatio() {
        return ratio;
    }

    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }

    public BillSupplyStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(BillSupplyStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Membership is an exact string match in the HashSet, so ids must use the same form the set
     * was filled with.
     */
    public boolean contains(String materialId){
        return materialIds.contains(materialId);
    }

    public HashSet<String> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(HashSet<String> materialIds) {
        this.materialIds = materialIds;
    }
}
