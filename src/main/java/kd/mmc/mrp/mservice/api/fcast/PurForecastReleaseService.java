/*
 * Service contract taking a list of entry ids and returning nothing.
 */
package kd.mmc.mrp.mservice.api.fcast;

import java.util.List;

public interface PurForecastReleaseService {

	void releaseForecast2pm(List<Object> entryIds);
}
