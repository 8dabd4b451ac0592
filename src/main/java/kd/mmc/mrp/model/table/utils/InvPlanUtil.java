/*
 * Fills requirement rows that come from an inventory-level plan rather than from an order.
 * updateInvRequireFields finds the plan entry for an organization, a material and the row's
 * extension-dimension values, then stamps the row's bill fields with that entry.
 * createEmptyRequire builds a standalone requirement row marked the same way. getExtendDimToColumn
 * maps each extension dimension to an upper-cased entry.field column of the supply, BOM or
 * requirement model, and getExtendValMap reads those columns from a row. isInvRequire tells
 * whether a row's plan mode is one of the two inventory-level modes.
 */
package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.BomDataModel;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.SupplyDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

/**
 * 缺料表辅助类
 *
 */
public class InvPlanUtil {

	/**
	 * <pre>
	 * 更新的字段包含：
	 * {@link DefaultField.RequireField#BILLID}
	 * {@link DefaultField.RequireField#BILLENTRYID}
	 * {@link DefaultField.RequireField#BILLENTRYSEQ}
	 * {@link DefaultField.RequireField#BILLNUMBER}
	 * {@link DefaultField.RequireField#BILL_ENTITY}
	 * {@link DefaultField.CommonField#__MODEL_NUMBER__}
	 * {@link DefaultField.RequireField#__REQUIRE_SOURCE__} 
	 * </pre>
	 * */
	public static void updateInvRequireFields(IMRPEnvProvider ctx, RequireRowData invRequire, Object org, Object material) {
		// Passes a null entry so the overload below looks the entry up itself.
		updateInvRequireFields(ctx, invRequire, org, material, null);
	}

	/**
	 * The suppression covers the raw HashMap copy made for the entry lookup.
	 */
	@SuppressWarnings({ "unchecked" })
	public static void updateInvRequireFields(IMRPEnvProvider ctx, RequireRowData invRequire, Object org, Object material, InvLevelEntry invLevelEntry) {
		// With no inventory-level strategy on the model, the row is returned unchanged.
		InventoryModel invModel = ctx.getService(InventoryModel.class);
		InvLevel invLevel = invModel.getInvLevel();
		// 是否有设置库存水位计划策略
		if (invLevel == null) {
			return;
		}

		// 处理数据类型为Long
		org = MRPUtil.convert(org, Long.valueOf(0));
		// MRPUtil.convert is given a Long default, so org and material reach the lookup as Long
		// values.
		material = MRPUtil.convert(material, Long.valueOf(0));

		// 传入为空时再进行查找
		if (invLevelEntry == null) {
			// Type 0 selects the requirement model, so the extension values are read from this
			// requirement row's own columns; the map is copied before it is handed to getEntry.
			invLevelEntry = invLevel.getEntry(org, material, new HashMap(InvPlanUtil.getExtendValMap(ctx, invRequire, 0)));
		}
		
		// 找不到库存水位计划 不计算
		if (invLevelEntry == null) {
			// With no matching entry nothing is written, and the row keeps its original bill
			// fields.
			return;
		}
		
		// 标记结构 - 计算缺料表的数据来源 ： 订单 或 库存水位
		invRequire.update(DefaultField.RequireField.BILLID.getName(), invLevelEntry.getId());
		// These updates replace the row's source-bill identity with the plan entry: its id, entry
		// id and sequence, a generated number and the fixed entity id. The model number gets a
		// localized label, and the require-source field is cleared.
		invRequire.update(DefaultField.RequireField.BILLENTRYID.getName(), invLevelEntry.getEntryId());
		invRequire.update(DefaultField.RequireField.BILLENTRYSEQ.getName(), invLevelEntry.getSeq());
		invRequire.update(DefaultField.RequireField.BILLNUMBER.getName(), getInvLevelBillNo(ctx, invLevelEntry));
		invRequire.update(DefaultField.RequireField.BILL_ENTITY.getName(), "msplan_invlevel");
		invRequire.update(DefaultField.CommonField.__MODEL_NUMBER__.name(), ResManager.loadKDString("库存水位", "InvPlanUtil_0", "mmc-mrp-mservice", new Object[] {}));
		invRequire.update(DefaultField.RequireField.__REQUIRE_SOURCE__.getName(), null);
	}

	/**
	 * 获取行数据中扩展维度对应的值
	 *
	 * @return {basedata：value}
	 */
	public static Map<String, Long> getExtendValMap(CalEnv ctx, RowData rowData, int type) {
		// 维度对应的字段 {basedata : entryEntity.field }
		Map<String, String> extendDimToColumn = getExtendDimToColumn(ctx, type);
		// One value per mapped dimension; a dimension that has no matching column in the model
		// gets no key here.
		Map<String, Long> extendValMap = new HashMap<>(extendDimToColumn.size());

		for (Map.Entry<String, String> entry : extendDimToColumn.entrySet()) {
			// Keyed by the base-data entity id and valued by the row's Long in that column, e.g. a
			// dimension mapped to ENTRY.FIELD takes rowData.getLong("ENTRY.FIELD").
			extendValMap.put(entry.getKey(), rowData.getLong(entry.getValue()));
		}
		return extendValMap;
	}

	/**
	 * 获取扩展维度对应的需求/供给/BOM模型的基础资料字段
	 */
	public static Map<String, String> getExtendDimToColumn(CalEnv ctx, int type) {
		InventoryModel invModel = ctx.getService(InventoryModel.class);
		List<String> extendDimensions = invModel.getExtendDimensions();
		Map<String, String> extendKeys = new HashMap<>(extendDimensions.size());

		// With no extension dimensions an empty map is returned and no model metadata is loaded.
		if (extendDimensions.isEmpty()) {
			return extendKeys;
		}

		DynamicObject module;
		// Type 1 reads the supply model, 2 the BOM model, and any other value, including 0, the
		// requirement model.
		switch (type) {
			case 1:
				SupplyDataModel supplyDataModel = ctx.getService(SupplyDataModel.class);
				module = supplyDataModel.getModel();
				break;
			case 2:
				BomDataModel bomDataModel = ctx.getService(BomDataModel.class);
				module = bomDataModel.getModel();
				break;
			default:
				RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
				module = requireDataModel.getModel();
				break;
		}

		// The model's businessentity reference gives the entity id whose metadata lists the
		// entries and fields to search.
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(module.getDynamicObject("businessentity").getString("id"));

		// 主实体
		String name = mainType.getName();

		// Only sub-entities are searched; the name check skips the fields of the main entity
		// itself.
		Map<String, EntityType> allEntities = mainType.getAllEntities();
		// 遍历实体下属的主实体和子实体
		for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
			EntityType value = entry.getValue();
			String entryName = value.getName();

			// 非主实体
			if (!name.equals(entryName)) {
				// 遍历实体下属的字段
				for (Map.Entry<String, IDataEntityProperty> entityPropertyEntry : value.getFields().entrySet()) {
					// A base-data field matches while its base entity id is still in
					// extendDimensions. The remove call both tests and consumes the id, so each
					// dimension maps to the first field found and later fields with the same base
					// entity are ignored.
					IDataEntityProperty property = entityPropertyEntry.getValue();
					// 字段为基础资料
					if (property instanceof BasedataProp && extendDimensions.remove(((BasedataProp) property).getBaseEntityId())) {
						// fmt: $ENTRY.$FIELD
						String entryField = entryName + '.' + entityPropertyEntry.getKey();
						// The key is upper-cased with the English locale, e.g. entry "entryentity"
						// and field "material" give "ENTRYENTITY.MATERIAL".
						extendKeys.put(((BasedataProp) property).getBaseEntityId(), entryField.toUpperCase(Locale.ENGLISH));
					}

					// Once every dimension is matched the field loop ends; the outer loop still
					// visits the remaining entries, but each of them stops after its first field.
					if (extendDimensions.isEmpty()) {
						break;
					}
				}
			}
		}

		return extendKeys;
	}

	/**
	 *  获取计划单号（库存水位特殊生成）
	 * orgNumber_invLevelNumber_seq_date
	 * @param ctx 上下文环境
	 * @param invLevelEntry 库存水位分录
	 * @return 单号
	 * */
	private static String getInvLevelBillNo(IMRPEnvProvider ctx, InvLevelEntry invLevelEntry) {
		CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
		// Only number and createorg of the plan header are loaded; a missing header or org leaves
		// an empty part in the number.
		DynamicObject inv = cacheDatas.reloadDataById("msplan_invlevel", invLevelEntry.getId(), "number,createorg");
		DynamicObject org = inv == null ? null : inv.getDynamicObject("createorg");

		// 组织
		String orgNumber = org == null ? "" : org.getString("number");
		// 库存水位计划
		String invNumber = inv == null ? "" : inv.getString("number");

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// The format is org_plan_seq_day, e.g. org "A", plan "B" and seq 3 give "A_B_3_" followed
		// by today's date as yyyy-MM-dd in the default time zone.
		return String.format("%s_%s_%s_%s", orgNumber, invNumber, invLevelEntry.getSeq(), format.format(new Date()));
	}

	/**
	 *  创建缺料表虚拟数据
	 * @param ctx 上下文环境
	 * @param rQty 数量
	 * @param planScope 计划范围
	 * @param org 组织
	 * @param material 物料
	 * @param date 日期
	 * @param id 库存水位计划ID
	 * @param entryId 库存水位计划分录ID
	 * @param seq 库存水位计划序号
	 * @param entity 标识实体
	 * */
	public static RequireRowData createEmptyRequire(IMRPEnvProvider ctx, BigDecimal rQty, Long planScope, Long org, Long material, Long date, Long id, Long entryId, int seq, String entity) {
		CacheDatas cacheDatas = ctx.getService(CacheDatas.class);

		// The row is built against the live requirement table's columns, but this method does not
		// add it to the table.
		RequirementDataTable requirementDataTable = ctx.requireDatas();
		Map<String, Integer> colIdx = requirementDataTable.getColIdx();
		Object[] obj = new Object[colIdx.size()];
		DynamicObject materialData = cacheDatas.reloadDataById("bd_material", material, "id,number,baseunit");

		// Index -1 and a fresh value array sized to the column map; any column not set below stays
		// null.
		RequireRowData require = new RequireRowData(requirementDataTable.getSrcDatas(), Integer.valueOf(-1), colIdx, obj);
		// 物料
		require.update(DefaultField.RequireField.MATERIAL.getName(), material);
		// 组织
		require.update(DefaultField.RequireField.PRODUCTIONORGUNIT.getName(), org);
		// 缺料数量
		require.update(DefaultField.RequireField.QTY.getName(), rQty);
		// 日期
		require.update(DefaultField.RequireField.DATE.getName(), date);
		// 是否库存水位缺料
		require.update(DefaultField.RequireField.IS_INV_WATER_LEVEL.getName(), Boolean.TRUE);
		// 计量单位
		DynamicObject unit = materialData == null ? null : materialData.getDynamicObject("baseunit");
		// The value is 0 when the material or its base unit cannot be loaded.
		require.update(DefaultField.RequireField.BASEUNIT.getName(), unit != null ? unit.getLong("id") : 0L);
		// 计划范围
		require.update(DefaultField.RequireField.PLANSCOPE.getName(), planScope);

		// 标记结构 - 计算缺料表的数据来源 ： 订单 或 库存水位
		require.update(DefaultField.RequireField.BILLID.getName(), id);
		require.update(DefaultField.RequireField.BILLENTRYID.getName(), entryId);
		require.update(DefaultField.RequireField.BILLENTRYSEQ.getName(), seq);

		DynamicObject orgData = cacheDatas.reloadDataById("bos_org", org, "id,number");

		// 组织
		String orgNumber = orgData == null ? "" : orgData.getString("number");
		// 物料
		String invNumber = materialData == null ? "" : materialData.getString("number");

		// Unlike getInvLevelBillNo, this number uses the material number and the passed date
		// rather than today's date, e.g. org "A", material "M" and seq 2 give "A_M_2_" plus that
		// day as yyyy-MM-dd.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// 单据编码
		require.update(DefaultField.RequireField.BILLNUMBER.getName(), String.format("%s_%s_%s_%s", orgNumber, invNumber, seq, format.format(new Date(date))));
		// 实体标识
		require.update(DefaultField.RequireField.BILL_ENTITY.getName(), entity);
		// 模板
		require.update(DefaultField.CommonField.__MODEL_NUMBER__.name(), ResManager.loadKDString("库存水位", "InvPlanUtil_0", "mmc-mrp-mservice", new Object[] {}));
		// 标记为已匹配
		require.update(DefaultField.RequireField.INV_IS_TRACK_MATCH.getName(), Boolean.TRUE);
		// The row is returned already flagged as an inventory-level shortage and as track-matched.
		return require;
	}

	/**
	 * 根据需求表中的需求策略判断是否为库存水位需求
	 * @param requireData 缺料表行数据
	 * @return true 是库存水位
	 * 			false 不是库存水位
	 * */
	public static boolean isInvRequire(RequireRowData requireData) {
		// 判断策略优先判断需求策略再判断供需策略
		String demandplanmode = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.DEMAND_PLANMODE.getName()), "");
		// The demand plan mode takes priority; the general plan mode is read only when the demand
		// mode converts to an empty string.
		String planmode = StringUtils.isEmpty(demandplanmode) ? MRPUtil.convert(requireData.getValue(DefaultField.RequireField.PLANMODE.getName()), "") : demandplanmode;

		// A case-insensitive match against the MAXANDMININV and REORDERPOINT values; any other
		// mode, or an empty one, gives false.
		return MaterialPlanMode.MAXANDMININV.getValue().equalsIgnoreCase(planmode) || MaterialPlanMode.REORDERPOINT.getValue().equalsIgnoreCase(planmode);
	}
}
