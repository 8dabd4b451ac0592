/*
 * Loads one work calendar of an org and answers date questions against it. The constructor builds
 * a sorted list of working days. getDate moves a date onto a working day and can then step over
 * more working days, and getWorkDaySeq turns a date into a 1-based working-day number. Each of the
 * three set methods stores one getDate result, and its getter returns null until that setter has
 * run. With no calendar rows, both lookups fall back to plain calendar days.
 */
package kd.mmc.mrp.model.date;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.MetaConsts;
import kd.mmc.mrp.model.enums.select.WorkCalendarDayType;
import kd.mmc.mrp.model.enums.status.WorkCalendarStatus;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 组织的计划日历（mrp_plancalendar）：已审核、启用的日历中默认的一份（没有默认时取第一份），
 * 工作日和半工作日按日期排成工作日序列。期间号即工作日序号：非工作日归入它之前的工作日，
 * 日历之前和之后按自然日外推。
 */
public class OrgBasedCalendarModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Milliseconds in one day. It is used to count whole days between day values and to step past
	 * either end of the list.
	 */
	private static final long DAY = MRPRuntimeConsts.ONE_DAY_MILLISECONDS;

	/**
	 * 工作日的零点（毫秒），升序
	 */
	private final List<Long> workDays = new ArrayList<>();

	private Date requireStartDate;
	private Date supplyStartDate;
	private Date endDate;

	/**
	 * Long.valueOf throws NumberFormatException when orgId is not a decimal long. The query
	 * returns one row per calendar entry, so a calendar id repeats across rows.
	 */
	public OrgBasedCalendarModel(String orgId) {
		QFilter[] filters = new QFilter[] { new QFilter("createorg", "=", Long.valueOf(orgId)),
				new QFilter(MetaConsts.WorkCalendarFields.Enabled, "=", "1"),
				new QFilter(MetaConsts.WorkCalendarFields.Status, "=", WorkCalendarStatus.AUDITED.getValue()) };
		String entry = MetaConsts.WorkCalendarFields.Entrys + ".";
		DynamicObjectCollection rows = QueryServiceHelper.query(MetaConsts.Metas.WorkCalendar,
				"id," + MetaConsts.WorkCalendarFields.IsDefault + "," + entry + MetaConsts.WorkCalendarFields.Entry_Date
						+ " workdate," + entry + MetaConsts.WorkCalendarFields.Entry_DateType + " datetype",
				filters);
		Long calendarId = null;
		// Takes the first calendar seen, but switches to and stops at the first row flagged
		// default. With no rows, calendarId stays null and the next loop has nothing to read.
		for (DynamicObject row : rows) {
			if (calendarId == null || row.getBoolean(MetaConsts.WorkCalendarFields.IsDefault)) {
				calendarId = row.getLong("id");
				if (row.getBoolean(MetaConsts.WorkCalendarFields.IsDefault)) {
					break;
				}
			}
		}
		for (DynamicObject row : rows) {
			int dayType = row.getInt("datetype");
			if (row.getLong("id") == calendarId.longValue() && row.getDate("workdate") != null
					&& (dayType == WorkCalendarDayType.WORKDAY.getValue()
							|| dayType == WorkCalendarDayType.HALFWORKDAY.getValue())) {
				long day = MRPUtil.normalize(row.getDate("workdate")).getTime();
				// Keeps each day once even when several entries share a date.
				if (!workDays.contains(day)) {
					workDays.add(day);
				}
			}
		}
		// Sorting is required because both lookups binary-search this list.
		Collections.sort(workDays);
	}

	public boolean isEmpty() {
		return workDays.isEmpty();
	}

	/**
	 * 需求起始日：计划日期往前 period 个工作日
	 */
	public void setRequireStartDate(Date planDate, int period) {
		this.requireStartDate = getDate(planDate, true, period).getTime();
	}

	public Date getRequireStartDate() {
		return requireStartDate;
	}

	/**
	 * 供给起始日：计划日期往前 period 个工作日
	 */
	public void setSupplyStartDate(Date planDate, int period) {
		this.supplyStartDate = getDate(planDate, true, period).getTime();
	}

	public Date getSupplyStartDate() {
		return supplyStartDate;
	}

	/**
	 * 展望期末：计划日期往后 outLook 个工作日
	 */
	public void setEndDate(Date planDate, int outLook) {
		this.endDate = getDate(planDate, false, outLook).getTime();
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * 工作日序号（从 1 起）；非工作日取它之前最近工作日的序号
	 */
	public int getWorkDaySeq(Date date) {
		long day = MRPUtil.normalize(date).getTime();
		// Example with working days Mon, Tue, Thu: Tue gives 2. Wed misses with insertion point 2
		// and returns 2, which is Tue. A date 2 days after Thu returns 3 + 2 = 5, and a date 3
		// days before Mon returns 1 - 3 = -2.
		int idx = Collections.binarySearch(workDays, day);
		if (idx >= 0) {
			return idx + 1;
		}
		int before = -(idx + 1);
		if (workDays.isEmpty()) {
			// With no calendar this is the number of days since the epoch.
			return (int) Math.floorDiv(day, DAY);
		}
		if (before == 0) {
			return 1 + (int) ((day - workDays.get(0)) / DAY);
		}
		if (before == workDays.size()) {
			return before + (int) ((day - workDays.get(before - 1)) / DAY);
		}
		return before;
	}

	/**
	 * 落到工作日：backward 为 true 取当天或之前最近的工作日，否则取当天或之后最近的工作日
	 */
	public Calendar getDate(Date date, boolean backward) {
		return getDate(date, backward, 0);
	}

	/**
	 * 落到工作日后再顺着同一方向移 offset 个工作日（backward 往前，否则往后）
	 */
	public Calendar getDate(Date date, boolean backward, int offset) {
		// A miss is first turned into an index, which may lie past either end of the list counted
		// in natural days. The step is then added, and an out-of-range index becomes a date by
		// adding days to the first or last working day.
		long day = MRPUtil.normalize(date).getTime();
		int step = backward ? -offset : offset;
		long result;
		if (workDays.isEmpty()) {
			result = day + step * DAY;
		} else {
			int idx = Collections.binarySearch(workDays, day);
			if (idx < 0) {
				int ins = -(idx + 1);
				if (!backward && ins == workDays.size()) {
					idx = ins - 1 + (int) ((day - workDays.get(ins - 1)) / DAY);
				} else if (backward && ins == 0) {
					idx = (int) ((day - workDays.get(0)) / DAY);
				} else {
					idx = backward ? ins - 1 : ins;
				}
			}
			// Example with working days Mon, Tue, Thu at indices 0 to 2: Wed backward with offset
			// 1 starts at index 1 (Tue) and moves to 0, so Mon. Wed forward with offset 2 gives 2
			// + 2 = 4, past the end, so Thu plus 2 days, a Saturday.
			idx += step;
			if (idx < 0) {
				result = workDays.get(0) + idx * DAY;
			} else if (idx >= workDays.size()) {
				result = workDays.get(workDays.size() - 1) + (idx - workDays.size() + 1) * DAY;
			} else {
				result = workDays.get(idx);
			}
		}
		// The Calendar uses the default time zone and locale.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(result);
		return cal;
	}

	/**
	 * 去掉时分秒毫秒
	 */
	public static void nomalize(Calendar cal) {
		// Changes the given Calendar in place.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
}
