/*
 * Holds the string keys the MRP code uses to name platform entities and the fields on them, plus a
 * few delimiter characters, boolean strings and a day length in milliseconds. Metas collects
 * entity keys, and each nested field class collects the keys of one form or entry collection, most
 * of them inheriting id, name, number, status and the other shared keys from CommonFields. A
 * subclass that redeclares a shared name hides the inherited value, so the string a caller gets
 * depends on which class it names. Every member is a static final constant with a literal value,
 * so the compiler copies each value into the classes that read it, and there is no runtime state
 * or call order to respect.
 */
package kd.mmc.mrp.model;

public class MetaConsts {

	/* Special Symbol Consts */
	public static final char DOT = '.';
	/**
	 * Kept as char rather than String, so adding two of these chars is integer arithmetic: DOT +
	 * COMMA gives 46 + 44 = 90, not ".,". Start from a String, as in "" + DOT + COMMA, to join
	 * them as text.
	 */
	public static final char COMMA = ',';
	public static final char COLON = ';';
	/**
	 * Two characters, carriage return then line feed, so stripping a trailing break needs two
	 * characters removed, and splitting on "\n" alone leaves a trailing '\r' on each piece.
	 */
	public static final String NEW_LINE = "\r\n";
	/**
	 * A one-character String holding the control character with code 1, written as an octal
	 * escape. String.split reads its argument as a regular expression, but this character is not a
	 * regex metacharacter, so split(SEPARATOE) on "a" + SEPARATOE + "b" yields exactly "a" and
	 * "b". Unlike DOT and COMMA it is a String, so concatenation never turns into integer
	 * addition.
	 */
	public static final String SEPARATOE = "\001";

	public static final String TRUE_STR = "TRUE"; // 读取上下文值时的真字符串
	public static final String FALSE_STR = "FALSE"; // 读取上下文值时的假字符串

	/**
	 * Equal to 24 × 60 × 60 × 1000. Declared long so multiples stay exact: 30 × ONE_DAY is
	 * 2,592,000,000, past the int limit of 2,147,483,647, and in int arithmetic anything from 25
	 * days up would wrap. It is a fixed 24-hour span, so added to a timestamp across a
	 * daylight-saving change it does not land on the same wall-clock time.
	 */
	public static final long ONE_DAY = 86400000L;

	/**
	 * Entity keys, which are separate from the field keys in the other nested classes. A few
	 * entity keys appear under two constant names here, so when tracing where an entity is read or
	 * written, search by the key string as well as by the constant name.
	 */
	public static class Metas {

		/* 计算结果表单 */
		public static final String MRPRequireBillTemplate ="mrp_demandbill_model";
		public static final String MRPSupplyBillTemplate = "mrp_supply_model";
		public static final String MRPBOMBillTemplate = "mrp_bomexpand_model";
		/* 日志表 */
		public static final String MRPRunlog = "mrp_caculate_log";
		public static final String MRPPlugin = "mrp_plugin";
		/* 取数配置 */
		public static final String MRPResEntityMapping = "mrp_billfieldtransfer";
		/* 资源注册表单 */
		public static final String MRPResModel = "mrp_resourceregister_cf"; 
		/* 取数方案 */
		public static final String MRPResDataSource = "mrp_resource_dataconfig";
		/* 字段转换 */
		public static final String MRPResDataQuery = "mrp_billfieldtransfer";

		/* 生产日历 */
		public static final String WorkCalendar = "mrp_plancalendar";
		/* 需求优先级 */
		public static final String RequirePriority = "mrp_demandpriority";
		/* 优先级档数 */
		public static final String PriorityLevel = "mrp_priority_type";
		/* 计划方案 */
		public static final String MRPPlan = "mrp_planprogram"; 
		/* 库存策略 */
		public static final String MRPInventoryStrategy = "mrp_stocksupply_policy";
		/* 供应路径 */
		public static final String MRPSupplyNetwork = "mrp_definitionsupply";
		
		/* 计划组织 */
		public static final String BaseData_Org = "bos_org";
		
		/* MRP运行参数 */
		public static final String MRPRuntimeSetting = "mrp_rtsetting";
		
		/* 需求关闭 */
		public static final String RequireCloseRecord = "mmc_require_close";

		/* 计划订单 */
		public static final String PlanOrder = "mrp_planorder";

		/* 请购单 */
		public static final String PurReq = "pm_purapplybill";

		/* 采购订单 */
		public static final String PurOrder = "pm_purorderbill";

		/* 生产车间委外订单 */
		public static final String MFTOrder = "pom_mftorder";
		/* 委外订单 */
		public static final String OmMFTOrder = "om_mftorder";

		/* 委外库存 */
		public static final String MFTStock = "pom_mftstock";

		/* 预留记录 */
		public static final String ReservationDetail = "reservation_record";

		/* 组织关系 */
		public static final String OrgRelation = "org_relation";

		/* 物料分配权 */
		public static final String MaterialExtProps = "material_ext_props";
		
		/* 物料管控信息 */
		public static final String MaterialPlanInfo = "mpdm_materialplan";
		
		/* 物料库存信息 */
		public static final String MaterialInventoryInfo = "bd_materialinventoryinfo";
		
		/* 物料共享信息 */
		public static final String MaterialComPlanInfo = "hihn_mpdm_materialcop";

		/* 物料生产信息*/
		public static final String MaterialProductInfo = "bd_materialmftinfo";
		
		/* 生产版本 */
		public static final String PDM_MANUVERSION = "pdm_manuversion";
		
		/* 生产资源 */
		public static final String MPDM_WORKCENTRE = "mpdm_workcentre";
		
		/* 计算明细 */
		public static final String MRPCalcDetail= "mrp_calcdetail";

		/* 库存计算明细 */
		public static final String MRPInvCalcDetail= "msplan_invlevel_detail";
		
		//======================计划优化配置  start============================== 
		/*合并规则*/
		public static final String MPDMMergeRule = "mpdm_mergerule";
		
		/*合并规则维度*/
		public static final String MPDMMergeDimension = "mpdm_mergedimension";
		
		/*合并规则合并周期*/
		public static final String MPDMMergeCycle = "mpdm_mergecycle";
		
		 /**
		  * Sits between the plan-optimisation markers, but its field keys are declared in
		  * IMInvAccFields, not in the merge-rule classes beside it.
		  */
		 public static final String IMInvAcc = "im_inv_realbalance";
		//======================计划优化配置  end==============================
		 
		 /* 供应资源优先级 */
		 public static final String MRPSupplyResPriority = "mrp_supplyrespriority";
		 
		//======================生产策略配置  start========================
		 /*生产策略组*/
	    public static final String MPDMManuStrategyGroup = "mpdm_manustrategy_group";
	    
	    /*生产策略明细*/
	    public static final String MPDMManuStrategy = "mpdm_manustrategy";
	    
	    /**
	     * Distinct from MPDMManuStrategy and MPDMManuStrategyGroup: the bd_ and mpdm_ prefixes
	     * name different entities, so swapping one constant for another loads a different object.
	     */
	    public static final String BDManustrategy = "bd_manustrategy";
	    
	   /* 物料 */
	    public static final String MaterialInfo = "bd_material";
	    
	    /**
	     * Like MaterialInfo above, a base-data key with the bd_ prefix.
	     */
	    public static final String MeasureUnits = "bd_measureunits";
		//======================生产策略配置  end======================
	    
	    /*采购预测单*/
	    public static final String PURFORECAST = "mrp_purforecast";
	    
	    /**
	     * Same string as BaseData_Org, so the two constants name one entity and a change to either
	     * key must be made in both places.
	     */
	    public static final String BosOrg = "bos_org";
	    
	    /**
	     * The field keys for this entity are in CollaboratePlanBillFields, many of whose values
	     * match PlanOrderFields.
	     */
	    public static final String CollaboratePlanBill = "mrp_collaborativeorder";
	    
	    /* 物料属性组 属性=>描述*/
	    public static final String MAttr2PODesc = "mrp_paramset";
	    
	    /*MRP供需转换配置*/
	    public static final String MRP_COOPERATE_PARAM = "mrp_cooperate_param";
	    /**
	     * Same string as MRPRunCfg a few lines below; both constants name one entity, and renaming
	     * the key means editing both.
	     */
	    public static final String MRP_RUNCONFIG = "mrp_runconfig";
	    
	    /* MRPS算法平台协同控制单 */
	    public static final String MQCtrl = "mrp_mqdata";
	    
	    /* MRP运算配置 */
	    public static final String MRPRunCfg = "mrp_runconfig";
	    
	    /* 计划标识 */
	    public static final String MPDMPlantag = "mpdm_plantag";
	    
	    /* 计划范围 */
	    public static final String MSPLAN_MATPLANSCOP = "msplan_matplanscop";/* 物料分配|设置 */
	    
	    /**
	     * Three distinct keys share the msplan_ prefix here, msplan_matplanscop,
	     * msplan_planscope_whs and msplan_planscope, so a prefix match alone does not pick one
	     * entity.
	     */
	    public static final String MSPLAN_PLANSCOPE_WHS = "msplan_planscope_whs";/* 计划范围-库存状态 */
	    
	    /**
	     * The entity key msplan_planscope, not the field key planscope that
	     * PlanOrderFields.Planscope and MRPMaterPlanScopeFields use.
	     */
	    public static final String MSPLAN_PLANSCOPE = "msplan_planscope";/* 计划范围 */
	    
	  	//MRPS模拟计算订单
	  	public static final String MRP_SIMULATEORDER = "mrp_simulateorder";
	  	//模拟订单颜色
	  	public static final String MRP_SIMCOLORDER = "mrp_simcolorder";
	  	//模拟计算明细
	  	public static final String MRP_SIMULATIONDETAIL = "mrp_simulationdetail";
	}

	/**
	 * Shared keys that most field classes inherit. A subclass that declares the same name hides
	 * the value here: PlanOrderFields.Number resolves to billno and MRPRunLogFields.Status to
	 * calculatestatus, while CommonFields.Number stays number. Classes that extend nothing, such
	 * as MaterialPlanInfoFields and CollaboratePlanBillFields, redeclare the keys they need.
	 */
	public static class CommonFields {
		public static final String ID = "id";
		public static final String Name = "name";
		public static final String Number = "number";
		public static final String Status = "status";
		public static final String Description = "description";
		/**
		 * WorkCalendarFields hides this key with dateentry, while
		 * MRPPlanFields.EnabledRequiresEntry, MRPRunLogFields.Entry and PURForecast.EntryEntity
		 * repeat the value entryentity under other names.
		 */
		public static final String Entrys = "entryentity";
		/**
		 * org and createorg are two separate fields. MRPPlanFields.PlanOrg and
		 * MRPRunLogFields.PlanOrg point at createorg, and MRPRunLogFields.OrgId points at org.
		 */
		public static final String ORG = "org";
		public static final String CreateOrg = "createorg";
		public static final String Enable = "enable";
	}

	/**
	 * Keys for planned orders. Number and Status hide the inherited number and status with billno
	 * and billstatus, so PlanOrderFields.Number and CommonFields.Number read different fields.
	 * RequireOrg repeats the inherited ORG value org, so the two constants read the same field.
	 */
	public static class PlanOrderFields extends CommonFields {
		public static final String Number = "billno";
		/**
		 * Same string as the inherited ORG, so either name may be used for this field.
		 */
		public static final String RequireOrg = "org";

		/* 订单类型 */
		public static final String OrderType = "ordertype";
		/* 生产组织 */
		public static final String ProductOrgUnit = "proorpurorg";
		/* 物料生产信息 */
		public static final String MaterialProductInfo = "material";
		/* 物料属性 */
		public static final String MaterialAttr = "materialattr";
		/* 订单计划数量 */
		public static final String OrderQty = "orderqty";
		/* 投放数量*/
		public static final String DropQty = "dropqty";
		/* 订单计划属性 */
		public static final String Status = "billstatus";
		/* 主计量单位 */
		public static final String Unit = "unit";
		/* 成品数量 */
		public static final String Yield = "yield";
		/* 产出数量 */
		public static final String ProductQty = "endproqty";
		/* 剩余投放数量 */
		public static final String SurplusQty = "surplusdropqty";
		/* 生产BOM */
		public static final String MFTBom = "bom";
		/* BOM展开时间 */
		public static final String BomExpandTime = "unfoldbomdate";
		/* 生效版本 */
		public static final String EcnVersion = "ecnversion";
		/* 计划员 */
		public static final String PlanUser = "planpersonid";
		/* 计划日期 */
		public static final String PlanDate = "orderdate";
		/* 开工日期 */
		public static final String StartDate = "startdate";
		/* 完工日期 */
		public static final String FinishDate = "enddate";
		/* 有效日期 */
		public static final String EnableDate = "availabledate";
		/* 建议投放时间 */
		public static final String AdviseDropTime = "advisedroptime";
		/* 生成方式 */
		public static final String DataGenType = "datasource";
		/* 计划方案 */
		public static final String MRPPlan = "planprogram";
		/* 执行编码 */
		public static final String MRPCalcNumber = "planoperatenum";
		/* 创建人员 */
		public static final String Creator = "creator";
		/* 创建日期 */
		public static final String CreateDateTime = "createtime";
		/* 最后修改人员 */
		public static final String Modifier = "modifier";
		/* 最后修改时间 */
		public static final String ModifyTime = "modifytime";
		/* 投放状态 */
		public static final String DropStatus = "dropstatus";
		/* 需求反向追溯-源单号 */
		public static final String DemandBill = "demandbill";
		/* 需求反向追溯-源单ID */
		public static final String DemandBillid = "demandbillid";
		/* 需求反向追溯-源单行号 */
		public static final String DemandSeq = "demandseq";
		/* 需求反向追溯-源单行ID */
		public static final String DemandBillEntryid = "demandbillentryid";
		
		/**
		 * Same value as CollaboratePlanBillFields.Auxproperty; the jump-level entry uses
		 * entryauxproperty instead.
		 */
		public static final String AUXPROPERTY =  "auxproperty";
		/* 源单单据类型 */
		public static final String DEMANDBILLENTITY = "demandbillentity"; 
		/**
		 * The plural plantags, which is also the key in MRPPlanFields.PlanTags and
		 * MaterialPlanInfoFields.PlanTag. PURForecast.PlanTag, MRPRunLogFields.Plantag and
		 * MRPCalcDetailFields.Entry_PlanTag use the singular plantag, so the two spellings are not
		 * interchangeable.
		 */
		public static final String PlanTag = "plantags";
		
		//==========================配置化关联字段  start=======================
		/*物料管控ID*/
		public static final String Materialplanid = "materialplanid";
		/*配置编号*/
		public static final String Configuredcode = "configuredcode";
		/*跟踪号*/
		public static final String Tracknumber ="tracknumber";
		/*项目号*/
		public static final String Project ="project";
		/*物料锁库*/
		public static final String MaterialLock ="materiallock";
		/*供应商提供*/
		public static final String Supplier = "supplier";
		/*计划范围*/
		public static final String Planscope = "planscope";
		/*入库货主组织*/
		public static final String InWarorg = "inwarorg";
		/*入库仓库*/
		public static final String InWarehouse = "inwarehouse";
		/*入库货位 */
		public static final String InWarelocation = "inwarelocation";
		/*生产版本 */
		public static final String ManuVersion = "manuversion";
		/*供应策略 */
		public static final String Supply_strategy = "supplyrule";
		//==========================配置化关联字段  end=========================
		/*协同组织关联字段*/
		public static final String InvCollaborateId = "invCollaborateId";
		
		//=============================计划订单分录组织-跳层 =====================start
		/* 是否跳层期初*/
		public static final String Entry_is_jumplevel = "entryisjumplevel";
		/* 所属父项物料*/
		public static final String Entry_parent_material = "entryparentmaterial";
		/* 类型*/
		public static final String Entry_MaterialType = "entrytype";
		/* 物料 */
		public static final String Entry_Material = "entrymaterial";
		/* BOM版本*/
		public static final String Entry_BOMVersion = "entryversion";
		/* 物料辅助属性 */
		public static final String Entry_AuxProperty = "entryauxproperty";
		/* 主计量单位 */
		public static final String Entry_Unit = "entryunit";
		/* 用量类型 */
		public static final String Entry_AmountType = "entryqtytype";
		/* 分子 */
		public static final String Entry_AmountNumerator = "entryqtynumerator";
		/* 分母 */
		public static final String Entry_AmountDenominator = "entryqtydenominator";
		/* 需求数量*/
		public static final String Entry_RequireQty = "entryrequireqty";
		/* 需求日期*/
		public static final String Entry_RequireDate = "entryrequiredate";
		/* 固定损耗 */
		public static final String Entry_FixScrap = "entryfixscrap";
		/* 损耗率(%) */
		public static final String Entry_ScrapRate = "entryscraprate";
		/* 标准用量 */
		public static final String Entry_StandardQty = "entrystandqty";
		/* 损耗数量 */
		public static final String Entry_LossQty = "entrylossqty";
		/* 供应类型*/
		public static final String Entry_SupplyType = "entrysupplytype";
		/* 供应组织*/
		public static final String Entry_SupplyOrg = "entrysupplyorg";
		/* 父ID */
		public static final String Entry_BomId = "entrybomid";
		/* 父BomEntryId*/
		public static final String Entry_BomEntryId = "entrybomentryid";
		/* 模式 */
		public static final String Entry_EntryMode = "entrymode";
		/* 物料管控 */
		public static final String Entry_Materialplanid = "entrymaterialplanid";
		/* 替代方案 */
		public static final String Entry_ReplacePlan = "entryreplaceplan";
		/* 是否替代件 */
		public static final String Entry_IsReplace = "entryisreplace";
		/* 替代策略 */
		public static final String Entry_Replacestra = "entryreplacestra";
		/* 替代方式 */
		public static final String Entry_Replacemethod = "entryreplacemethod";
		/* 替代物料 */
		public static final String Entry_Replacematerial = "entryreplacematerial";
		/* 替代优先级 */
		public static final String Entry_Replacepriority = "entryreplacepriority";
		/* 上层物料 */
		public static final String Entry_Repmaterials = "entryrepmaterials";
		/* 上层数量 */
		public static final String Entry_Repqty = "entryrepqty";
		/* 替代率 */
		public static final String Entry_Useratio = "entryuseratio";
		/* 标准性 */
		public static final String ISCOMMON = "iscommon";
		
		/**
		 * Together with ISCOMMON, ISSELECTION and ISNOTSETUP, these keys hold the same strings as
		 * MRPPlanFields.IsStandard, IsSpecial, IsChoose and IsUnrecongnise, so a field read
		 * through either class uses the same key.
		 */
		public static final String ISCUSTOMIZE = "iscustomize";
		
		public static final String ISSELECTION = "isselection";
		
		public static final String ISNOTSETUP = "isnotsetup";
		/* 创建人员 */
		public static final String ENTRY_CREATER = "entrycreator";
		/* 创建时间 */
		public static final String ENTRY_CREATEDATE = "entrycreatetime";
		/* 修改人员 */
		public static final String ENTRY_MODIFIER = "entrymodifier";
		/* 修改时间 */
		public static final String ENTRY_MODIFYDATE = "entrymodifytime";
		
		// 损耗率计算公式
		public static final String Entry_WastagerateFormula = "wastagerateformula";
		/**
		 * Like most keys in this block it carries the entry prefix, which keeps it apart from any
		 * header-level leadtime key.
		 */
		public static final String Entry_Leadtime ="entryleadtime";
		// BOM分录上的配置编码属性
		public static final String Entry_Configuredcode = "entryconfiguredcode";
		/**
		 * Carries no entry prefix, unlike the keys around it. The value seq equals
		 * WorkCalendarFields.Entry_Seq.
		 */
		public static final String Entry_Seq = "seq";
		/*供应组织id*/
		public static final String Entry_Supplyorgunitid ="entrysupplyorgunitid";
		/*收料仓库*/
		public static final String Entry_Warehouse ="entrywarehouse";
		/*收料仓位 */
		public static final String Entry_Location ="entrylocation";
		/* 是否允许库存调拨*/
		public static final String Entry_Isstockallot = "entryisstockallot";
		//==========================跳层期初   end   =======================
		
		
		//============================共享属性 start=============
		public static final String Cop_Entry ="copentry";
		/**
		 * Each copentry key starts with the Cop_Entry value copentry, which keeps it apart from
		 * the jump-level keys above even where the suffix matches, as with copentryunit and
		 * entryunit.
		 */
		public static final String Copentry_Type = "copentrytype";
		public static final String Copentry_material = "copentrymaterial";
		public static final String Copentry_version = "copentryversion";
		/**
		 * 主计量单位
		 */
		public static final String Copentry_unit = "copentryunit";
		/**
		 * 默认分配数量
		 */
		public static final String Copentry_qty = "copentryqty";
		/**
		 * 总限量
		 */
		public static final String Copentry_allqty = "copentryallqty";
		/**
		 * 计划员
		 */
		public static final String Copentry_operation = "copentryoperation";
		/**
		 * 生效日期
		 */
		public static final String Copentry_validdate = "copentryvaliddate";
		/**
		 * 失效日期
		 */
		public static final String Copentry_invaliddate = "copentryinvaliddate";
		/**
		 * 辅助属性
		 */
		public static final String Copentry_auxproperty = "copentryauxproperty";
		/**
		 * 备注
		 */
		public static final String Copentry_remark = "copentryremark";
		
		//============================共享属性 end===============
	}

	/**
	 * 采购预测数
	 */
	public static final class PURForecast extends CommonFields {
		/* 单据编号*/
		public static final String BillNo = "billno";
		/* 计划方案 */
		public static final String PlanProgram = "planprogram";
		/* 规划组织 */
		public static final String PlanOrg = "planorg";
		/* 执行人 */
		public static final String RunUser = "runuser";
		/* 开始时间 */
		public static final String StartTime = "starttime";
		/* 结束时间 */
		public static final String EndTime = "endtime";
		/* 花费时间 */
		public static final String SumTimes = "sumtimes";
		/* 执行时间 */
		public static final String CREATETIME = "createtime";
		/* 创建人 */
		public static final String CREATOR = "creator";
		/* 运行日志*/
		public static final String RUNLOG = "runlog";
		/* 分录 */
		public static final String EntryEntity = "entryentity";
		/* 物料 */
		public static final String Material = "material";
		/* 备注 */
		public static final String Remark = "remark";
		/* 预测计算方式 */
		public static final String PurPattern = "purpattern";
		/* 采购员 */
		public static final String PurPerson = "purperson";
		/* 是否下达 */
		public static final String IsRelease = "isrelease";
		/* 主计量单位 */
		public static final String Unit = "unit";
		/* 下达时间 */
		public static final String ReleaseTime = "releasetime";
		/* 下达人员 */
		public static final String ReleasePerson = "releaseperson";

		/* 子表类型 */
		public static final String Type = "type";
		/* 采购预测数 */
		public static final String Qty = "qty";
		/* 预测日期 */
		public static final String Date = "date";
		/* 修订时间 */
		public static final String EditTime = "edittime";
		/* 修订人 */
		public static final String EditPerson = "editperson";
		/* 变更量 */
		public static final String ChangeQty = "changeqty";
		/* 单据行类型 */
		public static final String RowType = "rowtype";
		/* 计划标识 */
		public static final String PlanTag = "plantag";
	}

	/**
	 * Final, so it cannot be subclassed the way CPSDetailFeilds extends MRPCalcDetailFields.
	 * PlanOrg is createorg, the same string as the inherited CreateOrg, so either constant reads
	 * the same field.
	 */
	public static final class MRPPlanFields extends CommonFields {
		public static final String IsGenReservations = "isgenreservations";
		public static final String PlanOrg = "createorg";
		public static final String SupplyModel = "supplymodel";
		public static final String RequireModel = "demandmodel";
		public static final String Require2SupplyFields = "relativetransfer";
		public static final String WIPBillFields = "wipbillfields";
		/**
		 * These header keys differ from the tolerance keys on MaterialPlanInfoFields: earlytoler
		 * against leadadvance, and delaytoler against delaytolerance. Copying a value between the
		 * two forms therefore needs both constants.
		 */
		public static final String TolerForward = "earlytoler";
		public static final String TolerDelay = "delaytoler";
		public static final String PlanOutlook = "planoutlook";
		public static final String AdvanceAdjustPeriod = "allowleadtime";
		
		/**
		 * MaterialPlanInfoFields.AdvanceAdjustPeriod has the same allowleadtime value as
		 * AdvanceAdjustPeriod here, but its delay counterpart is allowdelayperiod, not
		 * allowdelaytime.
		 */
		public static final String DelayAdjustPeriod = "allowdelaytime";
		
		/**
		 * Supply-side keys in this class mostly repeat the demand-side key with sc added.
		 * outofdate pairs with scoutofdate, day with scday, and entryentity with scentryentity. In
		 * Entry_IsSupplyCalc the sc falls in the middle, as in entryisscmrpoperat.
		 */
		public static final String IsAllRequire = "outofdate";
		public static final String IsAllSupply = "scoutofdate";
		/**
		 * The bare key day has no prefix, so it is easy to confuse with date fields elsewhere;
		 * SupplyBackDays below is scday.
		 */
		public static final String RequireBackDays = "day";
		public static final String SupplyBackDays = "scday";
		
		public static final String Outputmapping = "outputmapping";
		public static final String LossRate = "islossrate";
		/**
		 * The plan flag isyield is separate from the yield field on PlanOrderFields and
		 * MaterialPlanInfoFields. Likewise Replace is isreplace, not the entry key entryisreplace.
		 */
		public static final String Yield = "isyield";
		public static final String Replace = "isreplace";
		public static final String isCenterWarehouse = "iscenterwarehouse";// 是否考虑公共仓库
		public static final String isReserve = "isreserve";// 占用需求尾数
		public static final String ReleaseMode = "releasemode";// 需求释放方式
		public static final String OcpWeakReserve = "ocpweakreserve";// 占用弱预留
		public static final String IsStandard = "iscommon";// 是否标准性
		public static final String IsSpecial = "iscustomize";// 是否专用性
		public static final String IsChoose = "isselection";
		public static final String IsUnrecongnise = "isnotsetup";
		public static final String PlanTags = "plantags";
		
		// 是否配置计划
		public static final String MPS = "ismps";
		/**
		 * Same string as MRPInventoryStrategyFields.Entry_TypeIsMrp, although the two belong to
		 * different classes.
		 */
		public static final String MRP = "ismrp";
		// 是否考虑再订货点
		public static final String ReorderPoint =  "isreorderpoint";
		public static final String InvLevel = "invlevel";
		public static final String HiLoInv = "hiloinv";
		// 生效项 
		public static final String AdjustEffectSet = "adjusteffectset";
		
		
		/**
		 * The subentryentity key, one level below entryentity, distinct from the p-prefixed
		 * priority entry further down.
		 */
		public static final String PriorityType2RequireFieldEntrys = "subentryentity";
		/** 策略 **/
		public static final String EnabledRequiresEntry = "entryentity";
		public static final String EnabledSupplysEntry = "scentryentity";
		
		public static final String BillSplitEntry = "rearentryentity";
		public static final String OrgSettingsEntry = "orgentryentity";

		
		public static final String ISNEW = "isnew";
		
		public static final String ORGRANG = "orgrangid_tag";
		
		public static final String NODEDETAILS = "mrp_nodedetails";
		
		public static final String PARENTDNYID = "parentdnyid";
		
		/* 需求优先级分录 */
		public static final String PENTRYENTITY = "pentryentity";
		/**
		 * The pentry keys differ from Entry_PriorityType, Entry_RequireField and Entry_Condition
		 * below only by a leading p. For example, pentrytypename and entrytypename are different
		 * columns, so pick the constant that matches the entry collection being read.
		 */
		public static final String PENTRYTYPENAME = "pentrytypename";
		public static final String PENTRYDEMANDLOGO = "pentrydemandlogo";
		public static final String PENTRYFRUNCONDITION = "pentryfruncondition";
		public static final String PENTRYELEMENTTYPE = "pentryelementtype";
		
		public static final String Entry_IsRequireCalc = "entryismrpoperat";
		/**
		 * Entry_SupplySource two lines down is the same string with a trailing s,
		 * resourceregisters, so a one-letter slip switches between the demand and the supply
		 * column.
		 */
		public static final String Entry_RequireSource = "resourceregister";
		public static final String Entry_IsSupplyCalc = "entryisscmrpoperat";
		public static final String Entry_SupplySource = "resourceregisters";
		/**
		 * Shared by MRPInventoryStrategyFields.Entry_SupplyPriority and
		 * MRPSupplyResPriorityFields.SupplyPriority, both also supplypriority.
		 */
		public static final String Entry_SupplyPriority = "supplypriority";
		public static final String Entry_SupplyRes = "entrysupplyres";
		public static final String Entry_BillType = "entryentitytype";
		public static final String Entry_SplitStrategy = "adjuststrategy";
		public static final String Entry_RequireOrg = "entrydemandorg";
		public static final String Entry_InventoryStrategy = "entryinvstrategy";
		public static final String Entry_SupplyNetwork = "entrysupplynet";
		public static final String Entry_PlanScope = "entryplanscope";
		public static final String Entry_Iscomorg="iscomorg";
		public static final String Entry_Resulttype="resulttype";
		
		public static final String Entry_PriorityType = "entrytypename";
		public static final String Entry_RequireField = "entrydemandlogo";
		public static final String Entry_Condition = "entryfruncondition";
		
		//==========发布管理 start ============
		public static final String APPMODE = "appmode";
		public static final String ComputeMode = "computemode";
		public static final String RADIOGROUP = "radiogroup";
		//==========发布管理 end ============
		public static final String MAttr2PODesc = "mrpsetup";
		
		public static final String OORBillResolveStrategy = "outofrange";
	}

	/**
	 * Status hides the inherited key with calculatestatus. Number redeclares number with the
	 * unchanged value, so MRPRunLogFields.Number equals CommonFields.Number. PlanOrg and OrgId
	 * point at two different fields, createorg and org.
	 */
	public static final class MRPRunLogFields extends CommonFields {
		public static final String Status = "calculatestatus";
		public static final String MRPContextId = "mrpid";
		public static final String NodeId = "machineid";
		public static final String Number = "number";
		public static final String Entry = "entryentity";
		public static final String Plan = "plangram";
		
		public static final String Plan_Number = "programnumber";
		
		public static final String Plan_Entity =  "plangramentity";
		
		public static final String PlanOrg = "createorg";
		public static final String PlanDate = "plandate";
		public static final String StartDate = "startdate";
		public static final String OrgId = "org";
		public static final String CtrlStrategy = "ctrlstrategy";
		public static final String FinishDate = "enddate";
		public static final String TimeCost = "summin";
		/**
		 * The value operatmodekey pairs with RunModeName's operatmode, so the key and the display
		 * text sit in separate fields that differ by the key suffix.
		 */
		public static final String RunMode = "operatmodekey";
		public static final String RunModeName = "operatmode";
		public static final String Plantag = "plantag";//计划标识
		public static final String IsAllowDateInPast = "isallowdateinpast";//允许计划日早于系统日
		//计算数据预览
		public static final String CalculateData = "calculatepro";
		
		public static final String Entry_Status = "entryresult";
		public static final String Entry_Seq = "entrystepseq";
		public static final String Entry_Name = "entrystepname";
		public static final String Entry_DataAmount = "entryprocessdata";
		public static final String Entry_CalcTime = "entryoperatmin";
		public static final String Entry_Detail_Short = "entrydetailmsg";
		/**
		 * Differs from Entry_Detail_Short only by the _tag suffix. The two are separate keys, and
		 * a rename must keep both in step.
		 */
		public static final String Entry_Detail = "entrydetailmsg_tag";
		public static final String ENTRY_ASSOCIATE_FORM = "associateform";
		
		
	}

	public static class MRPResModelFields extends CommonFields {
		public static final String BOMModel = "relativeresource";
		public static final String Require2BOMFields = "relativetransfer";
		public static final String Outputmapping = "outputmapping";
		public static final String Outputtype = "outputtype";
		
		public static final String BUSINESSENTITY = "businessentity";

		/**
		 * Entry-level keys signid and signname, distinct from the inherited number and name on the
		 * header.
		 */
		public static final String Entry_Number = "signid";
		public static final String Entry_Name = "signname";
		public static final String Entry_IsNullable = "isnullable";
		public static final String Entry_BizDataType = "bizdatatype";
		public static final String Entry_TargetField = "targetfield";
		public static final String Entry_CalcExpr = "calcexpr";
		public static final String Entry_IsLLCMetrics = "isllc"; //是否低层码指标
		public static final String Entry_IsRequireMergeMetrics = "isrequiremerge"; //是否需求合并指标
		
		public static final String ModelType ="type";
		public static final String DataResolver = "dataresolver";
		public static final String MatchResolver = "matchresolver";
		public static final String OutToSupply = "outtosupply";
	}

	/**
	 * Type is elementtype. CommonFields declares no Type, so nothing is hidden here;
	 * MRPResModelFields.ModelType and PURForecast.Type use the plain key type.
	 */
	public static class PriorityLevelFields extends CommonFields {
		public static final String Type = "elementtype";
		public static final String EntityType = "elementobject";
		public static final String AutoPriorityStep = "autoprioritystep";
		public static final String AutoDateStep = "autodatestep";
	}

	/**
	 * Entrys hides the inherited entryentity with dateentry, so WorkCalendarFields.Entrys and
	 * CommonFields.Entrys name different collections. Enabled repeats the inherited Enable value
	 * enable.
	 */
	public static class WorkCalendarFields extends CommonFields {
		// 组织
		public static final String CreateOrgId = "createorg.id";
		// 默认
		public static final String IsDefault = "isfault";
		// 启用
		public static final String Enabled = "enable";
		// 分录
		public static final String Entrys = "dateentry";
		// 开始年度
		public static final String YearStart = "expiringyearfrom";
		// 结束年度
		public static final String YearEnd = "expiringyearto";
		// 开始日期
		public static final String MonthStart = "expiringmonthfrom";
		// 结束日期
		public static final String MonthEnd = "expiringmonthto";

		/**
		 * Row keys workdate, datetype and seq, apart from the year and month range keys above.
		 */
		public static final String Entry_Date = "workdate";
		public static final String Entry_DateType = "datetype";
		public static final String Entry_Seq = "seq";

		/**
		 * One full-day rest flag per weekday, Sunday first. The Wednesday constants use Wen in
		 * their names while their values use wed, so search for iswedrest or ishalfwedrest rather
		 * than for a wen spelling.
		 */
		public static final String IsSunRest = "issunrest";
		public static final String IsMonRest = "ismonrest";
		public static final String IsTueRest = "istuerest";
		public static final String IsWenRest = "iswedrest";
		public static final String IsThuRest = "isthurest";
		public static final String IsFriRest = "isfrirest";
		public static final String IsSatRest = "issatrest";


		/**
		 * Each half-day key is its full-day key with half inserted after is: issunrest becomes
		 * ishalfsunrest, and the weekday order is the same.
		 */
		public static final String IsHalfSunRest = "ishalfsunrest";
		public static final String IsHalfMonRest = "ishalfmonrest";
		public static final String IsHalfTueRest = "ishalftuerest";
		public static final String IsHalfWenRest = "ishalfwedrest";
		public static final String IsHalfThuRest = "ishalfthurest";
		public static final String IsHalfFriRest = "ishalffrirest";
		public static final String IsHalfSatRest = "ishalfsatrest";

	}

	/**
	 * Does not extend CommonFields, so ID, Name and Description are redeclared with the same
	 * strings. The lower-case value and type constants hold the plain keys value and type.
	 */
	public static class MRPRuntimeSettingFields {
		public static final String ID = "id";
		public static final String Name = "name";
		/* 参数值 */
		public static final String value = "value";
		public static final String type ="type";
		/* 描述 */
		public static final String Description =  "description";
	}
	
	/**
	 * Extends nothing, so this class exposes only these three keys, with no inherited id.
	 */
	public static class RequireCloseRecordFields {
		public static final String RequireBillID  = "requirebillid";
		public static final String RequireBillEntryID  = "requirebillentryid";
		/* 已消耗数量 */
		public static final String ConsumedQty = "consumedqty";
	}
	
	/**
	 * Like the class above, it stands alone and redeclares id itself.
	 */
	public static class BillModifyStrategyFields {
		public static final String ID = "id";
		public static final String refBillMeta = "refbillmeta";
		//变更类型
		public static final String adjustType = "adjusttype";
	}

	/* MRPS-库存参数 */
	public static class MRPInventoryStrategyFields extends CommonFields {
		
		/* 物料配置分录 */
		public static final String MaterialSettingsEntry = "materialsetup";
		public static final String Entry_SupplyOrg = "storageorg";
		public static final String Entry_Priority = "priority";
		public static final String Entry_Ratio = "stockscale";
		public static final String Entry_MaterialOrg = "materialorg";
		/**
		 * The value is materiel, not material, so it differs from
		 * MRPSupplyNetworkFields.Entry_Material; CollaboratePlanBillFields.Material uses materiel
		 * too.
		 */
		public static final String Entry_Material = "materiel";
		public static final String Entry_Warehouse = "stock";
		public static final String Entry_Location = "stockindexs";
		public static final String Entry_MaterialPriority = "prioritylevel";
		public static final String Entry_MaterialRatio = "stockratio";
		
		/* 库存类型/状态配置 */
		public static final String StockSetUp = "stocksetup";
		// 库存类型
		public static final String StockTypeEntry = "stockstypeentity";
		/**
		 * In the stock-status entry below, the same column names gain a trailing 1: stocktype
		 * becomes stocktype1 and ismrp becomes ismrp1, which keeps the two entries' columns apart.
		 */
		public static final String Entry_StockType = "stocktype";
		public static final String Entry_TypeIsMrp = "ismrp";
		/* 库存状态 */
		public static final String StockStatusEntry = "entryentity2";
		public static final String Entry_StockStatus = "stocktype1";
		public static final String Entry_StatusIsMrp = "ismrp1";
		
		public static final String StockSetUpntry = "stocksetupentry";
		public static final String Entry_StockOrg = "stockorg";
		public static final String Entry_WareHouseNum = "stocknumber";
		/**
		 * Entry_Location above is stockindexs while this key is stockindex, and Entry_Warehouse is
		 * stock while Entry_WareHouseNum is stocknumber. Pairs that differ by one letter or a
		 * suffix are easy to mix up.
		 */
		public static final String Entry_LocationNum = "stockindex";
		public static final String Entry_SupplyPriority = "supplypriority";
		
		public static final String Entry_WasteWarehouse = "wastewarehouse";	
		public static final String BodTime = "bodtime";	
	}

	/* MRPS-供应路径 */
	public static class MRPSupplyNetworkFields extends CommonFields {
		/* 物料配置分录 */
		public static final String MaterialSettingsEntry = "materialentry";
		/* 组织配置分录 */
		public static final String OrgSettingsEntry = "orgentry";
		
		/* 挂接组织+物料分录字段 */
		public static final String DefSupplyType = "defsupplytype";
		public static final String Entry_SupplyOrg = "supplyorg";
		public static final String Entry_Ratio = "supplyproportion";
		/**
		 * Same supplyrule string as PlanOrderFields.Supply_strategy and
		 * CollaboratePlanBillFields.Supply_strategy.
		 */
		public static final String Entry_Strategy = "supplyrule";
		
		/* 挂接物料分录字段 */
		public static final String Entry_OrgSupplyType = "supplyorgtype";
		public static final String Entry_Material = "material";
		public static final String Entry_MaterialSupplyType = "supplytype";
	}

	/**
	 * Source and destination keys come in matched pairs, and the formula has both a plain key and
	 * a _tag key, calculateexc and calculateexc_tag.
	 */
	public static class MRPEntityMappingFields extends CommonFields {
		public static final String Entry_DestFieldFlag = "destfieldflag";
		public static final String Entry_SourceFieldFlag = "sourcefieldflag";
		public static final String Entry_ValueProccessFormula = "calculateexc";
		public static final String Entry_ValueProccessFormula_TAG = "calculateexc_tag";
		public static final String Entry_FormulaExpression = "expression";
		public static final String Entry_ConvertType = "converttype";
		public static final String SourceBill = "srcbill";
		public static final String DestBill = "destbill";
	}

	/**
	 * Declares nothing of its own, so its constants are exactly those of MRPEntityMappingFields
	 * and CommonFields under a second class name. Metas.MRPResDataQuery and
	 * Metas.MRPResEntityMapping also share one entity key.
	 */
	public static class MRPResDataQueryFields extends MRPEntityMappingFields {

	}

	/**
	 * MRPResModel and MRPResDataQuery here are field keys, cgnumber and billfieldtransfer, while
	 * the same names on Metas hold entity keys. The enclosing class decides which meaning applies.
	 */
	public static class MRPResDataSourceFields extends CommonFields {
		public static final String MRPResModel = "cgnumber";
		public static final String MRPResDataQuery = "billfieldtransfer";
		public static final String FilterContent = "filter_tag";
	}
	
	/**
	 * Extends nothing. MASTERID and MaterialId both hold masterid, and CreateOrgId and BizOrgUnit
	 * both hold createorg, so each pair reads one field. WorkCalendarFields.CreateOrgId is the
	 * dotted createorg.id, so the two CreateOrgId constants differ.
	 */
	public static class MaterialPlanInfoFields {
		public static final String ID = "id";
		public static final String MASTERID = "masterid";
		public static final String CreateOrgId = "createorg";
		public static final String Status = "status";
		public static final String Enable = "enable";
		public static final String Ctrlstrategy = "ctrlstrategy";
	
		/*物料*/
		public static final String MaterialId = "masterid";
		/*业务组织*/
		public static final String BizOrgUnit = "createorg";
		/*物料属性*/
		public static final String MaterialAttr = "materialattr";
		
		//====================提前期 start  ===============
		/* 提前期类型 */
		public static final String LeadType  = "leadtimetype";
		
		/* 固定提前期 */
		public static final String FixedLeadDays  = "fixedleadtime";
		/* 变动提前期 */
		public static final String DynamicLeadDays  = "changeleadtime";
		/* 检验提前期 */
		public static final String InpectLeadDays  = "inspectionleadtime";
		/* 生产准备时间*/
		public static final String PreProcessDays  = "preprocessingtime";
		/* 发运提前期 */
		public static final String PostProcessDays  = "postprocessingtime";
		/* 批量 */
		public static final String DynamicBatch  = "changebatch";
		/*计划模式*/
		public static final String PlanMode ="planmode";
		/* 成品率(%) */
		public static final String Yield = "yield";
		/* 损耗率 */
		public static final String WastAgeRate="wastagerate";
		/* 损耗率计算公式 */
		public static final String WastAgeRateFormula="wastagerateformula";
		//====================提前期 end  ===============
		
		/* 需求合并规则*/
		public static final String DemandMergeRule = "demandmergerule";
		
		/* 生产组 */
		public static final String ManufactureGroup = "manufacturegroup";
		
		//==============计划参数 start 
		/* 计划标识 */
		public static final String PlanTag = "plantags";
		/* 操作规范 */
		public static final String Operator = "operator";
		/* 供应路径 */
		public static final String Supplynetwork = "supplynetwork";
		/* 调整策略 */
		public static final String AdjustmentStrategy = "adjustmentstrtegy";
		// 允许提前期调整期间 
		public static final String AdvanceAdjustPeriod = "allowleadtime";
		// 允许延期调整期间 
		public static final String delayAdjustPeriod = "allowdelayperiod";
		// 允许提前容忍期 
		public static final String TolerOfForward = "leadadvance";
		// 允许延期容忍期 
		public static final String TolerOfDelay = "delaytolerance";
		
		//==============计划参数 end  
		
		public static final String LOTPOLICY = "lotpolicy";
		
		/**
		 * Lot-sizing keys whose values are the constant names in lower case. DYNAMICCYCLE has the
		 * same dynamiccycle value as MPDMMergeRuleFields.DynamicCycle, while FIXEDPERIOD is
		 * fixedperiod, not that class's fixedcycle.
		 */
		public static final String  BATCHQTY = "batchqty"; 
		
		public static final String BATCHINCREMENT = "batchincrement";
		
		public static final String MINLOTSIZE = "minlotsize";
		
		public static final String  MAXLOTSIZE = "maxlotsize";
		
		public static final String SEPARATORSYMBOL = "separatorsymbol";
		
		public static final String INTERVALPERIOD = "intervalperiod";
		
		public static final String PARTITIONBASE = "partitionbase";
		
		public static final String DYNAMICCYCLE = "dynamiccycle";
		
		public static final String FIXEDPERIOD = "fixedperiod";
		
		public static final String  SPECIFIEDPERIOD = "specifiedperiod";
		
		public static final String RESERVEDTYPE = "reservedtype";
		

	
	}
	
	/**
	 * 公共物料共享属性
	 */
	public static class MaterialCompInfoFields{
			
		/**
		 * Stands alone, so ID is declared here rather than inherited.
		 */
		public static final String ID = "id";
		/*物料*/
		public static final String MaterialId = "masterid";
		/* 物料属性*/
		public static final String MATERIALPROP = "materialprop";
		/* 是否共享*/
		public static final String ISSHARE = "isshare";
		
	}
	
	public static class MaterialProductInfoFields{
		
		/**
		 * CtrlStrategy is ctrlstrategy here, the same string as
		 * MaterialPlanInfoFields.Ctrlstrategy and MRPRunLogFields.CtrlStrategy.
		 */
		public static final String ID = "id";
		/*物料*/
		public static final String MaterialId = "masterid";
		/* 管控策略*/
		public static final String CtrlStrategy = "ctrlstrategy";
		/*创建组织*/
		public static final String CreateOrg = "createorg";
		
	}

	/**
	 * Most entry keys come in demand and supply pairs whose values differ by a prefix. For
	 * example, billid pairs with supplybillid, tracknumber with suptracknumber, and demandproject
	 * with supplyproject. Entry_RequireBillNumber is billno, the same string as
	 * PlanOrderFields.Number.
	 */
	public static class MRPCalcDetailFields extends CommonFields {
		public static final String MRPRunLog = "caculatelog";
		public static final String MRPPlan = "mrpplan";
		public static final String Plan_Type = "plantype";
		public static final String Plan_Value = "planvalue";
		/*运行类型*/
		public static final String RUNTYPE = "runtype";
		public static final String Entry_Material = "material";
		public static final String Entry_MaterialAttr = "materialattr";
		public static final String Entry_RequireQty = "demandqty";
		public static final String Entry_RequireType = "demandbilltype";
		public static final String Entry_RequireBillId = "billid";
		public static final String Entry_RequireEntryId = "billentryid";
		public static final String Entry_RequireBillNumber = "billno";
		public static final String Entry_RequireEntrySeq = "billentryseq";
		public static final String Entry_RequireBillDate = "demanddate";
		public static final String Entry_RequireBillEXCEPTION = "exception";
		/* 异常码 */
		public static final String Entry_ExceptionNumber = "exceptionnumber";
		public static final String Entry_SupplyQty = "supplyqty";
		public static final String Entry_OriginSupplyQty = "originsupplyqty";
		public static final String Entry_SupplyType = "supplybilltype";
		public static final String Entry_SupplyBillId = "supplybillid";
		public static final String Entry_SupplyEntryId = "supplybillentryid";
		public static final String Entry_AdjustType = "adjustsuggest";
		public static final String Entry_AdjustQty = "adjustqty";
		public static final String Entry_AdjustDate = "adjustdate";
		public static final String Entry_SupplyBillNumber = "supplybillno";
		// 供应单源单分录序号
		public static final String Entry_SupplyBillSeq = "supplybillentryseq";
		public static final String Entry_SupplyBillDate = "supplydate";
		public static final String Entry_SupplyBillExceptionMsg = "sexpmsg";
		public static final String Entry_SupplyBillExceptionNumber = "sexpnumber";
		public static final String Entry_SrcRequireQty = "srcdemandqty";
		/**
		 * The merge keys mergebillno, mergebillid and mergebillentryid, together with
		 * mergebillentryseq, mirror the demand keys billno, billid, billentryid and billentryseq
		 * with merge in front.
		 */
		public static final String Entry_IsMerge = "ismerge";
		public static final String Entry_MergeBillNum = "mergebillno";
		// 父需求源单分录序号
		public static final String Entry_MergeBillSeq = "mergebillentryseq";
		public static final String Entry_MergeBillId = "mergebillid";
		public static final String Entry_MergeEntryId = "mergebillentryid";
		public static final String Entry_EventId = "eventid";
		public static final String Entry_ResolverIp = "resolverip";
		/* 订单日期 */
		public static final String Entry_OrderDate="orderdate";
		/* LeadTime */
		public static final String Entry_LeadTime="leadtime";
		
		/* 用量类型 */
		public static final String ENTRY_QTYTYPE = "entryqtytype";
		/* 分子 */
		public static final String ENTRY_QTYNUMERATOR = "entryqtynumerator";
		/* 分母 */
		public static final String ENTRY_QTYDENOMINATOR = "entryqtydenominator";
		/* 损耗率计算公式 */
		public static final String ENTRY_WASTAGERATEFORMULA = "wastagerateformula";
		public static final String Entry_RequireOperator = "requireoperator";
		public static final String Entry_SupplyOperator = "supplyoperator";
		
		public static final String Entry_ISHANDLE = "ishandle";
		public static final String Entry_DemandBillF7 = "demandbillf7";
		public static final String Entry_SupplyBillF7 = "supplybillf7";
		public static final String Entry_BOMVersion = "bomversion";
		public static final String Entry_SupplyOrg = "supplyorg";
		/*需求组织*/
		public static final String Entry_RequireOrg = "requireorg";
		public static final String Entry_RequirePriority = "reqpriority";
		public static final String Entry_SupplyPriority = "suppriority";
		public static final String Entry_CreateDate= "createtime";
		
		// 供应明细的物料
		public static final String Entry_SupplyMaterial = "supmaterial";

		// 供应明细F7
		public static final String Entry_ReqSourceBillNo = "reqsourcebillno";
		public static final String Entry_SupplyDetail = "supplydetail";
		// 供应仓库
		public static final String Entry_SupplyWarehouse = "warehouse";
		// 供应仓位
		public static final String Entry_SupplyLocation = "location";
		/* 供应库存优先级 */
		public static final String Entry_SupplyStoragePriority = "invpriority";
		//低层码
		public static final String Entry_LowLevelCode = "llc";
		
		/* BOM */
		public static final String Entry_BOMId = "parentbomid";
		public static final String Entry_ParentBOMID = "bomid";
		
		/*成品率(%)*/
		public static final String Entry_YieldRatio = "yieldratio";

		/*损耗率(%)*/
		public static final String Entry_ScrapRatio = "scrapratio";
		/*动态损耗率(%)*/
		public static final String Entry_DynamicScrapRatio = "dynamicscrapratio";
		/*固定损耗*/
		public static final String Entry_FixScrap = "fixscrap";
		/*动态损耗公式*/
		public static final String Entry_DynamicScrapFormula = "dynamicscrapformula";
		
		public static final String Entry_PlanTag = "plantag";
		public static final String Entry_SupPlanTag = "supplantag";
		
		/**
		 * Differs from Entry_SupPlanTag only by the cache_ prefix, cache_supplantag against
		 * supplantag.
		 */
		public static final String ENTRY_CACHE_SUPLANTAG = "cache_supplantag";
		/*原始需求日期*/
		public static final String Entry_OriginDemandDate = "origindemanddate";
		/*需求组织 批量处理 需求追溯*/
		public static final String Entry_DemandSourceType = "demandsourcetype";
		public static final String Entry_ConfiguredCode = "configuredcode";
		public static final String Entry_TrackNumber = "tracknumber";
		public static final String Entry_SupTrackNumber = "suptracknumber";
		public static final String Entry_DemandProject = "demandproject";
		public static final String Entry_SupplyProject = "supplyproject";
		public static final String Entry_DemandStorage = "demandstorage";
		public static final String Entry_SupplyStorage = "supplystorage";
		public static final String Entry_DemandAuxpty = "demandauxpty";
		public static final String Entry_SupplyAuxpty = "supplyauxpty";
		public static final String ENTRY_COPSUPPLY = "copsupply";
		/**
		 * Flex metric keys come as id and value pairs for each side, reqflexmetricid with
		 * reqflexmetricval and supflexmetricid with supflexmetricval.
		 */
		public static final String ENTRY_REQFLEXMETRICID = "reqflexmetricid";
		public static final String ENTRY_REQFLEXMETRICVAL = "reqflexmetricval";
		public static final String ENTRY_SUPFLEXMETRICID = "supflexmetricid";
		public static final String ENTRY_SUPFLEXMETRICVAL = "supflexmetricval";
		public static final String ENTRY_TOPMATERIAL = "topmaterial";
		public static final String ENTRY_DemandSupplier = "demandsupplier";
		public static final String ENTRY_SupplySupplier = "supplysupplier";
		public static final String ENTRY_DemandPlanscope = "demandplanscope";
		public static final String ENTRY_SupplyPlanscope = "supplyplanscope";
		public static final String ENTRY_DemandWarehouse = "demandwarehouse";
		public static final String ENTRY_Supplynetwork = "copytype";
		
		/**
		 * Uses underscores, unlike the run-together keys around it, so it cannot be rebuilt by
		 * concatenating the neighbours' pattern.
		 */
		public static final String ENTRY_TopRequireDate = "top_require_date";
		public static final String ENTRY_ManuStrategy = "manustrategy";
		public static final String ENTRY_OnWorkQty4Req = "onworkqty4req";//需求单在制量
		public static final String ENTRY_ReceiveQty4Req = "receiveqty4req";//需求单当前已接收量
		public static final String ENTRY_OnWorkQty4Sup = "onworkqty4sup";//供应单在制量
		public static final String ENTRY_ReceiveQty4Sup = "receiveqty4sup";//供应单当前已接收量
		/* 生产资源 */
		public static final String ENTRY_WORKCENTER = "workcenter";
		
	}
	
	/**
	 * CalPlanConfigKey holds the entity-style key mrp_calplanconfig inside a field class rather
	 * than in Metas. MRPBizPlanFields.BizPlanKey and MRPAlgoRegisterFields.AlgoRegisterKey follow
	 * the same pattern.
	 */
	public static class MRPCalPlanConfigFields extends CommonFields{
		public static final String PlanOrg = "createorg";
		public static final String BizPlan = "bizplan";
		public static final String CalPlanConfigKey = "mrp_calplanconfig";
	}
	
	public static class MRPBizPlanFields extends CommonFields{
		/**
		 * Both this key and CellsData carry the _tag suffix.
		 */
		public static final String XML = "xml_tag";
		public static final String CellsData = "cellsdata_tag";
		public static final String BizPlanKey = "mrp_businessplan";
		
		public static final String AlgoModel = "algomodel";
		public static final String SelectName = "selectname";
	}
	
	public static class MRPAlgoRegisterFields extends CommonFields{
		public static final String AlgoImplCalss = "algoimpletcalss";
		public static final String AlgoRegisterKey = "mrp_algoregister";
	}
	
	/* 需求优化-合并规则 */
	public static class MPDMMergeRuleFields extends CommonFields {
		/*合并时限*/
		public static final String MergeTime = "mergetime";
		
		/*合并维度*/
		public static final String MergeDimen = "mergedimen";
		
		/*合并周期*/
		public static final String CycleType = "cycletype";
		
		/*动态周期*/
		public static final String DynamicCycle = "dynamiccycle";
		
		/*固定周期*/
		public static final String FixedCycle = "fixedcycle";
		
		/*自选周期*/
		public static final String ChooseCycle = "choosecycle";
		
		/*按批拆分*/
		public static final String SplitBatch = "splitbatch";
		
		/*合并类型*/
		public static final String MergeType = "mergetype";
		
		/*日期偏移天数及表达式*/
		public static final String DateOffsetDay = "date_offsetday";
		
		/*是否需求导向*/
		public static final String IsRequireSource = "is_require_source";

	}
	
	/*合并规则维度*/
	public static class MPDMMergeDimensionFields extends CommonFields {
		/*分组划分规则*/
		public static final String GroupMergeAttr = "groupmergeattr";
		
		/**
		 * The value is attridentif.
		 */
		public static final String AttriDentif = "attridentif";
	}
	
	/*合并规则合并周期*/
	public static class MPDMMergeCycleFields extends CommonFields {
		
		/*起始日期*/
		public static final String EntryStartDate = "entrystartdate";
		
		/*截止日期*/
		public static final String EntryEndDate = "entryenddate";
		
		/*合并到期*/
		public static final String EntryMergeDate = "entrymergedate";
		
	}
	
	/**
	 * Org_Name, Warehouse_Name and Lot_Name all hold name, equal to the inherited Name. Only the
	 * constant a caller picks tells them apart, so swapping one for another changes nothing at run
	 * time.
	 */
	public static class IMInvAccFields extends CommonFields {
		
		/**
		 * InvType and InvStatus are separate keys, invtype and invstatus.
		 */
		public static final String InvType = "invtype";
		/* 库存状态 */
		public static final String InvStatus = "invstatus";
		/* 组织 */
		public static final String StorageOrg = "org";
		/* 仓库 */
		public static final String Warehouse = "warehouse";
		/* 仓位 */
		public static final String Location = "location";
		/* 组织 */
		public static final String Org_Name= "name";
		/* 仓库 */
		public static final String Warehouse_Name= "name";
		/* 批次 */
		public static final String Lot_Name = "name";
		
	}
	
	/**
	 * SupplyPriority is supplypriority, the same string as MRPPlanFields.Entry_SupplyPriority.
	 */
	public static class MRPSupplyResPriorityFields extends CommonFields{
		public static final String ResRegistConfig = "resregistconfig";
		public static final String BillEntity = "billentity";
		public static final String SupplyPriority = "supplypriority";
		public static final String PlanModel = "planmodel";
	}
	
	public static class MPDMManuStrategyFields extends CommonFields{
		/**
		 * Same demandmodel string as MRPPlanFields.RequireModel.
		 */
		public static final String DemandModel = "demandmodel";
		public static final String CurrentStock = "currentstock";
		public static final String SafeStock = "safestock";

	}
	
	/**
	 * Extends nothing, and many values match PlanOrderFields: billno, billstatus, org,
	 * planprogram, planoperatenum, plantags and the demandbill keys. Material is materiel, whereas
	 * PlanOrderFields.MaterialProductInfo is material, so mapping fields by constant name alone
	 * does not carry the material across.
	 */
	public static class CollaboratePlanBillFields{
		public static final String ID = "id";
		public static final String Number = "billno";
		/*单据状态 */
		public static final String BillStatus = "billstatus";
		public static final String Org = "org";
		public static final String SupplyOrg = "supplyorg";
		public static final String Material = "materiel";
		public static final String BaseUnit = "baseunit";
		public static final String DemandQty = "demandqty";
		public static final String DemandDate = "demanddate";
		public static final String DataSource = "datasource";
		
		public static final String PlanProgram = "planprogram";
		public static final String RunLogNum = "planoperatenum";
		public static final String Creator = "creator";
		public static final String CreateTime = "createtime";
		public static final String Modifier = "modifier";
		public static final String ModifyTime = "modifytime";
		
		public static final String PlanTag = "plantags";
		public static final String Materialplanid = "materialplanid";
		public static final String Configuredcode = "configuredcode";
		public static final String Tracknumber = "tracknumber";
		public static final String Project = "project";
		public static final String Billtype = "billtype";
		//辅助属性
		public static final String Auxproperty = "auxproperty";
		public static final String Planscope = "planscope";
		public static final String InWarorg = "inwarorg";
		public static final String InWarehouse = "inwarehouse";
		public static final String InWarelocation = "inwarelocation";
		public static final String Supply_strategy = "supplyrule";
		/**
		 * The value is supplyorgunitid, while PlanOrderFields.Entry_Supplyorgunitid is
		 * entrysupplyorgunitid.
		 */
		public static final String SupplyOrgunitid = "supplyorgunitid";
		public static final String SupplyWarehouse = "supplywarehouse";
		public static final String SupplyLocation = "supplylocation";
		
		public static final String DemandBillentity ="demandbillentity";
		public static final String DemandBill = "demandbill";
		public static final String DemandBillid = "demandbillid";
		/*源单行号 */
		public static final String DemandSeq = "demandseq";
		/*源单分录ID */
		public static final String DemandBillEntryid = "demandbillentryid";
		/*协同相关字段*/
		public static final String TransferQty = "transferqty";
		/**
		 * The value is residualtransferqty, separate from transferqty.
		 */
		public static final String ResidualtransferQty = "residualtransferqty";	
	}
	
	/**
	 * Entry_MaterialAttr here is materialsx, while mrpCooperateParamFields.Entry_MaterialAttr is
	 * materialattr. The same constant name resolves differently depending on the class.
	 */
	public static class MAttr2PODescFields extends CommonFields{
		public static final String Entry_MaterialAttr = "materialsx";
		public static final String Entry_BillDesc = "billname";
	}
	
	/**
	 * The lower-case class name is used as it stands. Entry_DemandOrg is demandorg, not
	 * MRPPlanFields.Entry_RequireOrg's entrydemandorg.
	 */
	public static class mrpCooperateParamFields extends CommonFields{
		public static final String Entry_MaterialAttr = "materialattr";
		public static final String Entry_DemandOrg = "demandorg";
		public static final String Entry_IS_INNER_COOPERATE = "is_inner_cooperate";
		public static final String Entry_IS_CREATE_ORDER = "is_create_order";
		
	}
	
	/* MRPS协同控制队列 */
	public static class MQCtrlFields{
		
		/* 主控节点参数*/
		public static final String PlanId = "planid";
		public static final String PlanNumber = "plannumber";
		public static final String PlanName = "planname";
		/**
		 * The value is serverid.
		 */
		public static final String MRPInstId = "serverid";
		/* 子服务节点参数*/
		public static final String CtrlNodeId = "mainnode";
		/**
		 * The eventid key equals MRPCalcDetailFields.Entry_EventId, and Entry_LLC below equals
		 * MRPCalcDetailFields.Entry_LowLevelCode's llc.
		 */
		public static final String Entry_EventId = "eventid";
		public static final String Entry_Reply_NodeId = "childnode";
		public static final String Entry_LLC = "llc";
	}
	
	/* 物料缓存参数名称 */
	public static class ContextFields{
		// 物料组件构成 物料=>【input resolver】
		public static final String Material_Comp = "material_component";
		// 物料组件 【供应策略】优先级顺序 
		public static final String SourceList = "component_sourcelist";
		
		// 供应策略=>提前期
		public static final String Source_Leadtime = "source_leadtime";
		// 供应策略=>最小订货批量
		public static final String Source_Minbillqty = "source_minbillqty";
	}
	
	/* MRP运行参数 */
	public static class MRPRunConfigFields{
		/* 参数标识 */
		public static final String Number = "number";
		/* 参数值 */
		public static final String Value = "param";
	}
	
	/**
	 * 供需平衡表明细
	 */
	public static class  MRPSDBalanceDetailFields extends CommonFields{
		//物料
		public static final String Entry_Material = "hihn_materiel";
		//组织
		public static final String Entry_Org = "hihn_org";
		//日期
		public static final String Entry_Date = "hihn_date";
		//供需方向
		public static final String Entry_Supplydemand = "hihn_supplydemand";
		//上层物料
		public static final String Entry_Materielupper = "hihn_materielupper";
		//来源
		public static final String Entry_Source = "hihn_source";
		//厂区
		public static final String Entry_Factory = "hihn_factory";
		//数量
		public static final String Entry_Qty = "hihn_qty";
	}
	
	/**
	 * 供需平衡表汇总
	 */
	public static class  MRPSDBalanceTotalFields extends CommonFields{
		//物料
		public static final String Entry_Material = "hihn_materieltotal";
		//供需方向
		public static final String Entry_SupplydemandType = "hihn_supplydemandtotal";
		//厂区
		public static final String Entry_Factory = "fhihn_factory_total";
		//数量
		public static final String Entry_Qty = "hihn_qtytotal";
		//平衡总量
		public static final String Entry_Balancetoal = "hihn_balancetoal";
		
	}
	/**
	 * Extends MRPCalcDetailFields, so it exposes every calculation detail key plus these four.
	 * Entry_TopMaterial is topmaterial, the same string as the inherited ENTRY_TOPMATERIAL, giving
	 * one key two names. Entry_SupMaterialAttr, supmaterialattr, is distinct from the inherited
	 * materialattr.
	 */
	public static class  CPSDetailFeilds extends MRPCalcDetailFields{
		/*成套状态*/
		public static final String Entry_FullSetStatus = "fullsetstatus";
		/*顶层需求*/
		public static final String Entry_TopMaterial = "topmaterial";
		/*供应属性*/
		public static final String Entry_SupMaterialAttr = "supmaterialattr";
		/*供应配置编号*/
		public static final String Entry_SupConfigCode = "supconfigcode";
	}
	/**
	 * MATERIAL is material and Entry_Planscope is planscope, the same strings as
	 * PlanOrderFields.Planscope and MRPSupplyNetworkFields.Entry_Material. Entry_Supplynetwork is
	 * supplynetwork, as in MaterialPlanInfoFields.Supplynetwork. The entry row key is
	 * entrymatplanscop.
	 */
	public static class  MRPMaterPlanScopeFields extends CommonFields{

		/*物料*/
		public static final String MATERIAL="material";
		/*key*/
		public static final String Entry_Key = "entrymatplanscop";
		/*计划范围*/
		public static final String Entry_Planscope = "planscope";
		/*生产类型 */
		public static final String Entry_Plantype = "plantype";
		/*计划员 */
		public static final String Entry_Operator = "operator";
		/*供应策略 */
		public static final String Entry_Supplynetwork = "supplynetwork";
		/*不足订货点 */
		public static final String  Entry_reorder = "reorder";
		/*经济批量 */
		public static final String  Entry_ecobatch = "ecobatch";
		/*最大库存 */
		public static final String  Entry_max = "max";
		/*最小库存 */
		public static final String  Entry_min = "min";
		/*固定外部需求*/
		public static final String  Entry_Consexterneeds = "consexterneeds";

		/*生效日期*/
		public static final String  Entry_Start_Useing = "start_useing";
		/*供应组织**/ 
		public static final String  Entry_supplier_org = "supplier_org";
		/*供应仓库**/ 
		public static final String  Entry_supplier_warehouse = "supplier_warehouse";
		/*供应货位**/ 
		public static final String  Entry_supplier_shipping = "supplier_shipping";
		/*收货组织**/ 
		public static final String  Entry_in_storage_org = "in_storage_org";
		/*收货仓库**/ 
		public static final String  Entry_in_storage_warehouse = "in_storage_warehouse";
		/*收货货位**/ 
		public static final String  Entry_in_storage_shipping = "in_storage_shipping";

	}
}
