/*
 * Works out, for each requested work center and each requested day, how many hours it can work,
 * and returns them as hours rounded to two decimals keyed by "yyyy-MM-dd". getWorkCenterDateTimes
 * drives everything: it first registers a WorkCenter for every id in one WorkCenterManager, then
 * loadWorkShifts and loadDowntimePlans fill that shared manager with shifts and downtime plans. It
 * then reads each center's calendar and first resource and asks queryWorkDays for the calendar
 * working days across the whole date span. Finally it calls WorkCenter.getWorkSeconds for each
 * center and day that counts as working. Every query passes through commonFilters, so each read
 * carries the same status and enable conditions.
 */
package kd.mmc.mrp.pls.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.pls.model.DowntimePlan;
import kd.mmc.mrp.pls.model.WorkCenter;
import kd.mmc.mrp.pls.model.WorkCenterManager;
import kd.mmc.mrp.pls.model.WorkShift;
import kd.mmc.mrp.pls.model.WorkShiftManager;

/**
 * 工作中心当日工时: per work center and day, the hours of its shifts (from the audited scheme that
 * lists it) on the working days of its calendar, less the downtime plans of its equipment.
 */
public class CurrentDayTimeUtils {

	/**
	 * Prefix for the algo key of each query, so the key names the query that produced a DataSet.
	 */
	private static final String ALGO_KEY = "CurrentDayTimeUtils.";
	/**
	 * One ORM instance is shared by all queries made through this object.
	 */
	private final ORM orm = ORM.create();

	/**
	 * @return work center id -> (day "yyyy-MM-dd" -> working hours)
	 */
	public Map<Long, Map<String, BigDecimal>> getWorkCenterDateTimes(List<Long> workCenterIds, List<Date> dates) {
		// LinkedHashMap keeps the order of workCenterIds; a duplicated id ends up as a single
		// entry.
		Map<Long, Map<String, BigDecimal>> result = new LinkedHashMap<>(workCenterIds.size());
		// Either list empty gives an empty map, with no entry even for the given work centers.
		if (workCenterIds.isEmpty() || dates.isEmpty()) {
			return result;
		}
		// Every id gets a WorkCenter before the loaders run, so loadDowntimePlans and the day loop
		// can call getWorkCenter without a null check.
		WorkCenterManager workCenterManager = new WorkCenterManager();
		for (Long id : workCenterIds) {
			workCenterManager.computeIfAbsent(id, k -> new WorkCenter(k, 0L));
		}
		loadWorkShifts(workCenterManager, workCenterIds);
		Map<Long, Long> calendars = new HashMap<>(16);
		Map<Long, Set<Long>> resource2WorkCenters = new HashMap<>(16);
		// One row per resource entry of each center, so a center's calendar repeats on several
		// rows and put just rewrites the same value; a null or 0 calendar leaves the center out of
		// calendars, which later makes every day count as working.
		DataSet dataSet = orm.queryDataSet(ALGO_KEY + "queryWorkCenter", "mpdm_workcentre", "id, calendar, entryresouce.resource, entryresouce.seq",
				commonFilters(new QFilter("id", "in", workCenterIds)));
		try {
			for (Row row : dataSet) {
				if (row.get(1) != null && row.getLong(1) != 0) {
					calendars.put(row.getLong(0), row.getLong(1));
				}
				// 只取第一个资源
				if (row.get(3) != null && row.getInteger(3) == 1) {
					// A set, because several work centers can share the same first resource and
					// each of them must receive that resource's downtime.
					resource2WorkCenters.computeIfAbsent(row.getLong(2), k -> new HashSet<>()).add(row.getLong(0));
				}
			}
		} finally {
			dataSet.close();
		}
		// Runs after the loop because it needs resource2WorkCenters filled.
		loadDowntimePlans(workCenterManager, resource2WorkCenters);

		// Finds the earliest and latest day at midnight; for inputs of day 5 at 14:00 and day 3 at
		// 09:00, first is day 3 and last is day 5.
		Date first = null;
		Date last = null;
		for (Date date : dates) {
			Date day = DateUtils.truncate(date, Calendar.DATE);
			first = first == null || day.before(first) ? day : first;
			last = last == null || day.after(last) ? day : last;
		}
		// The query's upper bound is exclusive, so one day is added: the example above asks for
		// [day 3, day 6), which still includes day 5.
		Map<Long, Set<Long>> workDays = queryWorkDays(calendars.values(), first, DateUtils.addDays(last, 1));
		for (Long id : workCenterIds) {
			WorkCenter workCenter = workCenterManager.getWorkCenter(id);
			WorkShiftManager shifts = workCenterManager.getWorkShift(id);
			// Null both for a center with no calendar and for a calendar with no working days in
			// the span; the containsKey check below tells the two apart.
			Set<Long> calendarDays = calendars.containsKey(id) ? workDays.get(calendars.get(id)) : null;
			Map<String, BigDecimal> times = new LinkedHashMap<>(dates.size());
			for (Date date : dates) {
				Date day = DateUtils.truncate(date, Calendar.DATE);
				long seconds = 0;
				// No shifts gives 0; a center without a calendar works every day; a center with a
				// calendar works only on days whose midnight milliseconds were returned by
				// queryWorkDays, which truncates the same way.
				if (shifts != null && (!calendars.containsKey(id) || calendarDays != null && calendarDays.contains(day.getTime()))) {
					seconds = workCenter.getWorkSeconds(day, shifts);
				}
				// Seconds become hours at two decimals, half up: 27000 s gives 7.50 and 10000 s
				// gives 2.78; two input dates on the same day share one key.
				times.put(DateFormatUtils.format(day, "yyyy-MM-dd"), BigDecimal.valueOf(seconds).divide(BigDecimal.valueOf(3600), 2, RoundingMode.HALF_UP));
			}
			result.put(id, times);
		}
		return result;
	}

	/**
	 * Shifts of each work center from the first audited, enabled scheme (by id) that lists it.
	 */
	private void loadWorkShifts(WorkCenterManager workCenterManager, List<Long> workCenterIds) {
		// The aliases are the names read with row.get* below.
		String selectFields = "id, workcenterentry.workcenter_number workcenter_number_id, workcenterentry.workshiftentry.iscal iscal, workcenterentry.workshiftentry.sub_workshift sub_workshift, workcenterentry.workshiftentry.workstarttime workstarttime, workcenterentry.workshiftentry.workendtime workendtime, workcenterentry.workshiftentry.iscrossday iscrossday";
		Map<Long, Long> schemeOfWorkCenter = new HashMap<>(16);
		// Sorted by scheme id, then shift start time, so each center first meets its lowest-id
		// scheme and receives its shifts in start order.
		DataSet dataSet = orm.queryDataSet(ALGO_KEY + "getWorkShiftEntry", "mrp_pls_scheme", selectFields,
				commonFilters(new QFilter("workcenterentry.workcenter_number", "in", workCenterIds)),
				"id, workcenterentry.workshiftentry.workstarttime asc");
		try {
			// One counter for all centers, so the keys inside one manager rise in order but need
			// not start at 0 or be consecutive.
			int count = 0;
			for (Row row : dataSet) {
				Long workCenterId = row.getLong("workcenter_number_id");
				// The first scheme id seen for a center is stored and rows of any other scheme are
				// skipped; because of the || short-circuit, a row with no start time is skipped
				// before it can claim the center.
				if (row.get("workstarttime") == null || !row.getLong("id").equals(schemeOfWorkCenter.computeIfAbsent(workCenterId, k -> row.getLong("id")))) {
					continue;
				}
				// The manager is created on the first accepted shift, so a center with no shifts
				// keeps a null manager and gets 0 hours.
				WorkShiftManager shifts = workCenterManager.getWorkShift(workCenterId);
				if (shifts == null) {
					shifts = new WorkShiftManager();
					workCenterManager.putWorkShift(workCenterId, shifts);
				}
				shifts.put(count++, new WorkShift(row.getLong("sub_workshift"), row.getLong("workstarttime"), row.getLong("workendtime"),
						row.getBoolean("iscrossday"), row.getBoolean("iscal")));
			}
		} finally {
			dataSet.close();
		}
	}

	/**
	 * Downtime plans of the first equipment of each work center's first resource.
	 */
	private void loadDowntimePlans(WorkCenterManager workCenterManager, Map<Long, Set<Long>> resource2WorkCenters) {
		// No first resources means no equipment and so no downtime plans to load.
		if (resource2WorkCenters.isEmpty()) {
			return;
		}
		Map<Long, Set<Long>> equipment2WorkCenters = new HashMap<>(16);
		Set<Long> resourceIds = new HashSet<>(16);
		// Only entries of equipment type are returned, sorted by entry seq.
		DataSet dataSet = orm.queryDataSet(ALGO_KEY + "queryResource", "mpdm_resources", "id, resourcesentryentity.itemclassvalue",
				commonFilters(new QFilter("id", "in", resource2WorkCenters.keySet()),
						new QFilter("resourcesentryentity.itemclasstype", "=", "mpdm_equipment")), "resourcesentryentity.seq asc");
		try {
			for (Row row : dataSet) {
				// add is false for a resource already seen, so only its lowest-seq equipment is
				// linked to its work centers.
				if (resourceIds.add(row.getLong(0))) {
					equipment2WorkCenters.computeIfAbsent(row.getLong(1), k -> new HashSet<>()).addAll(resource2WorkCenters.get(row.getLong(0)));
				}
			}
		} finally {
			dataSet.close();
		}
		// Skips the equipment query when no resource has equipment.
		if (equipment2WorkCenters.isEmpty()) {
			return;
		}
		// Sorted by begin time, so each center receives its downtime plans in chronological order.
		dataSet = orm.queryDataSet(ALGO_KEY + "queryEquipment", "mpdm_equipment", "id, entryentity.begintime, entryentity.endtime",
				commonFilters(new QFilter("id", "in", equipment2WorkCenters.keySet())), "entryentity.begintime asc");
		try {
			for (Row row : dataSet) {
				// Entries missing either the begin time or the end time are ignored.
				if (row.getDate(1) != null && row.getDate(2) != null) {
					for (Long workCenterId : equipment2WorkCenters.get(row.getLong(0))) {
						workCenterManager.getWorkCenter(workCenterId).addDowntimePlan(new DowntimePlan(row.getDate(1), row.getDate(2)));
					}
				}
			}
		} finally {
			dataSet.close();
		}
	}

	/**
	 * @return calendar id -> day starts (ms) of its working days (date type "1") in [from, to)
	 */
	private Map<Long, Set<Long>> queryWorkDays(java.util.Collection<Long> calendarIds, Date from, Date to) {
		Map<Long, Set<Long>> workDays = new HashMap<>(16);
		// With no calendars, no center has calendar days, and nothing is queried.
		if (calendarIds.isEmpty()) {
			return workDays;
		}
		// The range bounds are [from, to), and only entries whose date type is "1" are returned.
		DataSet dataSet = orm.queryDataSet(ALGO_KEY + "queryCalendar", "mpdm_calendar", "id, dateentry.workdate",
				commonFilters(new QFilter("id", "in", new HashSet<>(calendarIds)), new QFilter("dateentry.workdate", ">=", from),
						new QFilter("dateentry.workdate", "<", to), new QFilter("dateentry.datetype", "=", "1")));
		try {
			for (Row row : dataSet) {
				if (row.getDate(1) != null) {
					// Truncated to midnight so the stored value equals the day.getTime() looked up
					// by the caller.
					workDays.computeIfAbsent(row.getLong(0), k -> new HashSet<>()).add(DateUtils.truncate(row.getDate(1), Calendar.DATE).getTime());
				}
			}
		} finally {
			dataSet.close();
		}
		return workDays;
	}

	/**
	 * Copies the given filters and appends the status "C" and enable "1" conditions that every
	 * query in this class uses.
	 */
	private static QFilter[] commonFilters(QFilter... filters) {
		QFilter[] all = new QFilter[filters.length + 2];
		System.arraycopy(filters, 0, all, 0, filters.length);
		all[filters.length] = new QFilter("status", "=", "C");
		all[filters.length + 1] = new QFilter("enable", "=", "1");
		return all;
	}
}
