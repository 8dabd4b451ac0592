package kd.mmc.mrp.pls.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 生产中心: its capacity results per material or material group key, and the downtime plans of its
 * equipment.
 */
public class WorkCenter {

	private final Long id;
	private final long workShopId;
	private final Map<Long, AbilityItemCalcResult> calcResults = new HashMap<>(8);
	private final List<DowntimePlan> downtimePlans = new ArrayList<>(4);

	public WorkCenter(long id, long workShopId) {
		this.id = id;
		this.workShopId = workShopId;
	}

	public Long getId() {
		return id;
	}

	public void put(long key, AbilityItemCalcResult calcResult) {
		calcResults.put(key, calcResult);
	}

	public void addDowntimePlan(DowntimePlan downtimePlan) {
		downtimePlans.add(downtimePlan);
	}

	/**
	 * Working seconds of the day that starts at dayStart: the shifts taking part in the calculation,
	 * less the parts covered by downtime plans (overlapping plans counted once).
	 */
	public long getWorkSeconds(Date dayStart, WorkShiftManager shifts) {
		// Example: shift 8:00–12:00 with downtimes 9:00–10:00 and 9:30–11:00. Sorted, the first
		// cut removes 1h, then the cursor at 10:00 limits the second to 10:00–11:00, another 1h,
		// leaving 7200 seconds.
		long day = dayStart.getTime();
		long total = 0;
		for (WorkShift shift : shifts.getAll().values()) {
			if (!shift.isJoinCal()) {
				continue;
			}
			// Shift start and end are seconds counted from dayStart.
			long start = day + shift.getStartTime() * 1000;
			long end = day + shift.getEnd() * 1000;
			List<long[]> cuts = new ArrayList<>();
			for (DowntimePlan plan : downtimePlans) {
				long s = Math.max(start, plan.getBeginTime().getTime());
				long e = Math.min(end, plan.getEndTime().getTime());
				if (e > s) {
					cuts.add(new long[]{s, e});
				}
			}
			// Sorting by start and advancing the cursor make overlapping downtime subtract only
			// once.
			cuts.sort((a, b) -> Long.compare(a[0], b[0]));
			long cursor = start;
			long work = end - start;
			for (long[] cut : cuts) {
				if (cut[1] > cursor) {
					work -= cut[1] - Math.max(cut[0], cursor);
					cursor = cut[1];
				}
			}
			total += work;
		}
		// Integer division drops any leftover milliseconds.
		return total / 1000;
	}

	@Override
	public String toString() {
		return "WorkCenter{" + id + ",workshop=" + workShopId + ",calcResults=" + calcResults + ",downtime=" + downtimePlans + '}';
	}
}
