/*
 * Each constant pairs a ConfigItemDataType with a default value held as an Object, and the Java
 * class of each default matches its type. That is Integer for VT_INT, Long for VT_LONG, Boolean
 * for VT_BOOLEAN and String for VT_STRING, so a reader can cast by checking getValueType first.
 */
package kd.mmc.mrp.model.enums;

/**
 * 运行配置项（mrp_runconfig 的编码），带取值类型和缺省值
 */
public enum EnvCfgItem {
	RECORD_DETAIL_LOG(ConfigItemDataType.VT_STRING, "0"),
	MRP_DATA_STORAGE_TYPE(ConfigItemDataType.VT_STRING, "MEM-ONLY"),
	/**
	 * A plain int literal is boxed to Integer here, as for every VT_INT item.
	 */
	MEM_DATA_STORE_CNT(ConfigItemDataType.VT_INT, 6000),
	MATERIAL_PLAN_INFO_SETTINGS(ConfigItemDataType.VT_STRING, ""),
	SAFE_INV_REQUIRE_APPLY_MODE(ConfigItemDataType.VT_STRING, ""),
	RESERVE_RECORD_ENTITY(ConfigItemDataType.VT_STRING, ""),
	MRP_CTRL_QUEUE_TYPE(ConfigItemDataType.VT_STRING, ""),
	MRP_MATERIAL_PLANINFO_BATCH(ConfigItemDataType.VT_INT, 1000),
	PO_REDIS_DATA_BATCH(ConfigItemDataType.VT_INT, 1000),
	PLAN_ORDER_CLEAR_BATCH(ConfigItemDataType.VT_INT, 1000),
	MRP_THREAD_COUNT(ConfigItemDataType.VT_INT, 4),
	MRP_CALC_PROCESSOR(ConfigItemDataType.VT_INT, 4),
	MQ_CLEAR_DAY_SPAN(ConfigItemDataType.VT_INT, 10),
	// 秒
	MQ_TIMEOUT(ConfigItemDataType.VT_LONG, 600L),
	ENABLE_MATERIAL_EXT_PROPS(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
	INV_LEVEL_CALC(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
	DYNAMIC_BOM_RESTORE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
	BATCH_ALGO_USE_CACHE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
	ENABLE_FAST_SUPLLY_SEARCH_MODE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
	USE_DISTRIBUTION_MODE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
	MRP_CONSIDER_PRO_VERSION_TO_BOM(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
	IS_RECORD_BOM_TO_TABLE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
	IS_CALL_CIRCULAR_CONFIG_SERVICE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE);

	/**
	 * Both fields are fixed per constant by the constructor and returned unchanged by the getters.
	 */
	private final ConfigItemDataType valueType;
	private final Object defaultValue;

	EnvCfgItem(ConfigItemDataType valueType, Object defaultValue) {
		this.valueType = valueType;
		this.defaultValue = defaultValue;
	}

	public ConfigItemDataType getValueType() {
		return valueType;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
