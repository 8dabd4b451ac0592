/*
 * Stops a plan scheme calculation in two steps: it releases the scheme's edit lock for the plan
 * id, then marks each running calculation log of that plan as manually terminated in the shared
 * cache. The master's polling timer in MRPCalcStateManager reads that state and invokes its
 * manuTerminated callback.
 */
package kd.mmc.mrp.mservice.stop;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.mservice.api.stop.IPLSStopCalcService;
import kd.mmc.mrp.utils.MRPCalcStateManager;

public class PLSStopCalcServiceImpl implements IPLSStopCalcService {

	@Override
	public void stopCalc(String planId) {
		if(StringUtils.isNotBlank(planId)){
			final DataMutex dataMutex = MutexFactory.createDataMutex();
			dataMutex.release(planId, "mrp_pls_scheme", "edit");
			
			// Long.valueOf throws NumberFormatException for a non-numeric plan id; only logs still
			// in RUNNING status are selected, so finished runs are not flagged.
			DynamicObjectCollection calcLogs = ORM.create().query("mrp_caculate_log", "id, mrpid", new QFilter[] {
					new QFilter("plangram", QCP.equals, Long.valueOf(planId)), 
					new QFilter("calculatestatus", QCP.equals, MRPExecuteStatus.RUNNING.getValue()) 
				});
			for(DynamicObject calcLog :calcLogs) {
				String ctxId = calcLog.getString("mrpid");
				MRPCalcStateManager.setManuTerminated(ctxId); //主动停机，修改缓存状态为manu_terminated
			}
		}
	}

}
