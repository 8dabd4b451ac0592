/*
 * Holds one replacement case: the strategy and method strings, the material id, the require row
 * being replaced and the list of replacing rows. It has the same strategy and method fields as
 * ReplaceStruct, but the replacing rows are kept as a flat list of RequireRowData.
 */
package kd.mmc.mrp.model.struct;

import java.util.List;

import kd.mmc.mrp.model.table.RequireRowData;

public class ReplaceData {
    /**
     * 替代策略
     */
    private String replaceStra;
    /**
     * 替代方式
     */
    private String replaceMethod;
    /**
     * 物料内码
     */
    private String material;
    /**
     * 参与替代的需求
     */
    private RequireRowData requireRowData;
    /**
     * 替代需求
     */
    private List<RequireRowData> dataList;

    public String getReplaceStra() {
        return replaceStra;
    }

    public void setReplaceStra(String replaceStra) {
        this.replaceStra = replaceStra;
    }

    public String getReplaceMethod() {
        return replaceMethod;
    }

    public void setReplaceMethod(String replaceMethod) {
        this.replaceMethod = replaceMethod;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    /**
     * Returns the stored reference, so changes to the row are seen by every holder.
     */
    public RequireRowData getRequireRowData() {
        return requireRowData;
    }

    public void setRequireRowData(RequireRowData requireRowData) {
        this.requireRowData = requireRowData;
    }

    /**
     * May be null, since no list is created by default.
     */
    public List<RequireRowData> getDataList() {
        return dataList;
    }

    /**
     * Keeps the caller's list itself; later changes to that list are seen here.
     */
    public void setDataList(List<RequireRowData> dataList) {
        this.dataList = dataList;
    }
}
