/*
 * Delegates to a new CurrentDayTimeUtils on each call and returns its map, keyed by work center
 * id, of decimal values keyed by string for the given work centers and dates.
 */
package kd.mmc.mrp.mservice.plstime;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.mservice.api.plstimes.CurrentDayTimeService;
import kd.mmc.mrp.pls.util.CurrentDayTimeUtils;

public class CurrentDayTimeServiceImpl implements CurrentDayTimeService {

	@Override
	public Map<Long, Map<String, BigDecimal>> getWorkCenterDateTimes(List<Long> workcenterId, List<Date> time) {
		CurrentDayTimeUtils currentDayTimeUtils=new CurrentDayTimeUtils();
		return currentDayTimeUtils.getWorkCenterDateTimes(workcenterId, time);
	}

}
