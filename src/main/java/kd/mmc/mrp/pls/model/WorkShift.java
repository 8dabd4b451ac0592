package kd.mmc.mrp.pls.model;

/**
 * 班次: one working period of a day, start and end in seconds from midnight. A cross-day shift ends
 * on the next day.
 */
public class WorkShift {

	private static final long DAY = 86400L;

	private final long id;
	private final long startTime;
	private final long endTime;
	private final boolean crossDay;
	private final boolean joinCal;

	public WorkShift(long id, long startTime, long endTime, boolean crossDay, boolean joinCal) {
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.crossDay = crossDay;
		this.joinCal = joinCal;
	}

	/**
	 * @return 班次结束时间(秒), counted from the start of the shift's own day
	 */
	public long getEnd() {
		// An end at or before the start is taken as past midnight even without the cross-day flag,
		// so a day is added: 79200 to 21600 gives 108000, and equal start and end give a 24-hour
		// shift.
		return crossDay || endTime <= startTime ? endTime + DAY : endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * @return 是否参与计算
	 */
	public boolean isJoinCal() {
		return joinCal;
	}

	@Override
	public String toString() {
		return "WorkShift{" + id + ',' + startTime + '-' + endTime + (crossDay ? ",crossday" : "") + (joinCal ? "" : ",nocal") + '}';
	}
}
