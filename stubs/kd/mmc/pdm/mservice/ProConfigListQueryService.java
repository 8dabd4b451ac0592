// Stand-in for the product-config service: expands configured codes over their material's super BOM (pdm_mftbom) into order-BOM trees, left in the shared cache for the caller
package kd.mmc.pdm.mservice;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProConfigListQueryService {
	private static final String REGION = "mmc-pdm-configbomsearch";

	/**
	 * params: configCodeList, org, bomId (optional). Per config code, cache key "configId_uuid" holds {treeentryentity: [root
	 * {id, pid 0, configcode}, children {id, pid, superbomentryid, entrymaterial_id, entryqtynumerator, entryqtydenominator}]}:
	 * the super BOM entries whose condition ("feature=value", blank for all) the config code's feature values meet.
	 */
	public JSONObject getBatchProdConfigListByFeature(String paramsJson) {
		JSONObject params = JSONObject.parseObject(paramsJson);
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
		JSONArray keys = new JSONArray();
		for (Object c : params.getJSONArray("configCodeList")) {
			Long configId = Long.valueOf(c.toString());
			DynamicObject config = BusinessDataServiceHelper.loadSingle(configId, "bd_configuredcode");
			DynamicObject bom = config == null ? null : findBom(params, config);
			JSONArray tree = new JSONArray();
			if (bom != null) {
				Map<String, String> features = new HashMap<>();
				for (DynamicObject f : config.getDynamicObjectCollection("entryentity")) {
					features.put(f.getString("feature"), f.getString("value"));
				}
				long rootId = ID.genLongId();
				JSONObject root = new JSONObject();
				root.put("id", rootId);
				root.put("pid", 0L);
				root.put("configcode", configId);
				tree.add(root);
				for (DynamicObject e : bom.getDynamicObjectCollection("entry")) {
					String cond = e.getString("condition");
					if (StringUtils.isNotBlank(cond) && !cond.substring(cond.indexOf('=') + 1).equals(features.get(cond.substring(0, cond.indexOf('='))))) {
						continue;
					}
					JSONObject node = new JSONObject();
					node.put("id", ID.genLongId());
					node.put("pid", rootId);
					node.put("superbomentryid", e.getLong("id"));
					DynamicObject mt = e.getDynamicObject("entrymaterial");
					node.put("entrymaterial_id", mt == null ? 0L : mt.getPkValue());
					node.put("entryqtynumerator", e.getBigDecimal("entryqtynumerator"));
					node.put("entryqtydenominator", e.getBigDecimal("entryqtydenominator"));
					tree.add(node);
				}
			}
			String key = configId + "_" + params.getString("uuid");
			JSONObject value = new JSONObject();
			value.put("treeentryentity", tree);
			value.put("success", bom != null);
			value.put("errorMsg", bom == null ? "No super BOM for the configured code." : "");
			cache.put(key, value.toJSONString());
			keys.add(key);
		}
		JSONObject data = new JSONObject();
		data.put("configIdKeyList", keys);
		data.put("redisCachePath", REGION);
		JSONObject result = new JSONObject();
		result.put("status", "success");
		result.put("data", data.toJSONString());
		return result;
	}

	/** Drops the cache entries of the request. */
	public void clearConfigBomExpandCache(String paramsJson) {
		JSONObject params = JSONObject.parseObject(paramsJson);
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
		for (Object c : params.getJSONArray("configCodeList")) {
			cache.put(c + "_" + params.getString("uuid"), "");
		}
	}

	private static DynamicObject findBom(JSONObject params, DynamicObject config) {
		Long bomId = params.getLong("bomId");
		if (bomId != null) {
			return BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom");
		}
		DynamicObject material = config.getDynamicObject("material");
		DynamicObject[] boms = material == null ? new DynamicObject[0] : BusinessDataServiceHelper.load("pdm_mftbom",
				"id,material,createorg,entry.id,entry.entrymaterial,entry.entryqtynumerator,entry.entryqtydenominator,entry.condition",
				new QFilter[] { new QFilter("material", "=", material.getPkValue()), new QFilter("createorg", "=", params.getLong("org")) });
		return boms.length == 0 ? null : boms[0];
	}
}
