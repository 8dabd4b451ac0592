/*
 * Builds and holds the supply side of an MRP run. The constructor loads the supply resource
 * registration mrp_resourceregister_cf by resRegId, derives its field set and out-to-supply
 * mapping, lays out the column indexes of a SupplymentDataTable, and registers the model in CalEnv
 * under SupplyDataModel.class. The overridden ResDataModel hooks hand the event, cache key, model,
 * table and fields to the shared data-fetch flow. After the table has rows, the two
 * loadSupplyMaterialExtProps overloads fill material plan attributes, either across the whole
 * table or for one RowData, using data held by MtPlanInfoModel in the same environment.
 */
package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * <p>物料供应数据相关环境数据模型</p>
 */
public class SupplyDataModel extends ResDataModel {

	/**
	 * Copied from env at construction and stamped on every event built by getEvent.
	 */
	private String mrpContextId;
	/**供应方案ID*/
	private long resRegId;
	/**供需关联关系ID*/
	private Long r2sTransId;
	private DynamicObject supplyModel;
	private SupplymentDataTable supplyDatas;
	/**
	 * Stays null when no r2sTransId is given. Callers of getR2s must allow for that.
	 */
	private List<FieldMapping> r2s;
	private Set<String> supplyFields;
	/**
	 * Out-to-supply field mappings. This is an empty list, never null, when the registration has
	 * no outtosupply.
	 */
	private List<FieldMapping> po2s;

	public SupplyDataModel(long resRegId, Long r2sTransId, CalEnv env) {
		super(env);
		this.resRegId = resRegId;
		this.mrpContextId = env.getMRPContextId();
		this.r2sTransId = r2sTransId;
		// Order matters. init fills supplyFields, and initTableCols both iterates those fields and
		// passes them to buildModelRelation.
		init();
		initTableCols();
		env.addService(SupplyDataModel.class, this);
	}
	
	/**
	 * 初始化供应字段
	 * */
	private void init(){
		
		supplyModel = BusinessDataServiceHelper.loadSingle(resRegId,"mrp_resourceregister_cf");
		supplyFields =buildFields(supplyModel);
		po2s=checkPo2SRelation();	
	}
	
	@Override
	public MRPEvent getEvent() {
		// Each call builds a new event, so callers do not share one instance.
		MRPEvent event = new MRPDataFetchEvent4Supply();
		event.setMrpContextId(this.mrpContextId);
		return event;
	}

	@Override
	public String getCacheKey() {
		// A fixed key, so every SupplyDataModel uses the same cache entry name.
		return "SUPPLY_MODELS";
	}

	@Override
	public DynamicObject getModel() {
		return supplyModel;
	}

	@Override
	public SupplymentDataTable getTable() {
		return supplyDatas;
	}

	@Override
	public Set<String> getFields() {
		return supplyFields;
	}
	
	private void initTableCols() {
		Set<String> cols = new HashSet<>();
		//添加供应关联表的目标字段
		if(r2sTransId != null) {
			DynamicObject r2sTrans = BusinessDataServiceHelper.loadSingle(r2sTransId, "mrp_billfieldtransfer");
			DynamicObjectCollection entry = r2sTrans.getDynamicObjectCollection("entryentity");
			r2s = buildModelRelation(entry, this.supplyFields, false);
			for(FieldMapping r : r2s) {
				cols.add(r.getTo());
			}
		}
		//添加供应日期字段
		cols.add(DefaultField.SupplyField.DATE.getName());
		// The table is created only after cols is complete. Its column indexes are then assigned
		// by hand below.
		supplyDatas = new SupplymentDataTable(this.env , cols);
		//初始化供应数据列索引
		Iterator<String> its  = this.supplyFields.iterator();
		int index = 0;
		while(its.hasNext()) {
			this.supplyDatas.getColIdx().put(its.next().toUpperCase(), index ++);
		}
		// The next free index is the map's current size. In the three-field example, the first
		// missing optional column below gets 3.
		int size = this.supplyDatas.getColIdx().size();//动态字段必须在末尾
		// Each optional column is added only when its name is absent. A supply field already
		// present keeps its index, and the counter does not advance for it.
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.USABLESTOQTY.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.USABLESTOQTY.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.ISSTORAGEDATA.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.ISSTORAGEDATA.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.WAREHOUSE.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.WAREHOUSE.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.STOCKLOT.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.STOCKLOT.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.STOCKTYPE.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.STOCKTYPE.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.STOCKSTATUS.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.STOCKSTATUS.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.SUPPLYORGNAME.getName())) 
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.SUPPLYORGNAME.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.WAREHOUSENAME.getName())) 
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.WAREHOUSENAME.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.LOCATIONNAME.getName())) 
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.LOCATIONNAME.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.SUPPLYOPERATOR.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.SUPPLYOPERATOR.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.WAREHOUSENUMBER.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.WAREHOUSENUMBER.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.POSTPROCESSTIME.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.POSTPROCESSTIME.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.SUPPLANTAG.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.SUPPLANTAG.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.CONFIGPROPERTIES.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.CONFIGPROPERTIES.getName(),size ++);
		//物料组合属性字段
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.MATERIALFLEXPROPS.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.MATERIALFLEXPROPS.getName(),size ++);
		//记录最初始供应量
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.ORIGINQTY.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.ORIGINQTY.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.FLEXMETRICID.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.FLEXMETRICID.getName(),size ++);
		if(!this.supplyDatas.getColIdx().containsKey(DefaultField.SupplyField.FLEXMETRICVALUE.getName()))
			this.supplyDatas.getColIdx().put(DefaultField.SupplyField.FLEXMETRICVALUE.getName(),size ++);
		
		//预定义标记列
		this.supplyDatas.getColIdx().put(DefaultField.CommonField.ID.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__INV_TAG__.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__IS_NEW_PLANORDER__.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__IS_ADJUST__.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__ADJUST_FLAG__.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__ADJUST_QTY__.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__ADJUST_PLAN_DATE__.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__SUPPLY_PRIORITY__.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__SPLIT_SRC_ID__.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__IS_SPLITED__.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__IS_OCCUPIED__.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.CommonField.__MODEL_NUMBER__.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.CommonField.__MODEL_ID__.name(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.BILL_ENTITY.getName(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__IS_REPLACE__.getName(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__WASTE_STORAGE_RATIO__.getName(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__WASTE_STORAGE_DEAL_TIME__.getName(),size ++);
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__WASTE_CHANGED__.getName(),size ++); 
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__ISCENTERTRANS__.getName(),size ++); //用于判断是否是调配产生的供需
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__WASTE_RESERVE_.getName(),size ++); 
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__REQUIRE_IDX__.getName(),size ++); 
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__INV_CHANGED__.getName(),size ++); 
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__IS_COP_SUPPLY__.getName(),size ++); //用于判断是否订单协同产生的供应
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName(),size ++); //用于判断是否是手动生成订单协同的供应
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.INV_IS_TRACK_MATCH.getName(),size ++); //库存数据的追踪匹配标志
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.IS_TRACK_MATCH.getName(),size ++); //非库存供应的追踪匹配标志
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField._IS_RESERVE_SUPPLY_.getName(),size ++); //是否预占供应
		this.supplyDatas.getColIdx().put(DefaultField.SupplyField.DYNAMIC_PLANSCOPE.getName(),size ++); //动态计划范围标识
		
		//供应字段必录项
		this.supplyDatas.getNotNullableColMap().put(DefaultField.SupplyField.MATERIAL.getName(), Long.class);
		// Required columns are listed with the Java type their values must carry: material, bill,
		// supply org and date as Long, and quantity as BigDecimal.
		this.supplyDatas.getNotNullableColMap().put(DefaultField.SupplyField.BILLID.getName(), Long.class);
		this.supplyDatas.getNotNullableColMap().put(DefaultField.SupplyField.QTY.getName(), BigDecimal.class);
		this.supplyDatas.getNotNullableColMap().put(DefaultField.SupplyField.SUPPLYORGUNIT.getName(), Long.class);
		this.supplyDatas.getNotNullableColMap().put(DefaultField.SupplyField.DATE.getName(), Long.class);
	}

	public List<FieldMapping> getPo2s() {
		return po2s;
	}

	/**
	 * With no outtosupply reference, an empty list is returned and nothing is loaded. Otherwise
	 * the referenced mrp_billfieldtransfer is loaded again by id, so its entryentity rows can be
	 * read and turned into mappings against supplyFields.
	 */
	private List<FieldMapping> checkPo2SRelation() {
		if (this.supplyModel.get("outtosupply") == null)
			return new ArrayList<>();
		DynamicObject outToSupply = this.supplyModel.getDynamicObject("outtosupply");
		outToSupply = BusinessDataServiceHelper.loadSingle(outToSupply.get("id"), "mrp_billfieldtransfer");
		DynamicObjectCollection relations = outToSupply.getDynamicObjectCollection("entryentity");
		return buildModelRelation(relations, supplyFields, true);
	}

	public List<FieldMapping> getR2s() {
		return r2s;
	}
	
	/**
	 * 加载供应表格中缺少的物料计划信息
	 */
	public void loadSupplyMaterialExtProps() {
		
		// The local variable holds the same table as the field. The anonymous applier captures it.
		SupplymentDataTable supplyDatas = getTable();
		initMaterialPlanInfos();
		// The applier joins the shared loader to this model: toMap converts one plan-info record
		// into supply column values through infoToMap, and apply writes the collected values into
		// the table.
		KDCloudMRPEnv.IMaterialPlanInfoApply applier = new KDCloudMRPEnv.IMaterialPlanInfoApply() {
			@Override
			public HashMap<String, Object> toMap(Map<String, Object> info) {
				return SupplyDataModel.this.infoToMap(info);
			}
			
			@Override
			public void apply(HashMap<Integer, Map<String, Object>> colVals) {
				supplyDatas.applyColValues(colVals);
			}
		};
		// The material and supply org columns are the keys used to look up each row's plan info.
		loadMaterialPlanInfo(supplyDatas, DefaultField.SupplyField.MATERIAL.getName(), DefaultField.SupplyField.SUPPLYORGUNIT.getName(), applier);
		
	}
	
	/**
	 * Renames four plan-info entries to supply column names: materialattr and postprocessingtime
	 * as ints, operator and plantags as longs. The single-row overload writes the same four
	 * columns.
	 */
	public HashMap<String,Object> infoToMap(Map<String, Object> info){
		HashMap<String,Object> ret=new HashMap<String,Object>();
		ret.put(DefaultField.SupplyField.MATERIALATTR.getName(), MRPUtil.getInt(info, "materialattr"));
		Long  operator=MRPUtil.getLong(info, "operator");
		ret.put(DefaultField.SupplyField.SUPPLYOPERATOR.getName(), operator);
		//计划标签
		ret.put(DefaultField.SupplyField.SUPPLANTAG.getName(), MRPUtil.getLong(info, "plantags"));
		//后处理时间	
		ret.put(DefaultField.SupplyField.POSTPROCESSTIME.getName(), MRPUtil.getInt(info, "postprocessingtime"));
		return ret;
	}
	
	/**
	 * Single-row version of the table-wide load. A null material or org value becomes the text
	 * "null" through String.valueOf before the lookup.
	 */
	public void loadSupplyMaterialExtProps(RowData rowData) {
		MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
		initMaterialPlanInfos();
		String materialId = String.valueOf(rowData.getValue(DefaultField.SupplyField.MATERIAL.getName()));
		String orgId = String.valueOf(rowData.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
		Map<String, Object> info = planInfo.getMaterialPlanInfo(materialId, orgId, new HashMap(InvPlanUtil.getExtendValMap(env, rowData, 1)));
		// When no plan info is found, the row is left untouched, including both tracking-match
		// flags.
		if (info != null) {
			rowData.update(DefaultField.SupplyField.MATERIALATTR.getName(), MRPUtil.getInt(info, "materialattr"));
			rowData.update(DefaultField.SupplyField.SUPPLYOPERATOR.getName(), MRPUtil.getLong(info, "operator"));
			rowData.update(DefaultField.SupplyField.SUPPLANTAG.getName(), MRPUtil.getLong(info, "plantags"));
			rowData.update(DefaultField.SupplyField.POSTPROCESSTIME.getName(), MRPUtil.getInt(info, "postprocessingtime"));
			
			// Element 0 is the tracking-match setting and element 1 is the inventory isolation
			// setting, both for this material and org.
			boolean [] param = getManustrategyParam(materialId, orgId);
			boolean isTrackMatch = param[0];
			boolean isInvIsolation = param[1];
			rowData.update(DefaultField.SupplyField.IS_TRACK_MATCH.getName(),isTrackMatch); //追踪匹配参数
			// ISSTORAGEDATA is read with 0 as the default. A value of 1 marks an inventory row,
			// which takes param[1]. A value of 0 or null takes true.
			if(MRPUtil.convert(rowData.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()),Integer.valueOf(0))!=0) {
				rowData.update(DefaultField.SupplyField.INV_IS_TRACK_MATCH.getName(),isInvIsolation); //对于库存记录库存隔离策略，设置isInvIsolation
			}else {
				rowData.update(DefaultField.SupplyField.INV_IS_TRACK_MATCH.getName(),true);//库存隔离策略默认为追踪匹配
			}
		}
	}

}
