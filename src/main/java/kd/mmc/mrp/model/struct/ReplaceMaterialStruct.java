/*
 * Describes one material in a replacement group: priority, material id, auxiliary property id, the
 * original require row, and a map of replacing rows keyed by string. clone gives a copy whose map
 * can be changed on its own while the row objects stay shared.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.HashMap;

import kd.mmc.mrp.model.table.RequireRowData;

public class ReplaceMaterialStruct implements Serializable,Cloneable{
    private static final long serialVersionUID = 1L;

    /**
     * 优先级
     */
    private Integer priority;
    /**
     * 物料内码
     */
    private String material;
    /**
     * 物料辅助属性ID
     */
    private Long materialAuxproperty = 0L;
    /**
     * 参与计算的原物料需求值
     */
    private RequireRowData requireRowData;

    /**
     * 替代物料集合
     */
    private HashMap<String, RequireRowData> repMaterials;

    /**
     * The row is shared, not copied, by both the constructor and clone.
     */
    public RequireRowData getRequireRowData() {
        return requireRowData;
    }

    public void setRequireRowData(RequireRowData requireRowData) {
        this.requireRowData = requireRowData;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }


    /**
     * Returns the live map, which may be null after the no-arg constructor.
     */
    public HashMap<String, RequireRowData> getRepMaterials() {
        return repMaterials;
    }

    public void setRepMaterials(HashMap<String, RequireRowData> repMaterials) {
        this.repMaterials = repMaterials;
    }

    /**
     * Defaults to 0L rather than null, so reading it after the no-arg constructor is safe to
     * unbox.
     */
    public Long getMaterialAuxproperty() {
        return materialAuxproperty;
    }

    public void setMaterialAuxproperty(Long materialAuxproperty) {
        this.materialAuxproperty = materialAuxproperty;
    }

    /**
     * Stores every argument as given, with no copying or null checks.
     */
    public ReplaceMaterialStruct(Integer priority, String material, Long materialAuxproperty, RequireRowData requireRowData, HashMap<String, RequireRowData> repMaterials){
        this.priority=priority;
        this.material=material;
        this.materialAuxproperty=materialAuxproperty;
        this.requireRowData=requireRowData;
        this.repMaterials=repMaterials;
    }

    /**
     * Leaves priority, material, requireRowData and repMaterials null; only materialAuxproperty
     * starts at 0L.
     */
    public ReplaceMaterialStruct(){
    }

    /**
     * Builds a new instance instead of calling super.clone. The map is copied one level deep:
     * adding key "X" to the clone's map leaves the original's map alone, but changing a
     * RequireRowData in either one is seen by both, as is changing requireRowData itself.
     */
    @Override
    public ReplaceMaterialStruct clone() {
        return new ReplaceMaterialStruct(
                this.priority,
                this.material,
                this.materialAuxproperty,
                this.requireRowData,
                this.repMaterials == null?null:new HashMap<>(this.repMaterials)
        );
    }
}
