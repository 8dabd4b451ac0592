package kd.mmc.mrp.calcnode.framework.mq.resolver;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPCollaboratePlanBillClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * Deletes one batch of old bills published by MRPClearDataUtil.clearHisData (ids in
 * KEY_MATERIAL_ROWS): collaborate plan bills, or bills of the run's plan-order output entity.
 */
public class MRPDataClearResolver implements IEventResolver {

	@Override
	public void execute(MRPEvent e, IMRPEnvProvider env) {
		// Only the collaborate-plan clear event uses a fixed entity. Plan-order clears use the
		// run's require output type.
		String entity = e instanceof MRPCollaboratePlanBillClearEvent ? "mrp_collaborateplanbill"
				: env.<RequireDataModel>getService(RequireDataModel.class).getOutputType();
		// KEY_MATERIAL_ROWS holds a JSON array of bill ids here, e.g. "[1,2]".
		DeleteServiceHelper.delete(entity, new QFilter[] { new QFilter("id", "in",
				JSON.parseArray((String) e.getParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS), Long.class)) });
	}
}
