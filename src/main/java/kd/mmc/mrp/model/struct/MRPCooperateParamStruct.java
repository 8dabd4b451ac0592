/*
 * Bundles the inputs for MRP cooperation: the requiring org id, a material attribute string and
 * two flags for inner cooperation and order creation.
 */
package kd.mmc.mrp.model.struct;

public class MRPCooperateParamStruct {
    /**
     * A boxed Long, so it is null after the no-arg constructor; unboxing it without a check would
     * throw.
     */
    private Long requireOrg;

    private String materialAttr;

    private boolean isInnerCooperate;

    private boolean isCreateOrder;

    /**
     * Leaves requireOrg and materialAttr null and both flags false until setters run.
     */
    public MRPCooperateParamStruct() {
    }

    /**
     * Parameters are stored in order: org, attribute, inner cooperation flag, then create-order
     * flag.
     */
    public MRPCooperateParamStruct(Long requireOrg, String materialAttr, boolean isInnerCooperate, boolean isCreateOrder) {
        this.requireOrg = requireOrg;
        this.materialAttr = materialAttr;
        this.isInnerCooperate = isInnerCooperate;
        this.isCreateOrder = isCreateOrder;
    }

    public Long getRequireOrg() {
        return requireOrg;
    }

    public void setRequireOrg(Long requireOrg) {
        this.requireOrg = requireOrg;
    }

    public String getMaterialAttr() {
        return materialAttr;
    }

    public void setMaterialAttr(String materialAttr) {
        this.materialAttr = materialAttr;
    }

    public boolean isInnerCooperate() {
        return isInnerCooperate;
    }

    public void setInnerCooperate(boolean innerCooperate) {
        isInnerCooperate = innerCooperate;
    }

    public boolean isCreateOrder() {
        return isCreateOrder;
    }

    public void setCreateOrder(boolean createOrder) {
        isCreateOrder = createOrder;
    }
}
