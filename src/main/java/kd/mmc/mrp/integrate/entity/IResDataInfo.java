package kd.mmc.mrp.integrate.entity;

/**
 * Ids that link one resource record to its requirement, supply, BOM and R2S records.
 */
public interface IResDataInfo {

    /**
     * 获取资源需求id
     * 
     * @return long
     */
    long getRequireResId();

    /**
     * 获取资源供应id
     * 
     * @return long
     */
    long getSupplyResId();

    /**
     * 获取bomId
     * 
     * @return long
     */
    long getBomResId();

    /**
     * 获取R2S的id
     * 
     * @return long
     */
    long getR2STransId();
}
