package kd.mmc.mrp.integrate.entity;

import static kd.mmc.mrp.model.enums.DefaultField.RequireField.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPDataMatchPlugin;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.fomula.token.MethodToken;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.DataTranslator;
import kd.mmc.mrp.integrate.KDCloudMRPEnv.IMaterialPlanInfoApply;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.ChooseCycleData;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;

public class RequireDataModel extends ResDataModel {
	
	private static Log logger = LogFactory.getLog(RequireDataModel.class);
	
	private String mrpContextId;
	private long resRegId;
	private Long r2sTransId;
	private DynamicObject requireModel;
	private RequirementDataTable requireDatas;
	
	private List<FieldMapping> r2b;
	private List<FieldMapping> r2s;
	
	private List<FieldMapping> r2sNoFlex = new ArrayList<>();
	private List<FieldMapping> r2sByFlex = new ArrayList<>();
	
	private boolean isByFlex = false;
	private Set<String> materialFlexNos = new HashSet<>();
	
	private List<FieldMapping> outputMapping;
	
	private String outputEntity;
	private String requireBillModelEntity;
	private boolean isPlanOrderExtendEntity;
	// 协同单据类型
	private String outputCollaborativeorder = "mrp_collaborativeorder";
	
	private Set<String> requireFields;
	
	private boolean is_single_calc = false;

	public RequireDataModel(long reqResRegId, Long r2sTransId, CalEnv env) {
		super(env);
		resRegId = reqResRegId;
		this.r2sTransId = r2sTransId;
		mrpContextId = env.getMRPContextId();
		this.init();
		this.initTableCols();
		env.addService(RequireDataModel.class, this);
	}

	private void init() {
		requireModel = BusinessDataServiceHelper.loadSingle(resRegId, "mrp_resourceregister_cf");
		requireFields = buildFields(requireModel);
		r2b = checkB2RModelRelation(requireFields);
		outputMapping = checkOutputModelRelation(requireFields);
		//输出单据取需求模型配置
		if (requireModel.get("outputtype") != null) {
			outputEntity = requireModel.getDynamicObject("outputtype").getString("id");
		}
		// 如果未配置，读取默认的计划订单
		if (StringUtils.isEmpty(outputEntity)) {
			outputEntity = "mrp_planorder";
		}
		
		isPlanOrderExtendEntity = MRPUtil.isPlanOrderExtendEntity(outputEntity);
		
		if (outputEntity.equals("mrp_simulateorder")) {
			outputCollaborativeorder = "mrp_simcolorder";
		}
		
		RunLogModel runLogModel = env.getService(RunLogModel.class);
		String runMode = runLogModel.getRunMode();
		if ("mrp_selectmaterialplan".equalsIgnoreCase(runMode) || "mrp_selectbillplan".equalsIgnoreCase(runMode)) {
			String json = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getSelectMaterialIsSingleCalcKey(env.getMRPContextId()));
			is_single_calc = "1".equals(json);
		}
	}

	
	@Override
	public MRPEvent getEvent() {
		MRPEvent event = new MRPDataFetchEvent4Require();
		event.setMrpContextId(mrpContextId);
		return event;
	}

	@Override
	public String getCacheKey() {
		return "REQUIRE_MODELS";
	}

	@Override
	public DynamicObject getModel() {
		return requireModel;
	}

	@Override
	public RequirementDataTable getTable() {
		return requireDatas;
	}

	@Override
	public Set<String> getFields() {
		return requireFields;
	}

	private void initTableCols() {
		Set<String> indexCols = new HashSet<>();
		if (r2sTransId != null) { // 检查下r2s映射关系是否存在
			DynamicObject r2sTrans = BusinessDataServiceHelper.loadSingle(r2sTransId, "mrp_billfieldtransfer");
			DynamicObjectCollection entry = r2sTrans.getDynamicObjectCollection("entryentity");
			
			r2s = buildModelRelation(entry, requireFields, false);
			Iterator<FieldMapping> its = r2s.iterator();
			while (its.hasNext()) {
				indexCols.add(its.next().getFrom());
			}
			// 区分受分录属性影响的映射
			r2sByFlex = new ArrayList<FieldMapping>(5);
			r2sNoFlex = new ArrayList<FieldMapping>(5);
			FieldMapping flexMapping = null;
			for (FieldMapping mapping : r2s) {
				if ("5".equals(mapping.getConverttype())) {
					isByFlex = true;
					flexMapping = mapping;
				} else {
					r2sNoFlex.add(mapping);
				}
			}
			if (flexMapping != null) {
				//过滤分录属性中属性的映射
				String[] types = getMetricFlexValues(flexMapping.getFlexMetricValue()).toArray(new String[0]);
				Set<String> srcEntitys = MethodToken.loadSourceEntityTypes(materialFlexNos, types);
				
				DynamicObject sourceEntity = r2sTrans.getDynamicObject("srcbill");
				MainEntityType type = EntityMetadataCache.getDataEntityType(sourceEntity.getString("number"));

				DataEntityPropertyCollection props = ((EntryProp)type.getProperty("entryentity")).getItemType().getProperties();

				Set<String> ignores = new HashSet<>();
				for (int i = 0 ; i < props.size() ; i++) {
					IDataEntityProperty prop = (IDataEntityProperty) props.get(i);
					if (prop instanceof DynamicComplexProperty) {
						String entityNumber = ((DynamicComplexProperty)prop).getComplexType().getName();
						if (srcEntitys.contains(entityNumber)) {
							ignores.add(("entryentity."+prop.getName()).toUpperCase());
						}
					}
				}
				
				for (FieldMapping mapping : r2s) {
					if (!ignores.contains(mapping.getFrom())) {
						r2sByFlex.add(mapping);
					}
				}
			}
		}
		if (r2b != null) {
			for (FieldMapping r : r2b) {
				indexCols.add(r.getFrom());
			}
		}
		//需求日期
		indexCols.add(RequireField.DATE.getName());
		//优先级
		indexCols.add(RequireField.__PRIORITY_LEVEL__.getName());
		// 聚合字段投放计划，车辆类型
		indexCols.add(DefaultField.RequireField.PROJECTPLANMODEL.getName());
		indexCols.add(DefaultField.RequireField.VEHICLETYPE.getName());
		
		requireDatas = new RequirementDataTable(env, indexCols);
		// 需求模型字段
		Iterator<String> its = requireFields.iterator();
		int index = 0;
		while (its.hasNext()) {
			requireDatas.getColIdx().put(its.next().toUpperCase(), index++);
		}
		//序号
		int size = requireDatas.getColIdx().size();
		requireDatas.getColIdx().put(CommonField.ID.name(), size++);
		//物料属性，前置期，前处理时间(天)，后处理时间(天)，动态批量，需求合并规则
		if(!requireDatas.getColIdx().containsKey(RequireField.MATERIALATTR.getName())) {
			requireDatas.getColIdx().put(RequireField.MATERIALATTR.getName(), size++);
		}
		
		if(!requireDatas.getColIdx().containsKey(RequireField.INSPECTLEADDAYS.getName())) {
			requireDatas.getColIdx().put(RequireField.INSPECTLEADDAYS.getName(), size++);
		}
		if(!requireDatas.getColIdx().containsKey(RequireField.LEADTYPE.getName())) {
			requireDatas.getColIdx().put(RequireField.LEADTYPE.getName(), size++);
		}
		if(!requireDatas.getColIdx().containsKey(RequireField.FIXEDLEADDAYS.getName())) {
			requireDatas.getColIdx().put(RequireField.FIXEDLEADDAYS.getName(), size++);
		}
		if(!requireDatas.getColIdx().containsKey(RequireField.DYNAMICLEADDAYS.getName())) {
			requireDatas.getColIdx().put(RequireField.DYNAMICLEADDAYS.getName(), size++);
		}
		if(!requireDatas.getColIdx().containsKey(RequireField.PREPROCESSDAYS.getName())) {
			requireDatas.getColIdx().put(RequireField.PREPROCESSDAYS.getName(), size++);
		}
		if(!requireDatas.getColIdx().containsKey(RequireField.POSTPROCESSDAYS.getName())) {
			requireDatas.getColIdx().put(RequireField.POSTPROCESSDAYS.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.DYNAMICBATCH.getName())) {
			requireDatas.getColIdx().put(RequireField.DYNAMICBATCH.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.DEMANDMERGERULE.getName())) {
			requireDatas.getColIdx().put(RequireField.DEMANDMERGERULE.getName(), size++);
		}
		//异常信息，异常编号，计划员
		if (!requireDatas.getColIdx().containsKey(RequireField.EXCEPTIONMESSAGE.getName())) {
			requireDatas.getColIdx().put(RequireField.EXCEPTIONMESSAGE.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.EXCEPTIONNUMBER.getName())) {
			requireDatas.getColIdx().put(RequireField.EXCEPTIONNUMBER.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.REQUIREOPERAOTR.getName())) {
			requireDatas.getColIdx().put(RequireField.REQUIREOPERAOTR.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__IS_MERGE_.getName())) {
			requireDatas.getColIdx().put(DefaultField.RequireField.__IS_MERGE_.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__MERGE_REQBILL_NUM_.getName())) {
			requireDatas.getColIdx().put(DefaultField.RequireField.__MERGE_REQBILL_NUM_.getName(), size++);
		}
		
		if (!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__MERGE_REQBILL_ID_.getName())) {
			requireDatas.getColIdx().put(DefaultField.RequireField.__MERGE_REQBILL_ID_.getName(), size++);
		}
		
		if (!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__MERGE_REQBILL_ENTRYID_.getName())) {
			requireDatas.getColIdx().put(DefaultField.RequireField.__MERGE_REQBILL_ENTRYID_.getName(), size++);
		}
		
		if (!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName())) {
			requireDatas.getColIdx().put(DefaultField.RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__MERGE_REQQTY_.getName())) {
			requireDatas.getColIdx().put(DefaultField.RequireField.__MERGE_REQQTY_.getName(), size++);
		}
		// 需求策略
		if (!requireDatas.getColIdx().containsKey(RequireField.PLAN_STRATEGY.getName())) {
			requireDatas.getColIdx().put(RequireField.PLAN_STRATEGY.getName(), size++);
		}
		// 物料默认的需求策略
		if (!requireDatas.getColIdx().containsKey(RequireField.DEFAULT_PLAN_STRATEGY.getName())) {
			requireDatas.getColIdx().put(RequireField.DEFAULT_PLAN_STRATEGY.getName(), size++);
		}
		
		// 标准批量
		if (!requireDatas.getColIdx().containsKey(RequireField.STAND_QTY.getName())) {
			requireDatas.getColIdx().put(RequireField.STAND_QTY.getName(), size++);
		}
		// 成品率
		if (!requireDatas.getColIdx().containsKey(RequireField.YIELD.getName())) {
			requireDatas.getColIdx().put(RequireField.YIELD.getName(), size++);
		}
		
		// 容差-提前期
		if (!requireDatas.getColIdx().containsKey(RequireField.ADVANCE_ADJUST_PERIOD.getName())) {
			requireDatas.getColIdx().put(RequireField.ADVANCE_ADJUST_PERIOD.getName(), size++);
		}
		// 容差-延迟期
		if (!requireDatas.getColIdx().containsKey(RequireField.DELAY_ADJUST_PERIOD.getName())) {
			requireDatas.getColIdx().put(RequireField.DELAY_ADJUST_PERIOD.getName(), size++);
		}
		// 容差-最大可提前期间
		if (!requireDatas.getColIdx().containsKey(RequireField.TOLER_OF_FORWARD.getName())) {
			requireDatas.getColIdx().put(RequireField.TOLER_OF_FORWARD.getName(), size++);
		}
		// 容差-最大可延迟期间
		if (!requireDatas.getColIdx().containsKey(RequireField.TOLER_OF_DELAY.getName())) {
			requireDatas.getColIdx().put(RequireField.TOLER_OF_DELAY.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.BILL_ENTITY.getName())) {
			requireDatas.getColIdx().put(RequireField.BILL_ENTITY.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.__ISONWORK__.getName())) {
			requireDatas.getColIdx().put(RequireField.__ISONWORK__.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.REPLACEPLAN.getName())) {
			requireDatas.getColIdx().put(RequireField.REPLACEPLAN.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.ISREPLACEPLANMM.getName())) {
			requireDatas.getColIdx().put(RequireField.ISREPLACEPLANMM.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.ISREPLACE.getName())) {
			requireDatas.getColIdx().put(RequireField.ISREPLACE.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.REPLACEPRIORITY.getName())) {
			requireDatas.getColIdx().put(RequireField.REPLACEPRIORITY.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.REPLACESTRA.getName())) {
			requireDatas.getColIdx().put(RequireField.REPLACESTRA.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.REPLACEMETHOD.getName())) {
			requireDatas.getColIdx().put(RequireField.REPLACEMETHOD.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.FLEXMETRICID.getName())) {
			requireDatas.getColIdx().put(RequireField.FLEXMETRICID.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.FLEXMETRICVALUE.getName())) {
			requireDatas.getColIdx().put(RequireField.FLEXMETRICVALUE.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.ISDEPENTREQ.getName())) {
			requireDatas.getColIdx().put(RequireField.ISDEPENTREQ.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.REQUIRETYPE.getName())) {
			requireDatas.getColIdx().put(RequireField.REQUIRETYPE.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.MATERIALNAME.getName())) {
			requireDatas.getColIdx().put(RequireField.MATERIALNAME.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.MATERIALNUMBER.getName())) {
			requireDatas.getColIdx().put(RequireField.MATERIALNUMBER.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.PRODUCTORGNAME.getName())) {
			requireDatas.getColIdx().put(RequireField.PRODUCTORGNAME.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.PRODUCTORGNUMBER.getName())) {
			requireDatas.getColIdx().put(RequireField.PRODUCTORGNUMBER.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.PLANMODE.getName())) {
			requireDatas.getColIdx().put(RequireField.PLANMODE.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.INVALIDDATE.getName())) {
			requireDatas.getColIdx().put(RequireField.INVALIDDATE.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.SAFEINVTYPE.getName())) {
			requireDatas.getColIdx().put(RequireField.SAFEINVTYPE.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.SAFEINVDAYS.getName())) {
			requireDatas.getColIdx().put(RequireField.SAFEINVDAYS.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.MATERIALFLEXPROPS.getName())) {
			requireDatas.getColIdx().put(RequireField.MATERIALFLEXPROPS.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.IN_STORAGE_ORG.getName())) {
			requireDatas.getColIdx().put(RequireField.IN_STORAGE_ORG.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.IN_STORAGE_WAREHOUSE.getName())) {
			requireDatas.getColIdx().put(RequireField.IN_STORAGE_WAREHOUSE.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.IN_STORAGE_SHIPPING.getName())) {
			requireDatas.getColIdx().put(RequireField.IN_STORAGE_SHIPPING.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.SUPPLY_NETWORK.getName())) {
			requireDatas.getColIdx().put(RequireField.SUPPLY_NETWORK.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.DEMAND_SUPPLY_STRATEGY.getName())) {
			requireDatas.getColIdx().put(RequireField.DEMAND_SUPPLY_STRATEGY.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.SUPPLY_STRATEGY.getName())) {
			requireDatas.getColIdx().put(RequireField.SUPPLY_STRATEGY.getName(), size++);
		}
		//最上级物料需求时间
		if (!requireDatas.getColIdx().containsKey(RequireField.TOP_REQUIRE_DATE.getName())) {
			requireDatas.getColIdx().put(RequireField.TOP_REQUIRE_DATE.getName(), size++);
		}

		if (!requireDatas.getColIdx().containsKey(RequireField.PLANSCOPE.getName())) {
			requireDatas.getColIdx().put(RequireField.PLANSCOPE.getName(), size++);
		}
		if (!requireDatas.getColIdx().containsKey(RequireField.SUPPLIER.getName())) {
			requireDatas.getColIdx().put(RequireField.SUPPLIER.getName(), size++);
		}
		requireDatas.getColIdx().put(_LAST_DATE_.name(), size++);
		requireDatas.getColIdx().put(__ISDEPENDENT__.name(), size++);
		requireDatas.getColIdx().put(__START_DATE__.name(), size++);
		requireDatas.getColIdx().put(__END_DATE__.name(), size++);
		requireDatas.getColIdx().put(__PRIORITY_LEVEL__.name(), size++);
		
		requireDatas.getColIdx().put(CommonField.__MODEL_NUMBER__.name(), size++);
		requireDatas.getColIdx().put(CommonField.__MODEL_ID__.name(), size++);
		requireDatas.getColIdx().put(RequireField.__INV_PO_QTY__.name(), size++);
		requireDatas.getColIdx().put(RequireField.__SUPPLY_QTY__.name(), size++);
		requireDatas.getColIdx().put(RequireField.__REAL_QUATA__.name(), size++);
		
		requireDatas.getColIdx().put(__BOM_VERSION__.name(), size++);
		requireDatas.getColIdx().put(__CHILDTYPE__.name(), size++);
		requireDatas.getColIdx().put(__CHILDAMTTYPE__.name(), size++);
		requireDatas.getColIdx().put(__CHILDNUMERATOR__.name(), size++);
		requireDatas.getColIdx().put(__CHILDDENOMINATOR__.name(), size++);
		requireDatas.getColIdx().put(__CHILDQTY__.name(), size++);
		requireDatas.getColIdx().put(__CHILDFIXSCRAP__.name(), size++);
		requireDatas.getColIdx().put(__CHILDSCRAPRATE__.name(), size++);
		requireDatas.getColIdx().put(__CHILDSUPPLYTYPE__.name(), size++);
		requireDatas.getColIdx().put(__PLAN_TAG__.name(), size++);
		requireDatas.getColIdx().put(__SRC_DATE__.name(), size++);
		requireDatas.getColIdx().put(__REQUIRE_SOURCE__.name(), size++);
		
		requireDatas.getColIdx().put(__REQUIRE_ORG_CHAIN__.name(), size++);
		requireDatas.getColIdx().put(__ORDER_DATE__.name(), size++);
		requireDatas.getColIdx().put(__MATERIALPLAN__.name(), size++);
		requireDatas.getColIdx().put(__CHILDMATERIALPLAN__.name(), size++);
		requireDatas.getColIdx().put(__PLAN_USER__.name(), size++);
		
		requireDatas.getColIdx().put(__BOMID__.name(), size++);
		requireDatas.getColIdx().put(__PARENT_BOMID__.name(), size++);

		requireDatas.getColIdx().put(__SCRAPRATIO__.name(), size++);
		requireDatas.getColIdx().put(__DYNAMICSCRAPRATIO__.name(), size++);
		requireDatas.getColIdx().put(__FIXSCRAP__.name(), size++);
		requireDatas.getColIdx().put(__DYNAMICSCRAPFORMULA__.name(), size++);
		
		requireDatas.getColIdx().put(__LEADTIME__.name(), size++);

		requireDatas.getColIdx().put(__IS_EXPANDABLE__.name(), size++);
		requireDatas.getColIdx().put(__ORIGIN_DEMAND_DATE__.name(), size++);

		requireDatas.getColIdx().put(__REAL_PARENT_MATERIAL__.name(), size++);
		requireDatas.getColIdx().put(__REPLACE_STRUCT__.name(), size++);
		requireDatas.getColIdx().put(__PARENT_MATERIAL__.name(), size++);
		requireDatas.getColIdx().put(__REPLACE_KEY__.name(), size++);
		requireDatas.getColIdx().put(__BOM_ENTRYID__.name(), size++);
		
		requireDatas.getColIdx().put(__REPLACE_MATERIAL__.name(), size++);
		requireDatas.getColIdx().put(__REPLACE_QTY__.name(), size++);
		
		requireDatas.getColIdx().put(RequireField.PARENT_BOMNUMBER.name(), size++);
		
		requireDatas.getColIdx().put(__COPTYPE__.name(), size++);
		requireDatas.getColIdx().put(__COPOPERATION__.name(), size++);
		requireDatas.getColIdx().put(__CHILDVALIDDATE__.name(), size++);
		requireDatas.getColIdx().put(__CHILDINVALIDDATE__.name(), size++);
		requireDatas.getColIdx().put(__ENTRYAUXPROPERTY__.name(), size++);

		requireDatas.getColIdx().put(__REMARK__.name(), size++);
		
		requireDatas.getColIdx().put(RequireField.IS_TRACK_MATCH.name(), size++);
		requireDatas.getColIdx().put(RequireField.INV_IS_TRACK_MATCH.name(), size++);
		
		requireDatas.getColIdx().put(RequireField.SUPPLY_TRACKNUMBER.name(), size++);
		
		requireDatas.getColIdx().put(RequireField.__QUOTA_SUPPLIER__.name(), size++);
		
		requireDatas.getColIdx().put(RequireField.__ORIGIN_REQUIRE_ORG__.name(), size++);
		requireDatas.getColIdx().put(RequireField.__IS_INTERNAL_GROSS_DEMAND__.name(), size++);
		requireDatas.getColIdx().put(RequireField.__DEPENDENT_UNIT_QTY__.name(), size++);
		
		requireDatas.getColIdx().put(RequireField.SUPPLIER_ORG.getName(), size++);
		requireDatas.getColIdx().put(RequireField.SUPPLIER_WAREHOUSE.getName(), size++);
		requireDatas.getColIdx().put(RequireField.SUPPLIER_SHIPPING.getName(), size++); 
		requireDatas.getColIdx().put(RequireField.MATERIALPLAN_CREATEORG.getName(), size++);
		requireDatas.getColIdx().put(RequireField.MATERIALMFTINFO.getName(), size++);
		requireDatas.getColIdx().put(RequireField.MFTVERSION.getName(), size++);
		
		requireDatas.getColIdx().put(RequireField.REORDERPOINT.getName(), size++);
		requireDatas.getColIdx().put(RequireField.MAX.getName(), size++);
		requireDatas.getColIdx().put(RequireField.MIN.getName(), size++);
		requireDatas.getColIdx().put(RequireField.IS_INV_WATER_LEVEL.getName(), size++);
		requireDatas.getColIdx().put(RequireField.DEMAND_PLANMODE.getName(), size++);
		requireDatas.getColIdx().put(RequireField.DEMAND_MAX.getName(), size++);
		requireDatas.getColIdx().put(RequireField.DEMAND_MIN.getName(), size++);
		requireDatas.getColIdx().put(RequireField.IS_VIRTUAL_REQUIRE.getName(), size++);

		// 允许调拨
		requireDatas.getColIdx().put(RequireField.ISSTOCKALLOT.getName(), size++);

		// 来源
		requireDatas.getColIdx().put(RequireField.ORIGIN_BILLENTITY.getName(), size++);
		requireDatas.getColIdx().put(RequireField.ORIGIN_BILLID.getName(), size++);
		requireDatas.getColIdx().put(RequireField.ORIGIN_BILLNUMBER.getName(), size++);
		requireDatas.getColIdx().put(RequireField.ORIGIN_BILLENTRYID.getName(), size++);
		requireDatas.getColIdx().put(RequireField.ORIGIN_BILLENTRYSEQ.getName(), size++);
		
		requireDatas.getColIdx().put(RequireField.BATCHPOLICY.name(), size++);
		requireDatas.getColIdx().put(RequireField.BATCHINCQTY.name(), size++);
		requireDatas.getColIdx().put(RequireField.BATCHINCREMENT.name(), size++);
		requireDatas.getColIdx().put(RequireField.MINBATCHQTY.name(), size++);
		requireDatas.getColIdx().put(RequireField.MAXBATCHQTY.name(), size++);
		requireDatas.getColIdx().put(RequireField.PARTITIONQTY.name(), size++);
		requireDatas.getColIdx().put(RequireField.FIXEDPERIOD.name(), size++);
		requireDatas.getColIdx().put(RequireField.DYNAMICCYCLE.name(), size++);
		requireDatas.getColIdx().put(RequireField.SPECIFIEDPERIOD.name(), size++);
		requireDatas.getColIdx().put(RequireField.SEPARATORSYMBOL.name(), size++);
		requireDatas.getColIdx().put(RequireField.INTERVALPERIOD.name(), size++);
		
		requireDatas.getColIdx().put(RequireField.__INVLEVEL_BILLNUMBER__.getName(), size++);
		requireDatas.getColIdx().put(RequireField.__INVLEVEL_REQUIRE__.getName(), size++);
		requireDatas.getColIdx().put(RequireField.__PO_ID__.getName(), size++);
		
		requireDatas.getColIdx().put(RequireField.BATCHPOLICYRICHQTY.getName(), size++);
		requireDatas.getColIdx().put(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), size++);
		requireDatas.getColIdx().put(RequireField.BATCHPOLICYRICHDATE.getName(), size++);

		// 预留类型
		requireDatas.getColIdx().put(RequireField.RESERVEDTYPE.getName(), size++);
		requireDatas.getColIdx().put(RequireField.RESERVE_BILLNO.getName(), size++);
		requireDatas.getColIdx().put(RequireField.RESERVE_BILLID.getName(), size++);
		requireDatas.getColIdx().put(RequireField.RESERVE_BILLENTRYID.getName(), size++);
		requireDatas.getColIdx().put(RequireField.RESERVE_BILLENTRYSEQ.getName(), size++);
		// 不能为空的字段：物料，需求单据ID，需求数量，生产组织，需求日期
		requireDatas.getNotNullableColMap().put(RequireField.MATERIAL.getName(), Long.class);
		requireDatas.getNotNullableColMap().put(RequireField.BILLID.getName(), Long.class);
		requireDatas.getNotNullableColMap().put(RequireField.QTY.getName(), BigDecimal.class);
		requireDatas.getNotNullableColMap().put(RequireField.PRODUCTIONORGUNIT.getName(), Long.class);
		requireDatas.getNotNullableColMap().put(RequireField.DATE.getName(), Long.class);
		
	}

	private List<FieldMapping> checkB2RModelRelation(Set<String> fromFields) {
		DynamicObject bomModel = requireModel.getDynamicObject("relativetransfer");
		if (bomModel == null)
			return null;
		bomModel = BusinessDataServiceHelper.loadSingle(bomModel.get("id"), "mrp_billfieldtransfer");
		DynamicObjectCollection relations = bomModel.getDynamicObjectCollection("entryentity");
		return buildModelRelation(relations, fromFields, false);
	}

	private List<FieldMapping> checkOutputModelRelation(Set<String> fromFields) {
		if (requireModel.get("outputmapping") == null) {
			requireBillModelEntity = "mrp_demandbill_model_inh";
			return new ArrayList<FieldMapping>();
		} else {
			DynamicObject outputModel = requireModel.getDynamicObject("outputmapping");
			outputModel = BusinessDataServiceHelper.loadSingle(outputModel.get("id"), "mrp_billfieldtransfer");
			this.requireBillModelEntity = outputModel.getString("srcbill.id");
			DynamicObjectCollection relations = outputModel.getDynamicObjectCollection("entryentity");
			return buildModelRelation(relations, fromFields,true);
		}
	}

	public List<FieldMapping> getR2b() {
		return r2b;
	}
	
	private Boolean isNullValueMatch = null;
	
	public boolean r2sHavSNullValueMatch(){
		if(isNullValueMatch==null) {
			isNullValueMatch = false;
			List<FieldMapping> fieldMappings = getR2s();
			for(FieldMapping mapping : fieldMappings) {
				if(mapping.isNullValueMatch()) {
					isNullValueMatch = true;
					break;
				}
			}
		}
		return isNullValueMatch;
	}

	/**
	 * 获取需求到物料计划映射关系 r2s
	 */
	public List<FieldMapping> getR2s() {
		return getR2s(false);
	}
	
	/**
	 * 获取需求到物料计划映射关系 r2s
	 * @param isDepentReq 是否相关需求
	 */
	public List<FieldMapping> getR2s(boolean isDepentReq) {
		if ("1".equals(((IMRPEnvProvider)env).getLocalParams("__MRP_CYCLE_CNT__"))) {
			return r2sNoFlex;
		}
		if (isDepentReq && !r2sByFlex.isEmpty()) {
			return r2sByFlex;
		} else {
			return r2sNoFlex;
		}
	}
	
	/**
	 * 取其中被选中的值，剔除其他干扰
	 * @param flexMetricValue
	 */
	public Set<String> getMetricFlexValues(String flexMetricValue) {
		Set<String> billNos = new HashSet<>(16);
		if (StringUtils.isEmpty(flexMetricValue))
			return billNos;
		// 获得“label[value,value]”中被选中的数据
		int startIndex = flexMetricValue.indexOf("[");
		int endIndex = flexMetricValue.indexOf("]");
		if (startIndex != -1 && endIndex != -1) {
			String value = flexMetricValue.substring(startIndex + 1, endIndex);
			String[] nums = value.split("[,]");

			for (String num : nums) {
				if (kd.bos.dataentity.utils.StringUtils.isNotBlank(num)) {
					String billNo = num.substring(1, (num.length() - 1));
					billNos.add(billNo);
				}
			}
			return billNos;
		} else {
			return billNos;
		}
	}
	
	public boolean isByFlex() {
		return isByFlex;
	}
	
	public Set<String> getMaterialFlexNos() {
		return materialFlexNos;
	}

	public List<FieldMapping> getOutputMapping() {
		return outputMapping;
	}

	/**
	 * 需求模型配置承载单据
	 */
	public String getRequireBillModelEntity() {
		return requireBillModelEntity;
	}

	public String getOutputType() {
		return outputEntity;
	}
	
	public boolean isPlanOrderExtendEntity() {
		return this.isPlanOrderExtendEntity;
	}

	public String getOutputCollaborativeorder() {
		return outputCollaborativeorder;
	}
	
	private static String[] manustrategyGroupFields = new String[]{"id", "strategy", "priority"};
	private DataTranslator dt = new DataTranslator();
	private static final String REDIS_STRATEGY = "strategy";
	public void loadRequireMaterialExtProps() {
		RequirementDataTable requireDatas = getTable();
		initMaterialPlanInfos();
		IMaterialPlanInfoApply applier = new IMaterialPlanInfoApply() {
			@Override
			public HashMap<String, Object> toMap(Map<String, Object> info) {
				return infoToRequireMap(info);
			}

			@Override
			public void apply(HashMap<Integer, Map<String, Object>> colVals) {
				requireDatas.applyColValues(colVals);
			}
			
		};
		loadMaterialPlanInfo(requireDatas, RequireField.MATERIAL.getName(), RequireField.SUPPLYORGUNIT.getName(), RequireField.PRODUCTIONORGUNIT.getName(), applier);
	}
	
	@Override
	protected void colValPut(Map<Integer, Map<String, Object>> colVals, int i, IMaterialPlanInfoApply applier, Map<String, Object> info) {
		PlanScopeModel planScopeModel = env.getService(PlanScopeModel.class);
		// 范围内外处理
		info = planScopeModel.loadPlanScope2RequireData(getTable().fetchRow(i), info);
		// 属性范围模式返回有可能为空不需要覆盖了
		if (info == null) {
			return;
		}
		super.colValPut(colVals, i, applier, info);
	}
	
	public HashMap<String, Object> infoToRequireMap(Map<String, Object> info){
		HashMap<String, Object> ret = new HashMap<>();
		// 物料属性
		ret.put(RequireField.MATERIALATTR.getName(), MRPUtil.getInt(info, "materialattr"));
		// 物料计划Id
		ret.put(RequireField.__MATERIALPLAN__.getName(), MRPUtil.getLong(info, "id"));
		// 物料信息创建组织
		ret.put(RequireField.MATERIALPLAN_CREATEORG.getName(), MRPUtil.getLong(info, "createorg"));
		//供应网络
		ret.put(RequireField.SUPPLY_NETWORK.getName(), info.get("supplynetwork"));
		ret.put(RequireField.LEADTYPE.getName(), MRPUtil.getString(info, "leadtimetype"));
		// 固定前置期(天)
		ret.put(RequireField.FIXEDLEADDAYS.getName(), MRPUtil.getInt(info, "fixedleadtime"));
		// 变动前置期(天)
		ret.put(RequireField.DYNAMICLEADDAYS.getName(), MRPUtil.getInt(info, "changeleadtime"));
		// 检验提前期(天)
		ret.put(RequireField.INSPECTLEADDAYS.getName(), MRPUtil.getInt(info, "inspectionleadtime"));
		// 前处理时间(天)
		ret.put(RequireField.PREPROCESSDAYS.getName(), MRPUtil.getInt(info, "preprocessingtime"));
		// 后处理时间(天)
		ret.put(RequireField.POSTPROCESSDAYS.getName(), MRPUtil.getInt(info, "postprocessingtime"));
		// 变动批量
		ret.put(RequireField.DYNAMICBATCH.getName(), MRPUtil.getBigDecimal(info, "changebatch"));
		//成品率
		ret.put(RequireField.YIELD.getName(), MRPUtil.getBigDecimal(info, "yield"));
		//特征：计划标识
		ret.put(RequireField.__PLAN_TAG__.getName(), MRPUtil.getLong(info, "plantags"));
		//特征：损耗率
		ret.put(RequireField.__CHILDSCRAPRATE__.getName(), MRPUtil.getBigDecimal(info, "wastagerate"));
		//需求操作员
		ret.put(RequireField.REQUIREOPERAOTR.getName(), MRPUtil.getLong(info, "operator"));
		ret.put(RequireField.__PLAN_USER__.getName(), MRPUtil.getLong(info, "operator"));
		ret.put(RequireField.PLANMODE.getName(), MRPUtil.getString(info, "planmode"));//计划方式
		ret.put(RequireField.DEMANDMERGERULE.getName(), MRPUtil.getLong(info, "demandmergerule"));//需求合并规则
		Long manufactureGroup = MRPUtil.getLong(info, "manufacturegroup");
		String s = getDefaultStrategyByStrategyGroupId(manufactureGroup);
		ret.put(RequireField.DEFAULT_PLAN_STRATEGY.getName(), s);
		// 存在不允许策略标记时需求策略置为0
		if (info.get("inv_not_allow_strategy") != null) {
			ret.put(RequireField.PLAN_STRATEGY.getName(), 0L);
		}
		
		ret.put(RequireField.ADVANCE_ADJUST_PERIOD.getName(), info.get("allowleadtime"));
		ret.put(RequireField.DELAY_ADJUST_PERIOD.getName(), info.get("allowdelayperiod"));
		ret.put(RequireField.TOLER_OF_FORWARD.getName(), info.get("leadadvance"));
		ret.put(RequireField.TOLER_OF_DELAY.getName(), info.get("delaytolerance"));
		//批量策略
		ret.put(RequireField.BATCHPOLICY.getName(), MRPUtil.getString(info, "lotpolicy"));
		//批增量
		ret.put(RequireField.BATCHINCQTY.getName(), MRPUtil.getBigDecimal(info, "batchqty"));
		//增量基数
		ret.put(RequireField.BATCHINCREMENT.getName(), MRPUtil.getBigDecimal(info, "batchincrement"));
		//最小订货量
		ret.put(RequireField.MINBATCHQTY.getName(), MRPUtil.getBigDecimal(info, "minlotsize"));
		//最大订货量
		ret.put(RequireField.MAXBATCHQTY.getName(), MRPUtil.getBigDecimal(info, "maxlotsize"));
		//拆分基数
		ret.put(RequireField.PARTITIONQTY.getName(), MRPUtil.getBigDecimal(info, "partitionbase"));
		//固定期间
		ret.put(RequireField.FIXEDPERIOD.getName(), MRPUtil.getInt(info, "fixedperiod"));
		//动态周期
		ret.put(RequireField.DYNAMICCYCLE.getName(), MRPUtil.getInt(info, "dynamiccycle"));
		//指定期间
		ret.put(RequireField.SPECIFIEDPERIOD.getName(), MRPUtil.getLong(info, "specifiedperiod"));
		//分隔符
		ret.put(RequireField.SEPARATORSYMBOL.getName(), MRPUtil.getString(info, "separatorsymbol"));
		//间隔期间
		ret.put(RequireField.INTERVALPERIOD.getName(), MRPUtil.getInt(info, "intervalperiod"));
		// 预留类型
		ret.put(RequireField.RESERVEDTYPE.getName(), MRPUtil.getString(info, "reservedtype"));
		
		return ret;
	}
	
	/**
	 * 通过计划策略组获取对应的缺省计划策略代码，结果会缓存。
	 * @param manufactureGroup
	 */
	private String getDefaultStrategyByStrategyGroupId(Long manufactureGroup) {
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		Map<String, HashMap<String, Object>> id2ObjCache = cacheDatas.getId2ObjCache();
		
		if (manufactureGroup != null && manufactureGroup > 0) {
			String key = "mpdm_manustrategy_group\u0001" + manufactureGroup;
			if (!id2ObjCache.containsKey(key)) {
				String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(env.getMRPContextId(), key);
				String cacheVal = MRPCacheManager.getInst().getSubData(env, REDIS_STRATEGY, cacheKey);
				HashMap<String, Object> strategy = null;
				if (cacheVal != null) {
					strategy = dt.deserialize(cacheVal, HashMap.class);
					id2ObjCache.put(key, strategy);
				} else {
					QFilter[] filters = new QFilter[] {new QFilter("id", "=", manufactureGroup)};
					String selectFields = "id, entryentity.strategynumber strategy, entryentity.priority priority";
					DataSet ds = cacheDatas.loadCacheDatas("mpdm_manustrategy_group",selectFields, filters, "entryentity.priority desc");
					try {
						if (ds == null) {
							ds = ORM.create().queryDataSet(this.getClass().getName(), "mpdm_manustrategy_group", selectFields, filters, "entryentity.priority desc", 1);
						}
						if (ds.hasNext()) {
							strategy = new HashMap<String, Object>();
							Row row = ds.next();
							for (String field : manustrategyGroupFields) {
								strategy.put(field.trim(), row.get(field));
							}
							id2ObjCache.put(key, strategy);
							MRPCacheManager.getInst().putSubData(env, REDIS_STRATEGY, cacheKey, dt.serialize(strategy));
						}
					} finally {
						if (ds != null) {
							ds.close();
						}
					}
		    	}
				if (strategy != null) {
					Object s = strategy.get("strategy");
					return s == null? null :String.valueOf(s);
				} else {
					id2ObjCache.put(key, null);
				}
			} else if (id2ObjCache.get(key) != null) {
				Object s = id2ObjCache.get(key).get("strategy");
				return s == null? null :String.valueOf(s);
			}
		}
		return null;
	}
	
	
	/**
	 * 根据需求合并规则生成合并数据表
	 * 
	 * @param ruleId
	 */
	public MergeDataTable createMergeTable(String ruleId) {
		// 获取合并规则
		DynamicObject rule = mergeRuleCache.get(String.valueOf(ruleId));
		if (rule == null) {
			rule = reloadDataById("mpdm_mergerule", ruleId);
			mergeRuleCache.put(String.valueOf(ruleId), rule);
		}

		// 获取合并维度
		DynamicObject mergeDimen = rule.getDynamicObject("mergedimen");
		Long mdId = mergeDimen.getLong("id");
		mergeDimen = mergeDimenCache.get(String.valueOf(mdId));
		if (mergeDimen == null) {
			mergeDimen = reloadDataById("mpdm_mergedimension", mdId);
			mergeDimenCache.put(String.valueOf(mdId), mergeDimen);
		}
		BigDecimal splitBatch = rule.getBigDecimal("splitbatch");
		
		// 获取合并维度分录
		DynamicObjectCollection entrys = mergeDimen.getDynamicObjectCollection("entryentity");

		MergeDataTable mergeDataTable = new MergeDataTable();
		// 构建合并字段
		Set<String> mergeFields = mergeDataTable.getMergeFields();
		mergeDataTable.setSplitBatch(splitBatch);
		for (DynamicObject entry : entrys) {
			String identif = entry.getString("attridentif").toUpperCase();
			mergeFields.add(identif);
		}
		mergeDataTable.setCycleType(rule.getString("cycletype"));
		mergeDataTable.setDynamicCycle(rule.getInt("dynamiccycle"));
		mergeDataTable.setFixedCycle(rule.getInt("fixedcycle"));
		DynamicObject chooseCycle = rule.getDynamicObject("choosecycle");
		mergeDataTable.setDateOffsetDay(rule.getInt("date_offsetday"));
		mergeDataTable.setMergeType(rule.getString("mergetype"));
		mergeDataTable.setRequireSource(rule.containsProperty("is_require_source")?rule.getBoolean("is_require_source"):false);
		if (chooseCycle != null) {
			List<ChooseCycleData> cycleDatas = mergeDataTable.getChooseCycleDatas();
			Long cycleId = chooseCycle.getLong("id");
			chooseCycle = mergeCycleCache.get(String.valueOf(cycleId));
			if (chooseCycle == null) {
				chooseCycle = reloadDataById("mpdm_mergecycle", cycleId);
				mergeCycleCache.put(String.valueOf(cycleId), chooseCycle);
			}
			DynamicObjectCollection collection = chooseCycle.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : collection) {
				Date startDate = entry.getDate("entrystartdate");
				Date endDate = entry.getDate("entryenddate");
				Date mergeDate = entry.getDate("entrymergedate");
				ChooseCycleData cycleData = new ChooseCycleData(startDate, endDate, mergeDate);
				cycleDatas.add(cycleData);
			}
		}
		return mergeDataTable;
	}

	private HashMap<String, DynamicObject> mergeRuleCache = new HashMap<String, DynamicObject>();
	private HashMap<String, DynamicObject> mergeDimenCache = new HashMap<String, DynamicObject>();
	private HashMap<String, DynamicObject> mergeCycleCache = new HashMap<String, DynamicObject>();

	public HashMap<String, DynamicObject> getMergeRuleCache() {
		return mergeRuleCache;
	}

	public HashMap<String, DynamicObject> getMergeDimenCache() {
		return mergeDimenCache;
	}

	public HashMap<String, DynamicObject> getMergeCycleCache() {
		return mergeCycleCache;
	}
	
	public void loadRequireMaterialExtProps(RequireRowData rowData) {
		MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
		initMaterialPlanInfos();
		String materialId = String.valueOf(rowData.getValue(RequireField.MATERIAL.getName()));
		String orgId = String.valueOf(rowData.getValue(RequireField.SUPPLYORGUNIT.getName()));
		if(orgId==null || "null".equals(orgId)) {
			orgId = String.valueOf(rowData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
		}
		Map<String, Object> info = planInfo.getMaterialPlanInfo(materialId, orgId, new HashMap<> (InvPlanUtil.getExtendValMap(env, rowData, 0)));
		
		if (info != null) {
			PlanScopeModel planScopeModel = env.getService(PlanScopeModel.class);
			info = planScopeModel.loadPlanScope2RequireData(rowData, info);
			// 属性范围模式返回有可能为空不需要覆盖了
			if (info == null) {
				return;
			}
			//计划相关信息
			//物料属性
			rowData.update(RequireField.MATERIALATTR.getName(), info.get("materialattr"));
			// 物料计划Id
			rowData.update(RequireField.__MATERIALPLAN__.getName(), info.get("id"));
			// 物料信息创建组织
			rowData.update(RequireField.MATERIALPLAN_CREATEORG.getName(), info.get("createorg"));
			//供应网络
			rowData.update(RequireField.SUPPLY_NETWORK.getName(), info.get("supplynetwork"));
			//提前期类型
			rowData.update(RequireField.LEADTYPE.getName(), info.get("leadtimetype"));
			//固定前置期(天)
			rowData.update(RequireField.FIXEDLEADDAYS.getName(), info.get("fixedleadtime"));
			//变动前置期(天)
			rowData.update(RequireField.DYNAMICLEADDAYS.getName(), info.get("changeleadtime"));
			//检验提前期(天)
			rowData.update(RequireField.INSPECTLEADDAYS.getName(), info.get("inspectionleadtime"));
			//前处理时间(天)
			rowData.update(RequireField.PREPROCESSDAYS.getName(), info.get("preprocessingtime"));
			//后处理时间(天)
			rowData.update(RequireField.POSTPROCESSDAYS.getName(), info.get("postprocessingtime"));
			//变动批量
			rowData.update(RequireField.DYNAMICBATCH.getName(), info.get("changebatch"));
			//成品率
			rowData.update(RequireField.YIELD.getName(), info.get("yield"));
			//特征：计划标识
			rowData.update(RequireField.__PLAN_TAG__.getName(), info.get("plantags"));
			//计划员
			rowData.update(RequireField.__PLAN_USER__.getName(), info.get("operator"));
			//计划员同时写入需求操作员
			rowData.update(RequireField.REQUIREOPERAOTR.getName(), MRPUtil.getLong(info, "operator"));
			rowData.update(RequireField.PLANMODE.getName(), info.get("planmode"));//计划方式
			//特征：损耗率
			rowData.update(RequireField.__CHILDSCRAPRATE__.getName(), info.get("wastagerate"));
			//需求合并规则
			rowData.update(RequireField.DEMANDMERGERULE.getName(), info.get("demandmergerule"));
			Long manufactureGroup = MRPUtil.getLong(info, "manufacturegroup");
			String s = getDefaultStrategyByStrategyGroupId(manufactureGroup);
			rowData.update(RequireField.DEFAULT_PLAN_STRATEGY.getName(), s);
			
			
			rowData.update(RequireField.ADVANCE_ADJUST_PERIOD.getName(), info.get("allowleadtime"));
			rowData.update(RequireField.DELAY_ADJUST_PERIOD.getName(), info.get("allowdelayperiod"));
			rowData.update(RequireField.TOLER_OF_FORWARD.getName(), info.get("leadadvance"));
			rowData.update(RequireField.TOLER_OF_DELAY.getName(), info.get("delaytolerance"));
			//批量策略
			rowData.update(RequireField.BATCHPOLICY.getName(), MRPUtil.getString(info, "lotpolicy"));
			//批增量
			rowData.update(RequireField.BATCHINCQTY.getName(), MRPUtil.getBigDecimal(info, "batchqty"));
			//增量基数
			rowData.update(RequireField.BATCHINCREMENT.getName(), MRPUtil.getBigDecimal(info, "batchincrement"));
			//最小订货量
			rowData.update(RequireField.MINBATCHQTY.getName(), MRPUtil.getBigDecimal(info, "minlotsize"));
			//最大订货量
			rowData.update(RequireField.MAXBATCHQTY.getName(), MRPUtil.getBigDecimal(info, "maxlotsize"));
			//拆分基数
			rowData.update(RequireField.PARTITIONQTY.getName(), MRPUtil.getBigDecimal(info, "partitionbase"));
			//固定期间
			rowData.update(RequireField.FIXEDPERIOD.getName(), MRPUtil.getInt(info, "fixedperiod"));
			//动态周期
			rowData.update(RequireField.DYNAMICCYCLE.getName(), MRPUtil.getInt(info, "dynamiccycle"));
			//指定期间
			rowData.update(RequireField.SPECIFIEDPERIOD.getName(), MRPUtil.getLong(info, "specifiedperiod"));
			//分隔符
			rowData.update(RequireField.SEPARATORSYMBOL.getName(), MRPUtil.getString(info, "separatorsymbol"));
			//间隔期间
			rowData.update(RequireField.INTERVALPERIOD.getName(), MRPUtil.getInt(info, "intervalperiod"));
			// 预留类型
			rowData.update(RequireField.RESERVEDTYPE.getName(), MRPUtil.getString(info, "reservedtype"));
			
			Long manustrategy = getManustrategyId(materialId, orgId);
			boolean[] param = getManustrategyParam(materialId, orgId);
			boolean isTrackMatch = param[0];
			rowData.update(RequireField.IS_TRACK_MATCH.getName(), isTrackMatch);
			rowData.update(RequireField.INV_IS_TRACK_MATCH.getName(), true);
			
			rowData.update(RequireField.PLAN_STRATEGY.getName(), manustrategy > 0 ? manustrategy : null);
			
		}
	}

	
	private boolean isMatchResolverLoaded = false;
	private IMRPDataMatchPlugin matchResolver;

	public IMRPDataMatchPlugin getMatchResolver() {
		if (isMatchResolverLoaded)
			return this.matchResolver;
		if (matchResolver == null) {
			matchResolver = loadResolver(IMRPDataMatchPlugin.class, "matchresolver");
			isMatchResolverLoaded = true;
		}
		return matchResolver;
	}

	private boolean isDataResolverLoaded = false;
	private IMRPDataSourceResolver dataResolver;

	public IMRPDataSourceResolver getDataSourceResolver() {
		if (this.isDataResolverLoaded) {
			return this.dataResolver;
		}
		if (dataResolver == null) {
			dataResolver = loadResolver(IMRPDataSourceResolver.class, "dataresolver");
			this.isDataResolverLoaded = true;
		}
		return dataResolver;
	}

	private <T> T loadResolver(Class<T> clazz, String field) {
		DynamicObject resModel = requireModel;
		DynamicObject algoModule = resModel.getDynamicObject(field);
		if (algoModule != null) {
			algoModule = QueryServiceHelper.queryOne("mrp_algoregister", "algoimpletcalss", new QFilter[] { new QFilter("id", "=", algoModule.get("id")) });
			String implClassName = algoModule.getString("algoimpletcalss");
			T resolver;
			try {
				resolver = clazz.cast(Class.forName(implClassName).newInstance());
			} catch (Throwable e) {
				logger.error("mrprunner-ext-class-init: failed.", e);
				throw new KDBizException(e, new ErrorCode("FAILED_TO_INIT_DATA_RESOLVER_PLUGIN","FAILED_TO_INIT_DATA_RESOLVER_PLUGIN"));
			}
			return resolver;
		} else {
			return null;
		}
	}
	
	public void reInitRequireTbl() {
		RequirementDataTable tmpTbl = new RequirementDataTable(this.env, new HashSet<>());
		tmpTbl.setColIdx(requireDatas.getColIdx());
		tmpTbl.setFieldsMap(requireDatas.getFieldsMap());
		requireDatas = tmpTbl;
	}
	
	public void restoreRequireTbl(RequirementDataTable requireTbl) {
		requireDatas = requireTbl;
	}

	public boolean isIs_single_calc() {
		return is_single_calc;
	}
}
