/*
 * Runs one data fetch for the event's model id and publishes the rows into the run cache under
 * keys built from the event id and the model id. Rows are copied out of the DataSet into Object
 * arrays in column-meta order and stored as JSON in one of three layouts. BOM rows go into
 * fixed-size chunks, resource-plan rows go into one block, and other require or supply rows are
 * grouped by material. After the data come the list of sub-keys, the column metas, the row counts
 * and the elapsed time. A reader uses the separate key to find each sub-block and the meta key to
 * name its columns.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.RESEnv;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Fetches one data source (KEY_MODEL_ID) of a require, supply or BOM fetch event and writes the
 * rows to the run cache where the publishing model reads them back (ResDataModel,
 * ResourecPlanModel).
 */
public class MRPDataFetchResolver implements IEventResolver {

	/**
	 * The event must carry KEY_MODEL_ID. String.valueOf turns a missing id into the text "null",
	 * which then becomes part of every cache key.
	 */
	@Override
	public void execute(MRPEvent e, IMRPEnvProvider env) {
		// This is the start time for the elapsed-time entry written last.
		long start = System.currentTimeMillis();
		String evtId = e.getEventId();
		String modelId = String.valueOf(e.getParam(MultiThreadCacheKey.KEY_MODEL_ID));
		// The models add KEY_IS_SELECT_MATERIAL_PLAN only to filters on the material field (a select
		// filter); a filter without it is on the source bill.
		DynamicRowSet rs = env.createDataFetcher().fetchDatas(modelId, null,
				(String) e.getParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER),
				e.getParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN) != null);
		// The column names fix the position of each value in the row arrays, and they are cached
		// under the meta key so readers can decode those arrays.
		String[] metas = rs.getMetas();
		List<Object[]> rows = new ArrayList<>();
		// The whole result is held in memory before anything is cached. The DataSet is closed once
		// it has been read.
		try (DataSet ds = rs.getData()) {
			for (Row row : ds) {
				Object[] r = new Object[metas.length];
				for (int i = 0; i < metas.length; i++) {
					r[i] = row.get(metas[i]);
				}
				rows.add(r);
			}
		}
		MRPCacheManager cache = MRPCacheManager.getInst();
		String allKey = MRPRuntimeConsts.getDataKey(evtId, modelId, "");
		// Separate key: the BOM sub-cache suffixes, or the materials of require/supply rows.
		List<String> keys = new ArrayList<>();
		if (e instanceof MRPDataFetchEvent4BOM) {
			// Rows are stored in chunks of getCacheSplitSize rows, keyed by chunk index. For
			// example, with a size of 1000 and 2500 rows, keys "0", "1" and "2" hold 1000, 1000
			// and 500 rows.
			int size = MRPUtil.getCacheSplitSize();
			for (int i = 0; i < rows.size(); i += size) {
				// The key is the next chunk index, read from the list size before the add.
				String key = String.valueOf(keys.size());
				cache.putSubData(env, "bom-" + key, allKey, toJson(rows.subList(i, Math.min(rows.size(), i + size))));
				keys.add(key);
			}
		} else {
			boolean isSupply = e instanceof MRPDataFetchEvent4Supply;
			String type = isSupply ? "supply-" : "require-";
			// In resource-plan runs (RESEnv), all rows go into one sub-block under allKey, and the
			// separate key list stays empty.
			if (env instanceof RESEnv) {
				cache.putSubData(env, type, allKey, toJson(rows));
			} else {
				String mField = isSupply ? DefaultField.SupplyField.MATERIAL.getName() : DefaultField.RequireField.MATERIAL.getName();
				// The material column is matched case-insensitively. If it appears more than once,
				// the last match wins. If it is missing, mIdx stays -1 and every row lands in the
				// group "null".
				int mIdx = -1;
				for (int i = 0; i < metas.length; i++) {
					if (mField.equalsIgnoreCase(metas[i])) {
						mIdx = i;
					}
				}
				Map<String, List<Object[]>> m2Rows = new LinkedHashMap<>();
				for (Object[] r : rows) {
					// The LinkedHashMap keeps materials in first-seen order, and String.valueOf
					// turns a null material into the key "null".
					m2Rows.computeIfAbsent(String.valueOf(mIdx < 0 ? null : r[mIdx]), k -> new ArrayList<>()).add(r);
				}
				for (Map.Entry<String, List<Object[]>> it : m2Rows.entrySet()) {
					cache.putSubData(env, type, MRPRuntimeConsts.getDataKey(evtId, modelId, it.getKey()), toJson(it.getValue()));
					keys.add(it.getKey());
				}
			}
		}
		// The separate key lists the sub-keys written above: chunk indexes for BOM, material ids
		// for require and supply, and an empty list for RESEnv.
		cache.putData(env, MRPRuntimeConsts.getSeparateKey(evtId, modelId), toJson(keys));
		cache.putData(env, MRPRuntimeConsts.getMetaKey(evtId, modelId), toJson(metas));
		// This row count is scoped to this event and model.
		cache.putData(env, MRPRuntimeConsts.getRowCountKey(evtId, modelId), String.valueOf(rows.size()));
		// This key depends only on the model id, so a later fetch of the same model overwrites the
		// count.
		cache.putData(env, MRPRuntimeConsts.getQueryModelRowCountKey(modelId), String.valueOf(rows.size()));
		// Minutes, as the run log's entryoperatmin.
		cache.putData(env, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId),
				String.valueOf((System.currentTimeMillis() - start) / 1000.0 / 60.0));
	}

	/**
	 * DisableCircularReferenceDetect writes repeated references in full instead of as fastjson
	 * "$ref" markers, so shared values come back as plain JSON.
	 */
	private static String toJson(Object value) {
		return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
	}
}
