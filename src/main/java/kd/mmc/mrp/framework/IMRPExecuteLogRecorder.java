/*
 * Records an MRP run log and its step and sub-step entries: the run log is initialized, updated by
 * key or deleted, and steps are created by index and name, updated by key and saved with a timeout
 * flag.
 */
package kd.mmc.mrp.framework;

import java.util.Date;

import kd.mmc.mrp.integrate.KDCloudLogRecorder;

public abstract interface IMRPExecuteLogRecorder {
	/**
	 * A single static ThreadLocal shared by all implementations; each thread sees only the wrapper
	 * that it set itself.
	 */
	public static final ThreadLocal<KDCloudLogRecorder.Wrapper> LOCAL = new ThreadLocal<KDCloudLogRecorder.Wrapper>();

	public abstract void initMRPRunLog();

	public abstract void updateRunLog(String key, Object value);

	/**
	 * 创建步骤
	 * 
	 * @param index
	 * @param stepName
	 */
	public abstract void createStepLog(int index, String stepName);

	public abstract int getLogIdx();

	public abstract void saveStepLog(boolean timeOut);

	public abstract void updateStepLog(String key, Object value);
	
	public abstract void createSubStepLog(int logIdx,String stepKey,int index);
	
	public abstract void updateSubStepLog(int logIdx,String key, Object value);

	public abstract Date getLogStartDate();

	public abstract String getLogEntryStatus();

	public abstract void deleteRunLog();
}
