/*
 * Deletes per-run control queues through the mmc dynamic queue manager for MRP runs listed in
 * mrp_caculate_log. clearUnRelatedQueues stores the day span and then runs the cleanup either on
 * the caller's thread or once on a pool thread that carries the request context, by way of run.
 * The cleanup makes two independent passes, and each matching row's mrpid and machineid are handed
 * to mqDelete.
 */
package kd.mmc.mrp.framework.mq.rabbit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPUtil;

public class RabbitMQEnvProvider implements Runnable {

	private static final Log logger = LogFactory.getLog(RabbitMQEnvProvider.class);

	/**
	 * Sets how far back the second pass reaches. Every clearUnRelatedQueues call overwrites it; if
	 * run is called directly, it stays at 10.
	 */
	private int mqClearDaySpan = 10;

	/**
	 * When isInNewThread is false, this returns only after both passes have finished; when it is
	 * true, it returns at once.
	 */
	public void clearUnRelatedQueues(int mqClearDaySpan, boolean isInNewThread) {
		this.mqClearDaySpan = mqClearDaySpan;
		if (isInNewThread) {
			ThreadPools.executeOnceIncludeRequestContext("MRP-Ctrl-Queue-Clear", this);
		} else {
			this.newClearMethod();
		}
	}

	@Override
	public void run() {
		this.newClearMethod();
	}
	
	/**
	 * mq队列清除方法
	 */
	protected void newClearMethod() {
		ORM orm = ORM.create();
		SimpleDateFormat format = MRPUtil.createSimpleDateFormat();
		long today;
		long before;
		try {
			// Formatting the current time and parsing it back drops whatever the format does not
			// print, giving the start of the current period in epoch milliseconds.
			today = format.parse(format.format(new Date())).getTime();
			// With the default span of 10, before lies ten times ONE_DAY_MILLISECONDS earlier than
			// today. If that product is 172800000 or less, the second query's window is empty.
			before = today - (MRPRuntimeConsts.ONE_DAY_MILLISECONDS * this.mqClearDaySpan);
		} catch (Throwable e) {
			logger.error("mrprunner-clear-ctrl-queue-failed", e);
			return;
		}
		HashSet<String> status = new HashSet<>();
		status.add(MRPExecuteStatus.ERROR_STOP.getValue());
		status.add(MRPExecuteStatus.MANU_STOP.getValue());
		status.add(MRPExecuteStatus.FINISHED.getValue());

		// First pass: stopped or finished runs that started in the 172800000 ms before today,
		// excluding today itself.
		try (DataSet ds = orm.queryDataSet(RabbitMQEnvProvider.class.getName(), "mrp_caculate_log",
				"mrpid,machineid", new QFilter[] { new QFilter("startdate", "<", new Date(today)),
						new QFilter("startdate", ">=", new Date(today - 172800000L)),
						new QFilter("calculatestatus", "in", status) })) {
			while (ds.hasNext()) {
				final Row next = ds.next();
				this.mqDelete(next);
			}
		} catch (Throwable e) {
			logger.error("mrprunner-clear-ctrl-queue-failed", e);
		}
		
		// Second pass: runs still marked as running whose start is older than that 48-hour window
		// but not earlier than before.
		try (DataSet ds = orm.queryDataSet(RabbitMQEnvProvider.class.getName(), "mrp_caculate_log", "mrpid,machineid",
				new QFilter[] { new QFilter("startdate", "<", new Date(today - 172800000L)),
						new QFilter("startdate", ">=", new Date(before)),
						new QFilter("calculatestatus", "=", MRPExecuteStatus.RUNNING.getValue()) })) {
			while (ds.hasNext()) {
				final Row next = ds.next();
				this.mqDelete(next);
			}
		} catch (Throwable e) {
			logger.error("mrprunner-clear-ctrl-queue-failed", e);
		}
	}
	
	/**
	 * mq队列删除
	 * 
	 * @param next
	 *            mrp_caculate_log的row
	 */
	private void mqDelete(final Row next) {
		String ctxId = next.getString("mrpid");
		String nodeId = next.getString("machineid");
		// A null column becomes the text null inside the queue name.
		String ctrlQueueName = "kd.mmc.mrp.calcnode.mrp_queue." + nodeId + "." + ctxId;
		// The resolved name is used only for logging; deleteQueue receives the unresolved name.
		String name = QueueManager.getRealQueueName("mmc", ctrlQueueName);
		logger.warn("mrprunner-clear-mq-queue-data, mrpctx: " + name);
		// The result is only logged, so a queue that was not deleted is not retried here.
		boolean isOk = DynamicQueueManagerFactory.get("mmc").deleteQueue(ctrlQueueName);

		logger.warn(String.format("mrprunner-mq-clear-result, qn: %s, isdeleted: %s", name, isOk));
	}

}
