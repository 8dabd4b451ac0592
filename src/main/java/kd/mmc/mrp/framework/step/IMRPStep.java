package kd.mmc.mrp.framework.step;

import java.util.List;
import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * Call createStepLog before execute, because the abstract bases build their log recorder there.
 */
public interface IMRPStep {

    /**
     * 创建步骤日志
     *
     * @param stepIdx 步骤序号
     * @param percent 执行步骤后的百分比
     */
    public void createStepLog(int stepIdx, int percent);

    /**
     * 执行并更新步骤日志
     */
    public void execute();

    /**
     * 获取子步骤清单
     *
     * @return 子步骤清单
     */
    public List<IMRPSubStep> getSubSteps();

    /**
     * 获取当前步骤名称
     *
     * @param locale 语言
     * @return 步骤名称
     */
    public String getStepDesc(Locale locale);


    /**
     * 设置步骤名称
     * @param stepDescByNodeName 步骤名称
     */
    public default void setStepDescByNodeName(String stepDescByNodeName) {
    }

    /**
     * Defaults to the Chinese name. The abstract bases override this to prefer a node name.
     */
    public default String getStepDesc() {
        return getStepDesc(Locale.CHINESE);
    }

    /**
     * 获取步骤关联的单据名称
     *
     * @return 步骤关联的单据名称
     */
    public default String getAssociateForm() {
        // Empty means no form. AbstractMRPStep writes the form only when it is non-blank and data
        // was processed.
        return "";
    }

    /**
     * 获取上下文提供者
     *
     * @return 上下文提供者
     */
    public IMRPEnvProvider getMRPContext();

    /**
     * 在try finally进行调用
     */
    public default void doFinally() {

    }
}
