/*
 * Holds one inventory supply entry as a serializable bean: a ratio and priority, a map of
 * MaterialStruct keyed by string, a list of warehouse entries, and optional center warehouse and
 * location ids. The getters hand out the live collections, so callers that fill them through
 * getMaterials or getInvWareHouses change this object directly.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InvSupplyStruct implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until set; it has no default, unlike the collections.
     */
    private BigDecimal ratio;

    private BigDecimal priority;

    //物料列表
    private HashMap<String,MaterialStruct> materials = new HashMap<>();

    /**
     * Starts as an empty list, so callers can add to it without a null check unless a setter has
     * put in null.
     */
    private List<InvWareHouseStruct> invWareHouses = new ArrayList<>();


    /**
     * The flag and the two id strings are set independently; nothing here keeps centerWarehouseId
     * non-null when the flag is true, so readers should check both.
     */
    private boolean isContainsCenterWarehouse = false;
    private String centerWarehouseId;
    private String centerLocationId;

    /**
     * Returns the backing map itself, not a copy.
     */
    public HashMap<String, MaterialStruct> getMaterials() {
        return materials;
    }

    /**
     * Replaces the map reference; the new map is shared with the caller afterwards.
     */
    public void setMaterials(HashMap<String, MaterialStruct> materials) {
        this.materials = materials;
    }

    public BigDecimal getRatio() {
        return ratio;
    }

    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }

    public BigDecimal getPriority() {
        return priority;
    }

    public void setPriority(BigDecimal priority) {
        this.priority = priority;
    }

    public List<InvWareHouseStruct> getInvWareHouses() {
        return invWareHouses;
    }

    public void setInvWareHouses(List<InvWareHouseStruct> invWareHouses) {
        this.invWareHouses = invWareHouses;
    }

    public boolean isContainsCenterWarehouse() {
        return isContainsCenterWarehouse;
    }

    public void setContainsCenterWarehouse(boolean containsCenterWarehouse) {
        isContainsCenterWarehouse = containsCenterWarehouse;
    }

    public String getCenterWarehouseId() {
        return centerWarehouseId;
    }

    public void setCenterWarehouseId(String centerWarehouseId) {
        this.centerWarehouseId = centerWarehouseId;
    }

    public String getCenterLocationId() {
        return centerLocationId;
    }

    public void setCenterLocationId(String centerLocationId) {
        this.centerLocationId = centerLocationId;
    }
}
