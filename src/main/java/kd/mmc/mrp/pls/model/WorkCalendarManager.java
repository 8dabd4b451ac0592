/*
 * Holds lists of working dates in two maps, one keyed by work center id and one by production org
 * id. Each put replaces any earlier list for that id and stores the list reference as given.
 */
package kd.mmc.mrp.pls.model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日历管理: the working days of the run, per work center calendar and per production org default
 * calendar.
 */
public class WorkCalendarManager {

	private final Map<Long, List<Date>> workCenterDates = new HashMap<>(16);
	private final Map<Long, List<Date>> prodOrgDates = new HashMap<>(16);

	public void putWorkCenter(Long workCenterId, List<Date> workDates) {
		workCenterDates.put(workCenterId, workDates);
	}

	public void putProdOrg(Long prodOrgId, List<Date> workDates) {
		prodOrgDates.put(prodOrgId, workDates);
	}

	/**
	 * Returns null for an id that was never put.
	 */
	public List<Date> getWorkCenterWorkDates(Long workCenterId) {
		return workCenterDates.get(workCenterId);
	}

	/**
	 * Counts the entries of both maps, so an id present in both is counted twice.
	 */
	public int size() {
		return workCenterDates.size() + prodOrgDates.size();
	}

	@Override
	public String toString() {
		return "workCenters=" + workCenterDates + ",prodOrgs=" + prodOrgDates;
	}
}
