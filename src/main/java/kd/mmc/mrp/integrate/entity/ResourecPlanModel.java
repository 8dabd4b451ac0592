/*
 * Pulls resource data for one registered resource model and loads it into a
 * ResourcePlanModelTable. The constructor loads the resource register record and derives the set
 * of upper-case field names from its business entity's metadata; those names fix the table's
 * column order. A fetch publishes one require or supply data-fetch event per data source
 * configuration and waits for the responses. It then writes row counts and timings into sub-step
 * logs. Finally it reads each source's rows and column metadata from the MRP cache and fills the
 * table using the field mappings of that source's bill field transfer. Formulas that fail to
 * parse, or values that the fill reports as empty, end the fetch with an MRPBizException.
 */
package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.ResourcePlanModelTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 
 *  数据拉取
 */

public class ResourecPlanModel  {
	private String mrpContextId = "";
	private long resRegId;
	private String regNumber;
	/**
	 * Cache sub-key prefix used to read fetched rows, either "require-" or "supply-".
	 */
	private String getDataType = "";
	private Boolean issup = false;
	// 存储求所有的字段
	private Set<String> resourcePlanFields;

	private DynamicObject ResRegeditModel;// 资源注册模型

	private kd.mmc.mrp.model.table.res.ResourcePlanModelTable resTable;

	
	/**
	 * Rebuilt on every initTableCols call, so it holds the mappings of the last source prepared.
	 */
	private List<FieldMapping> r2s;// 实体->spi计划视图

	// 字段转换ID 转换编码
	private HashMap<Long, String> tranIdtoNumber;

	
	protected CalEnv env;
	/**
	 * init runs first and uses only the register id and field metadata; tranIdtoNumber and
	 * resTable are created after it.
	 */
	public ResourecPlanModel(long resRegId, Boolean isSupply, CalEnv env) {
		this.resRegId = resRegId;
		this.env = env;
		issup = isSupply;
		init();
		this.tranIdtoNumber = new HashMap<>(5);
		getDataType = "require-";
		if (isSupply)
			getDataType = "supply-";
		this.resTable = new kd.mmc.mrp.model.table.res.ResourcePlanModelTable();
	}


	/**
	 * 按指定的数据源配置拉取数据
	 */
	public int fetchDatas(Set<Long> resConfigIds, IMRPExecuteLogRecorder lr, IMRPEnvProvider env) {
		// The env parameter is the provider used for events, logs and cache, separate from the
		// CalEnv field.
		DynamicObjectCollection dqs = QueryServiceHelper.query("mrp_resource_dataconfig", "id,name,number",
				new QFilter[] { new QFilter("id", "in", resConfigIds) });
		
		return fetch(lr, env, dqs);
	}


	/**
	 * 按资源注册模型下的数据源配置拉取数据
	 */
	public int fetchDatas(IMRPExecuteLogRecorder lr, IMRPEnvProvider env) {
		// 根据模型获取数据
		if (this.getModel() != null) {

			// Selects every data source configuration whose cgnumber points at this register
			// record.
			DynamicObjectCollection dataSrcs = QueryServiceHelper.query("mrp_resource_dataconfig", "id,name,number",
					new QFilter[] { new QFilter("cgnumber.id", "=", getModel().getLong("id")) });
			
			return fetch(lr, env, dataSrcs);
		}

		// With no register record nothing is fetched; like fetch, this path returns 0.
		return 0;
	}


	private int fetch(IMRPExecuteLogRecorder lr, IMRPEnvProvider env, DynamicObjectCollection dataSrcs) {
		String key = getCacheKey();
		
		IMRPEventManager manager = env.getService(IMRPEventManager.class);
		
		HashMap<String, String> resId2EventId = new HashMap<>();
		HashMap<String, String> eventId2ResId = new HashMap<>();
		HashMap<String, Integer> eventId2LogIdx = new HashMap<>();
		HashMap<String, String> sourIdtoNumber = new HashMap<>();

		HashSet<String> ids = new HashSet<>();
		int subStepIdx = 0;
		for (DynamicObject dyn : dataSrcs) {
			String id = dyn.getString("id");
			ids.add(id);
			String number = dyn.getString("number");
			String name = dyn.getString("name");

            MRPEvent event = getEvent();
            event.setMrpContextId(env.getMRPContextId());
            event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, id);
			// subStepIdx is incremented here, so the first source gets event index 0. It is logged
			// with createSubStepLog(1, ...), and its later updates use the stored index 0.
			event.setSubStepIdx(subStepIdx++);
			event.setRecorder(env.createLogRecorder());

            sourIdtoNumber.put(event.getEventId(), number);
            resId2EventId.put(id, event.getEventId());
            eventId2ResId.put(event.getEventId(), id);
			eventId2LogIdx.put(event.getEventId(), subStepIdx - 1);

			manager.publishCalcEvent(event);

			String tip = String.format(ResManager.loadKDString("获取【%1$s(%2$s)】实体字段映射数据", "ResDataModel_0", "mmc-mrp-mservice"),
					name == null ? "" : name, number);
			lr.createSubStepLog(subStepIdx, tip, lr.getLogIdx());
			lr.saveStepLog(false);
		}

		// The id list is cached under RESOURCE_MODELS as JSON, written without circular-reference
		// markers.
		MRPCacheManager.getInst().putData(env, key,
				JSON.toJSONString(ids, SerializerFeature.DisableCircularReferenceDetect));
		// The reads of row counts, timings, rows and metadata below come after this wait for the
		// published events' responses.
		manager.wait4Response();

		// Iteration follows HashMap order, not publication order.
		for (Map.Entry<String, Integer> entry : eventId2LogIdx.entrySet()) {

			Integer idx = entry.getValue();

			String modelId = eventId2ResId.get(entry.getKey());

			// Row count and time cost are looked up per model id and written verbatim into the
			// sub-step log.
			String rc = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getQueryModelRowCountKey(modelId));
			String endTs = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId));

			lr.updateSubStepLog(idx, "entrydetailmsg",
					String.format(ResManager.loadKDString("获取数据行数：%s", "ResDataModel_1", "mmc-mrp-mservice"), rc));
			lr.updateSubStepLog(idx, "entryoperatmin", endTs);
			lr.updateSubStepLog(idx, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
			lr.saveStepLog(false);		}

		for (Map.Entry<String, String> it : resId2EventId.entrySet()) {
			String id = it.getKey();
			String evtId = it.getValue();
			// Rows come from the sub-cache under the require/supply prefix; column names come from
			// a separate meta key for the same event and source.
			List<Object[]> datas = JSON.parseArray(MRPCacheManager.getInst().getSubData(env, getDataType,
					MRPRuntimeConsts.getDataKey(evtId, id, "")), Object[].class);
			List<String> metas = JSON.parseArray(
					MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getMetaKey(evtId, id)), String.class);
			StringBuilder message = new StringBuilder();
			Long resid = Long.valueOf(eventId2ResId.get(evtId));
			// Reconfigures the shared table's field map and column indexes for this source before
			// filling it.
			initTableCols(resid);
			// 填充值
			StringBuilder fill = resTable.fill(metas, datas, "", "", "", "");
			message.append(fill);
			// Any text returned by fill is reported as empty values; the first source that yields
			// some stops the loop, so later sources are not filled.
			if (message.length() > 0) {
				String msg = String.format(ResManager
						.loadKDString("资源注册配置(%1$s) - 数据源配置(%2$s) - 实体字段映射(%3$s):\r\n%4$s值为空。", "ResDataModel_4", "mmc-mrp-mservice"),
						regNumber,sourIdtoNumber.get(evtId), tranIdtoNumber.get(resid), message);
				throw new MRPBizException(Errors.getExecuteDataQueryFailed(), msg);
			}
		}
		
		// Always 0, whatever was fetched.
		return 0;
	}

	/**
	 * 字段映射关系
	 */
	public List<FieldMapping> getR2s() {
		return r2s;
	}


	/**
	 * 初始化table的列
	 * @param r2sTransId
	 */
	private void initTableCols(Long r2sTransId) {

		// The id passed in is a data source configuration id, and its billfieldtransfer reference
		// supplies the mappings; if no configuration matches, the table is left unchanged.
		DynamicObject queryOne = QueryServiceHelper.queryOne("mrp_resource_dataconfig",
				"id,name,number,billfieldtransfer", new QFilter[] { new QFilter("id", "=", r2sTransId) });

		if (queryOne != null) {
			if (r2sTransId != null) {
				DynamicObject r2sTrans = BusinessDataServiceHelper.loadSingle(queryOne.get("billfieldtransfer"),
						"mrp_billfieldtransfer");

				// Kept so the empty-value error in fetch can name the transfer.
				tranIdtoNumber.put(r2sTransId, r2sTrans.getString("number"));

				DynamicObjectCollection entrys = r2sTrans.getDynamicObjectCollection("entryentity");

				// Cleared first so destinations from a previously prepared source do not linger.
				resTable.getFieldsMap().clear();


				for (DynamicObject mapping : entrys) {
					String destField = mapping.getString("destfieldflag").toUpperCase();
					ArrayList<String> labels = (ArrayList<String>) resTable.getFieldsMap().computeIfAbsent(destField,
							k -> new ArrayList<String>());
					// Each destination maps to a list holding its own name; a destination listed
					// twice gets two entries.
					labels.add(destField);
				}

				// 建立模型和供需模型的关系
				this.r2s = buildModelRelation(entrys, resourcePlanFields, false);
			}

			// Column indexes follow the field set's insertion order: for fields ID, NUMBER,
			// BILLENTRY.QTY they are 0, 1 and 2, and each call writes the same values again.
			Iterator<String> its = resourcePlanFields.iterator();
			int index = 0;
			while (its.hasNext()) {
				resTable.getColIdx().put(its.next().toUpperCase(), index++);
			}
		}
	}

	/**
	 * 字段关系
	 * @param relations 字段关系映射
	 * @param fromFields 所有的字段
	 * @param isOut 是否是转换后的字段
	 * @return
	 */
	protected List<FieldMapping> buildModelRelation(DynamicObjectCollection relations,
			Set<String> fromFields, boolean isOut) {

		// Every relation yields exactly one mapping; the branches differ only in whether the
		// formula is parsed, which happens when the source is not an entity field and isOut is
		// false.
		String fromKey = "sourcefieldflag";
		String toKey = "destfieldflag";

		List<FieldMapping> ret = new ArrayList<>();
		StringBuilder message = new StringBuilder();
		for (DynamicObject relation : relations) {
			FieldMapping mapping = new FieldMapping();
			mapping.setFrom(relation.getString(fromKey).toUpperCase());
			mapping.setTo(relation.getString(toKey).toUpperCase());
			mapping.setConverttype(relation.getString("converttype"));

			

			String condition = relation.getString("calculateexc");
			if (fromFields.contains(mapping.getFrom())) {
				// 原始字段数据->原始公式字段
				ret.add(mapping);
				
			} else if (!fromFields.contains(mapping.getFrom()) && !isOut) {
				// 计算字段->原始字段的数据
				MRPUtil.parseFormula(mapping, condition, message);
				ret.add(mapping);
			}
			else {
				//目标字段和字段
				ret.add(mapping);
			}
			// 4- 取公式
			if ("4".equals(String.valueOf(relation.get("converttype")))) {
				// For convert type 4 the formula is parsed here as well, so a type-4 relation
				// whose source is not an entity field, with isOut false, is parsed twice.
				MRPUtil.parseFormula(mapping, condition, message);
			}
			
			
			// Types are compared as strings, so a missing converttype matches none of these cases.
			if ("1".equals(String.valueOf(relation.get("converttype")))|| "3".equals(String.valueOf(relation.get("converttype")))) {
				mapping.setFormulaValue(relation.getString("calculateexc"));
			}

			// "模板字段值"
			if ("2".equals(String.valueOf(relation.get("converttype")))) {
				mapping.setFormulaValue(relation.getString("calculateexc_tag"));
			}
		}

		// 解析公式信息有误。
		if (message.length() > 0) {
			// Parse errors collected across all relations are raised together once the loop ends.
			throw new MRPBizException(Errors.getParseRelationFailed(), message);
		}

		return ret;
	}


	// 获取所有的字段
	protected Set<String> buildFields(DynamicObject model) {
		Set<String> fields = new LinkedHashSet<>();
		MainEntityType mainType = MetadataServiceHelper
				.getDataEntityType(model.getDynamicObject("businessentity").getString("id"));
		String name = mainType.getName();
		Map<String, EntityType> allEntities = mainType.getAllEntities();

		for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
			EntityType value = entry.getValue();
			String entryName = value.getName();

			// Fields of the main entity keep their plain names, while other entities' fields are
			// prefixed with the entity name; for example, qty in billentry becomes BILLENTRY.QTY.
			if (name.equals(entryName)) {
				for (String field : value.getFields().keySet()) {
					// Upper-casing with the English locale keeps the names the same whatever the
					// default locale.
					fields.add(field.toUpperCase(Locale.ENGLISH));
				}
				continue;
			}

			for (String field : value.getFields().keySet()) {

				String entryField = entryName + '.' + field;
				fields.add(entryField.toUpperCase(Locale.ENGLISH));
			}

		}
		return fields;
	}

	private void init() {


		// Loads the register record by id; its number is kept for error messages.
		ResRegeditModel = BusinessDataServiceHelper.loadSingle(resRegId, "mrp_resourceregister_cf");
		regNumber = ResRegeditModel.getString("number");
		// 获取实体字段
		this.resourcePlanFields = buildFields(ResRegeditModel);
		
	}

	public MRPEvent getEvent() {
		MRPEvent event = new MRPDataFetchEvent4Require();
		if (issup) {
			event = new MRPDataFetchEvent4Supply();
		}

		// mrpContextId is only set at its declaration here; fetch overwrites the event's context
		// id with the env's.
		event.setMrpContextId(mrpContextId);
		return event;
	}

	/**
	 * Fixed key under which fetch caches the list of source ids.
	 */
	public String getCacheKey() {
		return "RESOURCE_MODELS";
	}

	public DynamicObject getModel() {
		return ResRegeditModel;
	}

	public AbstractResModelDataTable getTable() {
		return resTable;
	}

	public Set<String> getFields() {
		return resourcePlanFields;
	}

}
