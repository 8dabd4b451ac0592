/*
 * Holds shared constants for the MRP runtime and builds string keys by joining an event or context
 * id, often a second id, and a fixed suffix. Most builders join their parts with the control
 * character (char)1, which splitDataKey uses to take a data key apart again, so a part that itself
 * contains that character would shift the split. The split-key and plan-order builders put the
 * material id before the context id, while the others put the context id first, so callers must
 * use the matching builder rather than rebuild a key by hand. Every field is final and every
 * builder is a plain string concatenation.
 */
package kd.mmc.mrp.framework.consts;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * NODE_ID is filled with a fresh random UUID when the class is loaded, so each class loader in
 * each JVM gets its own value, and the value changes on every restart.
 */
public class MRPRuntimeConsts {

	/** 运行时 nodeId*/
	public static final String NODE_ID = UUID.randomUUID().toString();
	
	/** 执行节点线程池名称*/
	public static final String MRP_INST_THREAD_POOL_NAME = "mmp_inst_pool";
	
	
	/** MQ消息出错最大次数*/
	public static final int MQ_EVENT_MAX_FAILED_COUNT = 3;
	
	
	/** 公式缓存*/
	public static final String RELATION_FORMULA_CACHE_KEY = "__RELATION_FORMULA_CACHE__";

	
	
	/** MRP MQ消息相关参数*/
	
	public static final String MRP_MQ_REGION_NAME="mmc";
	
	public static final String MRP_MQ_APP_ID="mrp";
	
	public static final String MRP_MQ_QUEUE_NAME="kd.mmc.mrp.calcnode.mrp_queue";
	
	/** 缓存区域*/
	public static final String MRP_CACHE_REGION_NAME = "mmc_fmm_mrp_region";
	
	public static final String MRP_MUTEX_GROUP_ID = "mmc.mrp";
	
	public static final String MRP_MUTEX_OPERATION_KEY="edit";
	
	
	
	/**
	 * 失败原因 内存不足
	 */
	public static final int FAILED_REASON_MEMORY = 1;
	
	/**
	 * 失败原因 数据库错误
	 */
	public static final int FAILED_REASON_DB = 2;
	
	/**
	 * Third failure reason code after 1 and 2 above; these are compared as plain ints, so the
	 * three values must stay distinct.
	 */
	public static final int FAILED_REASON_PRO = 3;
	
	public static final int MAX_BATCH = 100;
	
	public static final Integer I_ONE = 1;
	
	public static final Integer I_ZERO = 0;
	
	public static final Integer I_4 = 4;
	
	public static final Integer I_8 = 8;
	
	public static final BigDecimal D_ZERO = BigDecimal.ZERO;
	
	public static final BigDecimal D_100 = new BigDecimal(100);
	
	public static final BigDecimal D_20 = new BigDecimal(20);
	
	/**
	 * D_MAX holds Integer.MAX_VALUE, 2147483647, as a BigDecimal.
	 */
	public static final BigDecimal D_MAX = new BigDecimal(Integer.MAX_VALUE);
	
	/**
	 * 24 × 60 × 60 × 1000 = 86400000, a fixed day length that takes no account of daylight-saving
	 * shifts.
	 */
	public static final long ONE_DAY_MILLISECONDS=86400000;
	
	/**
	 * Fixed parameter names; a value stored under one of these must be read back under exactly the
	 * same string.
	 */
	public static final String PREDEFINED_PARAM_WORKCALENDARS = "calendars";
	
	public static final String PREDEFINED_PARAM_REQUIREDATA = "requireData";
	
	public static final String PREDEFINED_PARAM_SUPPLYDATA = "supplyData";
	
	public static final String PREDEFINED_PARAM_BOMDATA = "bomData";

	/**
	 * 元数据Key
	 */
	public static String getMetaKey(String eventId,String dsKey){
		return eventId + (char)1 + dsKey + (char)1 + "-meta";
	}
	
	
	public static String getResModelQueryKey(String modelId){
		return modelId + "-CachedDataSet";
	}
	
	public static String getQueryModelRowCountKey(String modelId){
		return modelId + "-QueryModelRowCount";
	}
	
	public static String getQueryModelTimeCostKey(String modelId){
		return modelId + "-QueryModelTimeCost";
	}
	
	/**
	 * Uses "--" rather than (char)1 as the separator, so splitDataKey does not split these keys.
	 */
	public static String getSeparateKey(String eventId,String dsKey){
		return eventId + "--" + dsKey + "--keys";
	}
	
	public static String getSummarizeKey(String ctxId){
		return ctxId + "--summarizekeys";
	}
	
	/**
	 * 数据Key
	 */
	public static String getDataKey(String eventId,String dsKey,String resultKey){
		return eventId + (char)1 + dsKey + (char)1 + resultKey;
	}
	
	/**
	 * 解析数据Key
	 */
	public static String[] splitDataKey(String dataKey){
		// String.split takes a regular expression; (char)1 is not a regex metacharacter, so it
		// matches literally. Trailing empty parts are dropped, so a key ending in the separator
		// yields fewer parts, and a key with no separator comes back as a one-element array.
		return dataKey.split("" + (char)1);
	}
	
	
	/**
	 * Shares the eventId and dsKey prefix with the meta and data keys and differs only in its
	 * suffix, so a result key of "-rc" or "-meta" passed to getDataKey would produce the same
	 * string.
	 */
	public static String getRowCountKey(String eventId, String dsKey){
		return eventId + (char)1 + dsKey + (char)1 + "-rc";
	}
	
	/**
	 * Per-material keys: context id first, then material id, then a suffix that separates
	 * requirement, supply and reserve entries.
	 */
	public static String getMaterialKey4Require(String mrpContextId, String materialId){
		
		return mrpContextId + (char)1 + materialId + (char)1 + "-require";
	}
	
	public static String getMaterialKey4Supply(String mrpContextId, String materialId){
		
		return mrpContextId + (char)1 + materialId + (char)1 + "-supply";
	}
	
	public static String getMaterialKey4Reserve(String mrpContextId, String materialId){
		
		return mrpContextId + (char)1 + materialId + (char)1 + "-reserveCache";
	}
	
	public static String getMaterialKey4ReserveRemovePo(String mrpContextId, String materialId){
		
		return mrpContextId + (char)1 + materialId + (char)1 + "-reserveRemovePo";
	}
	
	
	public static String getReserveSplitKey(String mrpContextId, String materialId){
		return materialId + (char)1 + mrpContextId + (char)1 + "-reserveCache-split-keys";
	}
	
	public static String getBOMDataKey(String mrpContextId){
		
		return mrpContextId + (char)1 + "-bomdatas";
	}
	
	/**
	 * billEntity is an Object and is turned into text by concatenation, that is through its
	 * toString, or "null" when null.
	 */
	public static String getSelectBillDataKey(String mrpContextId,Object billEntity){
		
		return mrpContextId + (char)1 + billEntity + (char)1 + "-selectbilldatas";
	}
	
	public static String getSelectBillMaterialKey(String mrpContextId){
		
		return mrpContextId + (char)1 + "-selectbillmaterial";
	}
	
	public static String getOriginSelectBillMaterialKey(String mrpContextId){
		
		return mrpContextId + (char)1 + "-originselectbillmaterial";
	}
	
	public static String getSelectBillSizeKey(String mrpContextId){
		
		return mrpContextId + (char)1 + "-selectbillsize";
	}
	
	public static String getSelectMaterialSizeKey(String mrpContextId){
		
		return mrpContextId + (char)1 + "-selectmaterialsize";
	}
	
	public static String getSelectMaterialIsSingleCalcKey(String mrpContextId){
		
		return mrpContextId + (char)1 + "-selectmaterial_is_single_calc";
	}
	
	public static String getSelectMaterialOrgKey(String mrpContextId){
		
		return mrpContextId + (char)1 + "-selectmaterial_org";
	}
	
	
	public static String getBOMMetaKey(String mrpContextId){
		
		return mrpContextId + (char)1 + "-bommetas";
	}
	
	
	public static String getBOMSizeKey(String mrpContextId){
		
		return mrpContextId + (char)1 + "-bomsize";
	}
	
	/**
	 * Same material-first order as the split keys; the plan-order and plan-order-number keys for
	 * one material differ only in their suffix.
	 */
	public static String getMaterial2PlanOrderKey(String mrpContextId, String materialId){
		return materialId + (char)1 + mrpContextId + (char)1 + "-po";
	}
	
	public static String getMaterial2PlanOrderNumDictKey(String mrpContextId, String materialId){
		return materialId + (char)1 + mrpContextId + (char)1 + "-poNumDict";
	}
	
	public static String getMaterialKey4Balance(String mrpContextId, String materialId){
		
		return mrpContextId + (char)1 + materialId + (char)1 + "-balance";
	}
	
	public static String getBalanceSplitKey(String mrpContextId, String materialId){
		
		return materialId + (char)1 + mrpContextId + (char)1 + "-balance-split-keys";
	}
	
	/**
	 * 组合key的分组key
	 * @param groupKeys
	 * @return
	 */
	public static String getGroupKey(String... groupKeys) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < groupKeys.length; i++){
			// The separator is added only once the builder already holds text, which keeps it from
			// leading the key; a leading empty part therefore adds no separator, so ("","B") gives
			// just "B".
			if(sb.length() != 0){
				sb.append((char) 1);
			}
			sb.append(groupKeys[i]);
		}
		return sb.toString();
	}
	
	public static String getMetaColsKey(String eventId,String resultKey){
		return eventId + (char)1 + resultKey + (char)1 + "-metaCols";
	}

	public static String getMaterialTableKey(String eventId){
		return eventId + (char)1+ "-materialTable";
	}
	/**
	 * 源头物料表Key
	 */
	public static String getOriMaterialTableKey(String eventId){
		return eventId + (char)1 + "-oriMaterialTable";
	}
	
	public static String getMaterialPlanTableKey(String eventId){
		return eventId + (char)1 + "-materialPlanTable";
	}
	
	/**
	 * 替代占单
	 * @param supplyBillDynObjId
	 * @param supplyBillDynObjEntryId
	 * @return
	 */
	public static String getReplaceKey(String supplyBillDynObjId, String supplyBillDynObjEntryId){
		// Holds no context id, only the supply bill id and its entry id.
		return supplyBillDynObjId + (char)1 + supplyBillDynObjEntryId + (char)1 + "-Replace";
	}
	
	public static String getPlanOrderSplitKey(String mrpContextId,String pomatId){
		return pomatId + (char)1 + mrpContextId + (char)1 + "-po-split-keys";
	}
	
	public static String getMetaDynamicInfoKey(String mrpContextId,String metaId){
		return mrpContextId + (char)1 + metaId + (char)1 + "metaKey";
	}
	
	public static String getReplaceStructTable(String mrpContextId){
		return mrpContextId + (char)1 + "-repalce-Struct-Table";
	}
	
	public static String getRequireMaterialKey(String mrpContextId){
		return mrpContextId + (char)1 + "-require-material-key";
	}
	
	public static String getReserveRecordSplitKey(String mrpContextId, String materialId){
		return materialId + (char)1 + mrpContextId + (char)1 + "-reserve-record";
	}
	
	public static String getRequireConfigKey(String mrpContextId){
		return mrpContextId + (char)1 + "-require-config-key";
	}
	
	public static String getRequireTrackKey(String mrpContextId){
		return mrpContextId + (char)1 + "-require-track-key";
	}
	
	public static String getInvMaterialKey(String mrpContextId){
		return mrpContextId + (char)1 + "-inv-material-key";
	}
	
	public static String getSelectMaterialPlanScopeKey(String mrpContextId, String material){
		return mrpContextId + (char)1 + material + (char)1 + "-select-material-planscope-key";
	}
	
	public static String getDependRequireMaterialKey(String mrpContextId, String material){
		return mrpContextId + (char)1 + material + (char)1 + "-depend-material-key";
	}
	
	public static String getDependRequireMaterialPlanScopeKey(String mrpContextId, String material){
		return mrpContextId + (char)1 + material + (char)1 + "-depend-material-planscope-key";
	}
	
	public static String getDynamicDeleteDataKey(String mrpContextId, int llc, String billEntity){
		return mrpContextId + (char)1 + billEntity + (char)1 + llc + (char)1 + "-dynamic-deleteData-key";
	}
	
	/**
	 * Appends the suffix directly to queryKey with no separator.
	 */
	public static String getCPSOrderEntryIds(String queryKey) {
		return queryKey + "-GetCPSOrderEntryIds";
	}
}
