/*
 * Keeps an MRP run-log record and its step entries in memory and writes them through the ORM.
 * initMRPRunLog inserts a new record or resets an existing one. Steps and sub-steps are added as
 * entry rows, and the current step is held in LOCAL as a Wrapper, so createStepLog must come
 * before getLogIdx, createSubStepLog or getLogEntryStatus, which dereference LOCAL.get()
 * unchecked. Saves are coalesced: isUpdating lets only one updater task be scheduled, and run
 * writes the whole record after a short delay.
 */
package kd.mmc.mrp.integrate;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;

/**
 * 
 * 用于金蝶云星空环境完成计算过程的日志记录
 * 
 */
public class KDCloudLogRecorder implements IMRPExecuteLogRecorder, Runnable {

	private static final Log logger = LogFactory.getLog(KDCloudLogRecorder.class);

	private ORM orm;
	private DynamicObject runLog;
	/**
	 * True while an updater task is pending; set by compareAndSet when saving and cleared only in
	 * run.
	 */
	private AtomicBoolean isUpdating = new AtomicBoolean();

	public KDCloudLogRecorder(ORM orm, DynamicObject runLog) {
		this.orm = orm;
		this.runLog = runLog;
	}

	@Override
	public void initMRPRunLog() {
		// A null id means the record was never stored. Otherwise its old entry rows are deleted by
		// id before saving, so entries from an earlier run do not remain.
		if (this.runLog.getString("id") == null) {
			orm.insert(runLog);
			BaseDataServiceHelper.clearCache(runLog);
		} else {
			orm.delete("mrp_caculate_log.entryentity", new QFilter[] { new QFilter("id", "=", runLog.getLong("id")) });
			orm.save(runLog);
			BaseDataServiceHelper.clearCache(runLog);
		}
	}

	@Override
	public void updateRunLog(String key, Object value) {
		// Only changes memory; it reaches storage on the next update write.
		runLog.set(key, value);
	}

	@Override
	public synchronized void createStepLog(int stepIdx, String stepDesc) {

		DynamicObject entryLogInfo = orm.newDynamicObject("mrp_caculate_log.entryentity");
		entryLogInfo.setParent(this.runLog);
		entryLogInfo.set("entrystepseq", String.valueOf(stepIdx));
		entryLogInfo.set("entrystepname", stepDesc);
		entryLogInfo.set("entryprocessdata", 0);

		DynamicObjectCollection collection = runLog.getDynamicObjectCollection("entryentity");
		collection = putEntry(entryLogInfo, collection);
		collection.add(entryLogInfo);

		// Replaces any previous Wrapper, so the new step starts with an empty sub-step list.
		LOCAL.set(new Wrapper(entryLogInfo));
	}

	private DynamicObjectCollection putEntry(DynamicObject entryLogInfo, DynamicObjectCollection collection) {
		if (collection == null) {
			collection = new DynamicObjectCollection(entryLogInfo.getDynamicObjectType(), this.runLog);
			this.runLog.set("entryentity", collection);
		}
		return collection;
	}

	@Override
	public int getLogIdx() {
		return LOCAL.get().entryLogInfo.getInt("entrystepseq");
	}

	@Override
	public synchronized void saveStepLog(boolean isClear) {

		if (isClear) {
			Wrapper wrapper = LOCAL.get();
			if (wrapper != null) {
				wrapper.entryLogInfo = null;
				wrapper.subs.clear();
			}
			LOCAL.set(null);
		}

		// Only the caller that flips the flag schedules a task; later callers rely on it, since
		// run writes the whole runLog.
		if (isUpdating.compareAndSet(false, true)) {
			ThreadPools.executeOnceIncludeRequestContext("mmc-mrp-runlog-updater-" + this.runLog.getString("number"),
					this);
		}
	}

	@Override
	public synchronized void updateStepLog(String key, Object value) {

		if (LOCAL.get() == null) {
			return;
		}

		// A detail message of 250 characters or more is cut to its first 250; for example, a
		// 300-character message keeps characters 0 to 249.
		if ("entrydetailmsg".equalsIgnoreCase(key) && value != null && value.toString().length() >= 250) {
			value = value.toString().substring(0, 250);
		}
		LOCAL.get().entryLogInfo.set(key, value);
	}

	@Override
	public synchronized void createSubStepLog(int stepIdx, String stepDesc, int parentStepLevel) {

		DynamicObject logInfo = orm.newDynamicObject("mrp_caculate_log.entryentity");
		logInfo.setParent(this.runLog);
		// Sequence is "parent-index"; parent level 2 and index 3 give "2-3".
		logInfo.set("entrystepseq", String.valueOf(parentStepLevel) + "-" + String.valueOf(stepIdx));
		logInfo.set("entrystepname", stepDesc);
		logInfo.set("entryprocessdata", 0);
		LOCAL.get().subs.add(logInfo);// 加入到当前线程内记录

		DynamicObjectCollection collection = runLog.getDynamicObjectCollection("entryentity");
		collection = putEntry(collection);
		collection.add(logInfo);

		if (isUpdating.compareAndSet(false, true)) {
			ThreadPools.executeOnceIncludeRequestContext("mmc-mrp-runlog-updater-" + this.runLog.getString("number"),
					this);
		}
	}

	private DynamicObjectCollection putEntry(DynamicObjectCollection collection) {
		if (collection == null) {
			collection = new DynamicObjectCollection(LOCAL.get().entryLogInfo.getDynamicObjectType(), this.runLog);
			this.runLog.set("entryentity", collection);
		}
		return collection;
	}

	@Override
	public synchronized void updateSubStepLog(int stepIdx, String key, Object value) {
		if (LOCAL.get() == null) {
			return;
		}

		// stepIdx is a position in subs, in the order the sub-steps were created, not their
		// sequence text. With two subs, stepIdx 2 falls back to the main step entry.
		if (LOCAL.get().subs != null && stepIdx < LOCAL.get().subs.size()) {
			DynamicObject logInfo = LOCAL.get().subs.get(stepIdx);
			logInfo.set(key, value);
		} else {
			LOCAL.get().entryLogInfo.set(key, value);
		}
	}

	@Override
	public Date getLogStartDate() {
		return this.runLog.getDate("startdate");
	}

	@Override
	public String getLogEntryStatus() {
		return LOCAL.get().entryLogInfo.getString("entryresult");
	}

	@Override
	public void run() {
		try {
			// The delay lets more changes build up before a single write; an interrupt is logged
			// and the write still goes ahead.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			logger.error("mrprunner-log-recorder-updater-failed", e);
		}
		synchronized (this) {
			// 需要再次判断
			if (isUpdating.get()) {
				try {
					orm.update(runLog);
				} finally {
					isUpdating.set(false);
				}
			}
		}
	}

	/**
	 * Writes at once, without scheduling and without touching isUpdating.
	 */
	public void updateManual() {
		this.orm.update(runLog);
	}

	@Override
	public void deleteRunLog() {

		if (this.runLog.getString("id") != null) {
			orm.delete(this.runLog);
		}
	}

	/**
	 * Pairs the current main step entry with the sub-step entries created under it.
	 */
	public static class Wrapper {

		private DynamicObject entryLogInfo;

		/**
		 * 子步骤实体
		 */
		private ArrayList<DynamicObject> subs;

		public Wrapper(DynamicObject entryLogInfo) {

			if (entryLogInfo == null) {
				throw new RuntimeException("entryLogInfo can not be null");
			}

			this.entryLogInfo = entryLogInfo;
			this.subs = new ArrayList<>();
		}

	}

}
