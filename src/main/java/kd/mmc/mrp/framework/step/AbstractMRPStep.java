/*
 * Runs one planning step and keeps its progress log up to date. createStepLog must be called
 * first, because it builds the log recorder and writes the step row plus one row per sub-step that
 * execute later updates. execute marks the step running, then runs the subclass body and then
 * every sub-step in list order. On success it marks the step finished unless the body set another
 * status. On any throwable it records a manual-stop or error status with the stack trace and
 * rethrows. Either way, the finally block writes the counts, elapsed minutes and progress, saves
 * the log and calls doFinally.
 */
package kd.mmc.mrp.framework.step;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPUtil;

public abstract class AbstractMRPStep implements IMRPStep {

    protected IMRPEnvProvider ctx;
    /**
     * Stays null until createStepLog assigns it, so every execute call depends on createStepLog
     * having run first.
     */
    protected IMRPExecuteLogRecorder lr;
    /**
     * Set by subclasses; the finally block writes it as the processed-row count, and only a value
     * above zero lets the associated form be logged.
     */
    protected int dataAmount = 0;
    protected int stepIdx = 0;
    /**
     * Progress value passed to createStepLog; it is written to the run log after the step, even
     * when the step fails.
     */
    private int percent = 0;
    protected String stepDesc = null;

    protected AbstractMRPStep(IMRPEnvProvider ctx) {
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
        // A fresh recorder is taken from the context on each call, so repeated calls drop the
        // earlier recorder.
        this.lr = ctx.createLogRecorder();
        this.lr.createStepLog(stepIdx, this.getStepDesc());
        List<IMRPSubStep> subs = this.getSubSteps();
        if (subs != null) {
            for (int i = 0; i < subs.size(); i++) {
                IMRPSubStep sub = subs.get(i);
                // The row index i must match the index that executeWithSubs uses later, so
                // getSubSteps has to return sub-steps in the same order on both calls.
                lr.createSubStepLog(i, sub.getDesc(), stepIdx);
            }
        }
    }

    @Override
    public final void execute() {
            long start = System.currentTimeMillis();
            try {
                lr.updateStepLog("entryresult", MRPExecuteStatus.RUNNING.getAlias());
                try {
                    executeWithSubs();
                } catch (Throwable e) {
                    MRPExecuteStatus status = MRPExecuteStatus.ERROR_STOP;
                    if (e instanceof MRPManuStopException) {
                        status = MRPExecuteStatus.MANU_STOP;
                    }
                    // A thrown MRPManuStopException is logged as a manual stop, and any other
                    // throwable as an error stop.
                    lr.updateStepLog("entryresult", status.getAlias());
                    lr.updateStepLog("entrydetailmsg_tag", MRPUtil.getStackTrace(e));
                    throw e;
                }
                // 如果当前步骤的执行结果未被设置,则默认是执行成功.
                String status = lr.getLogEntryStatus();
                // A status the step body already set, for example a warning, is kept; only an
                // empty status or one still marked running becomes finished.
                if (status == null || status.isEmpty()
                    || status.equalsIgnoreCase(MRPExecuteStatus.RUNNING.getAlias()))
                    lr.updateStepLog("entryresult", MRPExecuteStatus.FINISHED.getAlias());
            } finally {
                lr.updateStepLog("entryprocessdata", dataAmount);
                String associateForm = getAssociateForm();
                // The default getAssociateForm returns an empty string, so nothing is written
                // unless a subclass names a form and rows were processed.
                if (dataAmount > 0 && StringUtils.isNotBlank(associateForm))
                    lr.updateStepLog("associateform", associateForm);
                // Elapsed milliseconds are converted to minutes, so 90,000 ms is logged as 90 / 60
                // = 1.5.
                double end = (System.currentTimeMillis() - start) / 1000d / 60d;
                lr.updateStepLog("entryoperatmin", end);
                lr.updateRunLog("calculatepro", percent);
                lr.saveStepLog(true);
                // Runs last, after the log is saved, and also when the step threw.
                doFinally();
            }
    }

    /**
     * Sub-steps start only after innerExecute returns normally, and an exception in one of them
     * skips the rest. Each sub-step's data amount goes to sub-step row i, and the step-level
     * dataAmount is left unchanged.
     */
    private void executeWithSubs() {
        innerExecute();
        List<IMRPSubStep> subs = getSubSteps();
        if (subs != null) {
            for (int i = 0; i < subs.size(); i++) {
                IMRPSubStep sub = subs.get(i);
                IMRPResult result = sub.execute();
                lr.updateSubStepLog(i, "entryprocessdata", result.getDataAmount());
            }
        }
    }

    abstract protected void innerExecute();

    @Override
    public List<IMRPSubStep> getSubSteps() {
        // With the default null, no sub-step rows are created and none run.
        return null;
    }

    @Override
    public void setStepDescByNodeName(String nodeName) {
        this.stepDesc = nodeName;
    }

    @Override
    public String getStepDesc() {
        // The locale-based description is always computed, but the name set by
        // setStepDescByNodeName wins when it is present.
        String fixedStepDesc = getStepDesc(Locale.CHINESE);
        return null == this.stepDesc ? fixedStepDesc : this.stepDesc;
    }
}
