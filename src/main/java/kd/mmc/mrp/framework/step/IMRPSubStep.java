package kd.mmc.mrp.framework.step;

/**
 * AbstractMRPStep runs these in list order after the main step. execute must not return null.
 */
public interface IMRPSubStep {
    /**
     * 执行子步骤逻辑.
     *
     * @return 子步骤的执行结果.
     */
    public IMRPResult execute();

    /**
     * 获取子步骤的介绍.
     *
     * @return 子步骤的介绍.
     */
    public String getDesc();
}
