package kd.mmc.mrp.calcnode.framework.mq.resolver;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.MetaConsts;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.ReserveUtil;

/**
 * Saves what the run cached for one material (KEY_MATERIAL_ID) of a save event and replies the
 * saved count in KEY_REPLY_SAVE_COUNT: calc details when the event carries a detail id
 * (KEY_PO_HEAD_ID), plan orders for model "po" (written by saveMappingAndWriteRedis), reserve
 * records for the other models.
 */
public class MRPDataSaveResolver implements IEventResolver {

	@Override
	public void execute(MRPEvent e, IMRPEnvProvider env) {
		String materialId = String.valueOf(e.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
		String modelId = String.valueOf(e.getParam(MultiThreadCacheKey.KEY_MODEL_ID));
		int count;
		// A detail id wins over model "po".
		if (e.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID) != null) {
			count = saveDetails(env, materialId, modelId, e.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID));
		} else if ("po".equals(modelId)) {
			count = savePlanOrders(env, materialId);
		} else {
			String json = MRPCacheManager.getInst().getData(env,
					MRPRuntimeConsts.getMaterialKey4ReserveRemovePo(env.getMRPContextId(), materialId));
			// No cached list means no plan orders are removed.
			Set<String> removePlanOrders = json == null ? new HashSet<>() : new HashSet<>(JSON.parseArray(json, String.class));
			count = ReserveUtil.createReserveRecord(env, MRPCacheManager.getInst().getReserveCache(env, materialId), removePlanOrders);
		}
		e.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, count);
	}

	/**
	 * Calc details (process data) cached for the material become entry rows of the detail head that
	 * RunLogModel.saveCalcDetails inserted for the model ("detail", "simulate" or "invdetail").
	 */
	private int saveDetails(IMRPEnvProvider env, String materialId, String modelId, Object detailId) {
		// Any model other than "simulate" or "invdetail" writes to MRPCalcDetail.
		String entity = "simulate".equals(modelId) ? MetaConsts.Metas.MRP_SIMULATIONDETAIL
				: "invdetail".equals(modelId) ? MetaConsts.Metas.MRPInvCalcDetail : MetaConsts.Metas.MRPCalcDetail;
		int count = 0;
		// The events of the other materials add to the same head, on other threads or nodes.
		try (DLock lock = DLock.create("mrp-calcdetail-" + detailId, "calc details")) {
			// Load, append and save must all stay inside the lock. A head loaded outside it would
			// miss rows saved meanwhile by other materials and overwrite them.
			lock.lock();
			DynamicObject head = BusinessDataServiceHelper.loadSingle(detailId, entity);
			DynamicObjectCollection rows = head.getDynamicObjectCollection(MetaConsts.MRPCalcDetailFields.Entrys);
			// count grows by one per appended row. Each cached map sets entry fields by key as
			// they stand.
			for (Iterator<Map<String, Object>> details = MRPCacheManager.getInst().getMaterialDetails2(env, materialId); details.hasNext(); count++) {
				DynamicObject row = rows.addNew();
				details.next().forEach(row::set);
			}
			// The head is saved even when the material had no cached details.
			SaveServiceHelper.save(new DynamicObject[] { head });
		}
		return count;
	}

	/**
	 * One output bill per cached map. The save is skipped when there are none, and the count is
	 * the number of bills built.
	 */
	private int savePlanOrders(IMRPEnvProvider env, String materialId) {
		RequireDataModel require = env.getService(RequireDataModel.class);
		MainEntityType type = MetadataServiceHelper.getDataEntityType(require.getOutputType());
		List<DynamicObject> bills = new ArrayList<>();
		Iterator<Map<String, Object>> pos = MRPCacheManager.getInst().getPlanOrders(env, materialId);
		while (pos.hasNext()) {
			DynamicObject bill = (DynamicObject) type.createInstance();
			fill(bill, type, type, pos.next());
			bills.add(bill);
		}
		if (!bills.isEmpty()) {
			SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
		}
		return bills.size();
	}

	/**
	 * Plan-order maps hold field values by field key and entry rows as lists of maps under the
	 * entry key.
	 */
	@SuppressWarnings("unchecked")
	private static void fill(DynamicObject obj, MainEntityType main, EntityType type, Map<String, Object> values) {
		for (Map.Entry<String, Object> v : values.entrySet()) {
			if (v.getValue() instanceof List) {
				// Entry types are always looked up on the main type, so nested entries resolve at
				// any depth.
				EntityType entryType = main.getAllEntities().get(v.getKey());
				// A list under a key that is not an entry of the main type is dropped.
				if (entryType != null) {
					DynamicObjectCollection rows = obj.getDynamicObjectCollection(v.getKey());
					for (Object row : (List<Object>) v.getValue()) {
						fill(rows.addNew(), main, entryType, (Map<String, Object>) row);
					}
				}
			} else {
				// Scalar values are set against the current level's entity type, which is the main
				// type or an entry type.
				ReserveUtil.setDynamicObjValue(obj, type, v.getKey(), v.getValue());
			}
		}
	}
}
