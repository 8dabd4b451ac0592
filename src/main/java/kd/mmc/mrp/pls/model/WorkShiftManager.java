package kd.mmc.mrp.pls.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 班次管理: the shifts of the scheme (default) or of one work center, keyed in start-time order.
 */
public class WorkShiftManager {

	/**
	 * Keeps insertion order, so shifts come back in the order the caller put them; the loader puts
	 * them by start time.
	 */
	private final Map<Integer, WorkShift> workShifts = new LinkedHashMap<>(8);

	public void put(int index, WorkShift workShift) {
		workShifts.put(index, workShift);
	}

	public Map<Integer, WorkShift> getAll() {
		return workShifts;
	}

	/**
	 * Whether the plan day itself can still be scheduled: some shift that takes part in the
	 * calculation ends after the run start (planTs seconds after the plan date). Without across-day
	 * shifts only the part of a cross-day shift up to midnight counts.
	 */
	public boolean isCalcFirstDay(boolean acrossDayShift, long planTs, Date planDate) {
		for (WorkShift shift : workShifts.values()) {
			// Without across-day shifts the end is capped at midnight (86400). A 79200 to 108000
			// shift then counts as ending at 86400, so it qualifies only while planTs is below
			// 86400.
			if (shift.isJoinCal() && (acrossDayShift ? shift.getEnd() : Math.min(shift.getEnd(), 86400L)) > planTs) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return workShifts.toString();
	}
}
