/*
 * Gives a planning step the same logging lifecycle as AbstractMRPStep, but uses PLS statuses,
 * never runs or logs sub-steps, and writes no associated form. A PLSWarnException is logged as a
 * warning with its message and is not rethrown. Because the status is then no longer running, the
 * later finished check keeps the warning. Other throwables are logged as a manual or error stop
 * and rethrown after the finally block saves the log.
 */
package kd.mmc.mrp.framework.step;

import java.util.List;
import java.util.Locale;

import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.exception.PLSWarnException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.status.PLSExecuteStatus;
import kd.mmc.mrp.utils.MRPUtil;

public abstract class AbstractPLSStep implements IMRPStep {

    protected IMRPEnvProvider ctx;
    protected IMRPExecuteLogRecorder lr;
    protected int dataAmount = 0;
    protected int stepIdx = 0;
    private int percent = 0;
    protected String stepDesc = null;

    protected AbstractPLSStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    @Override
    public IMRPEnvProvider getMRPContext() {
        return this.ctx;
    }

    @Override
    public final void createStepLog(int stepIdx, int percent) {
        this.stepIdx = stepIdx;
        this.percent = percent;
        this.lr = ctx.createLogRecorder();
        // No sub-step rows are created here, even if getSubSteps is overridden.
        this.lr.createStepLog(stepIdx, this.getStepDesc());
    }

    @Override
    public final void execute() {
        long start = System.currentTimeMillis();
        try {
            this.lr.updateStepLog("entryresult", PLSExecuteStatus.RUNNING.getAlias());
            try {
                // Only the subclass body runs; execute never calls getSubSteps.
                innerExecute();
            } catch (Throwable e) {
                PLSExecuteStatus status = PLSExecuteStatus.ERROR_STOP;
                if (e instanceof MRPManuStopException) {
                    status = PLSExecuteStatus.MANU_STOP;

                }

                // A warning stores its message in both detail fields, and execution then falls
                // through to the status check instead of failing the step.
                if (e instanceof PLSWarnException) {
                    lr.updateStepLog("entryresult", PLSExecuteStatus.WARN.getAlias());
                    lr.updateStepLog("entrydetailmsg", e.getMessage());
                    lr.updateStepLog("entrydetailmsg_tag", e.getMessage());
                } else {
                    lr.updateStepLog("entryresult", status.getAlias());
                    lr.updateStepLog("entrydetailmsg_tag", MRPUtil.getStackTrace(e));
                    // The stack trace is recorded only for non-warning throwables, which are
                    // rethrown so the caller sees the failure.
                    throw e;
                }
            }
            // 如果当前步骤的执行结果未被设置,则默认是执行成功.
            String status = lr.getLogEntryStatus();
            if (status == null || status.isEmpty() || status.equalsIgnoreCase(PLSExecuteStatus.RUNNING.getAlias()))
                lr.updateStepLog("entryresult", PLSExecuteStatus.FINISHED.getAlias());
        } finally {
            lr.updateStepLog("entryprocessdata", dataAmount);
            // Same minutes conversion as the MRP step: 30,000 ms gives 0.5.
            double end = (System.currentTimeMillis() - start) / 1000d / 60d;
            lr.updateStepLog("entryoperatmin", end);
            lr.updateRunLog("calculatepro", percent);
            lr.saveStepLog(true);
            doFinally();
        }
    }

    abstract protected void innerExecute();

    @Override
    public List<IMRPSubStep> getSubSteps() {
        return null;
    }

    @Override
    public void setStepDescByNodeName(String nodeName) {
        this.stepDesc = nodeName;
    }

    @Override
    public String getStepDesc() {
        String fixedStepDesc = getStepDesc(Locale.CHINESE);
        return null == this.stepDesc ? fixedStepDesc : this.stepDesc;
    }
}
