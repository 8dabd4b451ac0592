/*
 * Stops an MRP calculation by clearing the runner mutex for a plan id, optionally narrowed to an
 * entity; a null or blank plan id does nothing.
 */
package kd.mmc.mrp.mservice.stop;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.mservice.api.stop.IMRPStopCalcService;

public class MRPStopCalcServiceImpl implements IMRPStopCalcService {

	@Override
	public void stopCalc(String planId) {
		if (StringUtils.isNotBlank(planId)) {
			AbstractMRPRunner.clearMutexByPlanId(planId);
		}
	}

	@Override
	public void stopCalc(String planId, String entity) {
		if (StringUtils.isNotBlank(planId)) {
			AbstractMRPRunner.clearMutexByPlanId(planId, entity);
		}
	}

}
