/*
 * Service contract mapping Long keys with String values to a Boolean result per key.
 */
package kd.mmc.mrp.mservice.api.fcast;

import java.util.Map;

public interface PurForecastReverseService {

	Map<Long, Boolean> splitStatusReverse(Map<Long, String> params);
}
