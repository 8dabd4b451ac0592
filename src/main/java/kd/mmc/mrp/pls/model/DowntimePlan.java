package kd.mmc.mrp.pls.model;

import java.util.Date;

/**
 * 停机计划: a period in which the equipment of a work center does not work.
 */
public class DowntimePlan {

	private final Date beginTime;
	private final Date endTime;

	/**
	 * Times are absolute instants. getWorkSeconds clips them to each shift, so one plan may span
	 * several days.
	 */
	public DowntimePlan(Date beginTime, Date endTime) {
		this.beginTime = beginTime;
		this.endTime = endTime;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	@Override
	public String toString() {
		return beginTime + "~" + endTime;
	}
}
