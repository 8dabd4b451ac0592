/*
 * Service contract returning, per Long work center id, String keys to BigDecimal values for the
 * given dates.
 */
package kd.mmc.mrp.mservice.api.plstimes;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface CurrentDayTimeService {

	Map<Long, Map<String, BigDecimal>> getWorkCenterDateTimes(List<Long> workcenterId, List<Date> time);
}
