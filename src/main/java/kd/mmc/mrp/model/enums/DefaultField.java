/*
 * Defines the field keys used by the MRP intermediate tables, grouped as shared keys, demand-side
 * keys, supply-side keys, BOM-fetch keys, org-relation keys and material-extension keys. The
 * demand, supply and BOM enums each map a constant to a column path such as
 * "ENTRYENTITY.DEMANDQTY" through getName, which falls back to the constant's own name when no
 * path was given. An optional MultiLangEnumBridge label is appended by getAlias as "path(label)".
 * getAlias4Name reverses the mapping by scanning values() in declaration order. A per-constant
 * isNeedCheck flag defaults to true and is set false only by the boolean constructors.
 */
package kd.mmc.mrp.model.enums;

import kd.mmc.mrp.common.enums.MultiLangEnumBridge;

/**
 * Holder for the nested enums only; it declares no fields or methods of its own.
 */
public class DefaultField {

	/**
	 * 除了是需求或供应独占的字段以外<br>
	 * 临时字段不允许在这里配置
	 * 没有特殊需求时一般不采用代码编写并排除的形式
	 */
	public enum CommonField{
		/**
		 * 基础字段部分
		 */
		ID,
		/**
		 * These constants, like ID above, use the no-argument constructor, so alias stays null,
		 * isNeedCheck keeps its initializer value true, and getAlias returns just name(), e.g.
		 * "BILLID".
		 */
		BILLENTRYID,
		BILLID,
		BILLNUMBER,
		BILLENTRYSEQ,
		BILLSTATUS,
		MATERIAL,
		QTY,
		PROJECT,
		PROJECTNUMBER,
		TRACK,
		TRACKNUMBER,
		DATE,
		PLANMODE,
		MATERIALATTR,
		PLANSTRATEGY,
		ISOLATEDRULE,   //隔离规则 二维维度由规则ID与值拼接实现 
		/**
		 * The boolean constructor sets isNeedCheck to false while alias stays null, so getAlias
		 * still yields the bare name "__MODEL_NUMBER__".
		 */
		__MODEL_NUMBER__(false),
		__MODEL_ID__(false);

		/**
		 * Assigned only by the two-argument constructor; while null, getAlias returns the bare
		 * constant name instead of appending a label.
		 */
		private MultiLangEnumBridge alias;	
		/**
		 * The initializer runs before each constructor body, so any constructor that does not take
		 * the flag leaves it true.
		 */
		private boolean isNeedCheck = true;

		private CommonField(){
		}
		
		private CommonField(boolean isNeedCheck){
			this.isNeedCheck = isNeedCheck;
		}
		
		/**
		 * Sets both the display label and the flag; getAlias then produces "NAME(label)" using the
		 * label loaded at call time.
		 */
		private CommonField(MultiLangEnumBridge alias,boolean isNeedCheck){
			this.alias = alias;
			this.isNeedCheck = isNeedCheck;
		}
		
		/**
		 * CommonField has no column path, so name() is the key; with a label the result is name()
		 * + "(" + label + ")", otherwise name() alone.
		 */
		public String getAlias(){
			if(alias == null){
				return name();
			}
			return name() + "(" + alias.loadKDString() + ")";
		}
		
		public boolean isNeedCheck() {
			return isNeedCheck;
		}
  
	}
	
	/**
	 * 需求来源字段
	 *
	 */
	public enum RequireField{
		//共有字段
		MATERIAL("ENTRYENTITY.MATERIAL",new MultiLangEnumBridge("物料", "DefaultField_60", "mmc-mrp-mservice")),
		/**
		 * Single-string constants set only the column path; with no label, getAlias equals
		 * getName, here "ENTRYENTITY.MATERIALATTR".
		 */
		MATERIALATTR("ENTRYENTITY.MATERIALATTR"),
		BILLNUMBER("ENTRYENTITY.BILLNUMBER"),
		BILLID("ENTRYENTITY.BILLID",new MultiLangEnumBridge("单据ID", "DefaultField_61", "mmc-mrp-mservice")),
		BILLENTRYID("ENTRYENTITY.BILLENTRYID",new MultiLangEnumBridge("单据分录ID", "DefaultField_62", "mmc-mrp-mservice")),
		BILLENTRYSEQ("ENTRYENTITY.BILLENTRYSEQ"),
		/**
		 * The constant name and the column differ, so lookups must use the path:
		 * getAlias4Name("ENTRYENTITY.DEMANDQTY") finds QTY, while getAlias4Name("QTY") matches no
		 * constant and returns null.
		 */
		QTY("ENTRYENTITY.DEMANDQTY",new MultiLangEnumBridge("需求基本数量", "DefaultField_47", "mmc-mrp-mservice")),
		BATCHPOLICYRICHQTY("ENTRYENTITY.BATCHPOLICYRICHQTY",new MultiLangEnumBridge("批量政策富余量数量", "DefaultField_48", "mmc-mrp-mservice")),
		BATCHPOLICYRICHDATE("ENTRYENTITY.BATCHPOLICYRICHDATE",new MultiLangEnumBridge("批量政策富余量供应日期", "DefaultField_49", "mmc-mrp-mservice")),
		SUPPLYORGUNIT("ENTRYENTITY.SUPPLYORGUNIT",new MultiLangEnumBridge("供应组织", "DefaultField_63", "mmc-mrp-mservice")),
		PRODUCTIONORGUNIT("ENTRYENTITY.PRODUCTIONORGUNIT",new MultiLangEnumBridge("需求组织", "DefaultField_654", "mmc-mrp-mservice")),
		PURCHASEORGUNIT("ENTRYENTITY.PURCHASEORGUNIT",new MultiLangEnumBridge("采购组织", "DefaultField_65", "mmc-mrp-mservice")),
		/**
		 * Shares the path "ENTRYENTITY.ISTOCK" with SupplyField.ISSTORAGEDATA; the two enums are
		 * looked up separately, so the shared path causes no clash.
		 */
		ISSTOCK("ENTRYENTITY.ISTOCK"), 		//ISTOCK 是库存还是需求
		/**
		 * getName returns "ENTRYENTITY.BILLDATE", not "DATE", so code keyed by column path sees
		 * this constant under the bill-date column.
		 */
		DATE("ENTRYENTITY.BILLDATE",new MultiLangEnumBridge("需求日期", "DefaultField_66", "mmc-mrp-mservice")), //表中的处理日期
		ISFORCASTDATA("ENTRYENTITY.ISDEMAND"),       //ISDEMAND 是否需求 
		ECN("ENTRYENTITY.ECNVERSION"),   		
		UNIT("ENTRYENTITY.PRODUNIT"),	 		//需求基本单位
		BASEUNIT("ENTRYENTITY.BASEUNIT"),		//存货基本单位
		INVALIDDATE("ENTRYENTITY.INVALIDDATE"),
		CPSDATE("ENTRYENTITY.CPSDATE"),     //  CPSDATE 考虑提前期与否的日期
		MATERIALFLEXPROPS("ENTRYENTITY.MATERIALFLEXPROPS"), // MATERIALFLEXPROPS 物料辅助属性
		/**
		 * Built with the boolean constructor, so it has no column path: getName returns
		 * "__INVLEVEL_BILLNUMBER__" and isNeedCheck is false.
		 */
		__INVLEVEL_BILLNUMBER__(false),			//供应预留计划来源单据（预留匹配完成后即清除
		OWNER("ENTRYENTITY.OWNER"),
		/**
		 * Uses the no-argument constructor, so unlike the neighbouring double-underscore constants
		 * its isNeedCheck stays true; getName returns "__BATCHPOLICY_BILLNUMBER__".
		 */
		__BATCHPOLICY_BILLNUMBER__,		//计算批量政策时临时记录单据号
		ONWORKQTY("ENTRYENTITY.ONWORKQTY"),
		PICKEDQTY("ENTRYENTITY.PICKEDQTY"),
		__LAST_STOCK__(false),
		__SRC_DATE__(false),        //用于记录采购申请中由于提前期问题而调整前的日期
		__SPLIT_QTY__(false),			//采购申请在分配时会记录分配给各生产组织的数量
		__SPLIT_PROD_ORG__(false),         //采购申请在分配时会记录分配给各生产组织的需求组织
		__START_DATE__(false),         //记录虚拟采购申请的开始时间
		__END_DATE__(false),
		__REAL_QUATA__(false),         //批量获取 配额信息 后
		__BOM_VERSION__(false),
		/**
		 * Spelled with single underscores; getName returns exactly "_LAST_DATE_", so any key built
		 * from it must match that spelling.
		 */
		_LAST_DATE_(false), //根据BOM、提前期计算后，父需求的第一个期间的最后一天时间
		__ORDER_DATE__(false), //根据提前期偏移日期计算后
		__MATERIALPLAN__(false),
		__CHILDMATERIALPLAN__(false), //子件的策略方式
		/**
		 * Has no underscores around its name yet is built with false, so isNeedCheck is false and
		 * getName returns "TOP_REQUIRE_DATE".
		 */
		TOP_REQUIRE_DATE(false), //顶层需求时间
		__CHILDTYPE__(false),
		__CHILDAMTTYPE__(false),
		__CHILDSUPPLYTYPE__(false),
		__CHILDNUMERATOR__(false),
		__CHILDDENOMINATOR__(false),
		__CHILDFIXSCRAP__(false),
		__CHILDSCRAPRATE__(false),
		__CHILDQTY__(false),    //子件数量
		__BOMID__(false),
		__PARENT_BOMID__(false),
		__ISDEPENDENT__(false),    //是否是非独立需求，用来过滤独立需求单
		BOMNUMBER("ENTRYENTITY.BOMNUMBER"),
		__IS_INTERNAL_GROSS_DEMAND__(false), //是否是内部投放
		__INTERNAL_TRANSFER_UUID__(false),  //内部调拨UUID ， 以此来关联同一个需求
		__IS_SRC_INTERNAL_(false), // 该需求是否为内部转换单产生的
		__CHILDVALIDDATE__(false),			//子件的生效日期
		__CHILDINVALIDDATE__(false),		//子件的失效日期
		__ENTRYAUXPROPERTY__(false),
		__REMARK__(false),                   //备注

		INSPECTLEADDAYS("ENTRYENTITY.PRECHECKDAYS"),
		LEADTYPE("ENTRYENTITY.LEADTYPE"),
		FIXEDLEADDAYS("ENTRYENTITY.FIXLEADDAYS"),
		DYNAMICLEADDAYS("ENTRYENTITY.DYNAMICLEADDAYS"),
		PREPROCESSDAYS("ENTRYENTITY.PREPROCESSDAYS"),
		POSTPROCESSDAYS("ENTRYENTITY.POSTPROCESSDAYS"),
		DYNAMICBATCH("ENTRYENTITY.DYNAMICBATCH"),
		/**
		 * No path and no flag argument: getName returns "STAND_QTY" and isNeedCheck is true.
		 */
		STAND_QTY,				//标准数量，供应指定计算
		TRACKNUMBER("ENTRYENTITY.TRACKNUMBER"),
		CONFIGUREDCODE("ENTRYENTITY.CONFIGUREDCODE"),
		CONFIGPROPERTIES("ENTRYENTITY.CONFIGPROPERTIES"),
		IS_TRACK_MATCH, // 预留匹配结果，来源于实物，True为已完全匹配，False为未完全匹配
		INV_IS_TRACK_MATCH, // 预留匹配结果，来源于库存，True为已完全匹配，False为未完全匹配
		SUPPLY_TRACKNUMBER, // 供应的跟踪号
		DEMANDMERGERULE,
		/**
		 * 需求合并专用的字段
		 */
		__IS_MERGE_("ENTRYENTITY.ISMERGE"),
		__MERGE_REQBILL_NUM_("ENTRYENTITY.MERGEBILLNO"),                              //需求合并前的单据编号
		__MERGE_REQBILL_ID_("ENTRYENTITY.MERGEBILLID"),                               //需求合并前的单据ID
		__MERGE_REQBILL_ENTRYID_("ENTRYENTITY.MERGEBILLENTRYID"),                     //需求合并前的单据分录ID
		__MERGE_REQBILL_ENTRYSEQ_("ENTRYENTITY.MERGEBILLENTRYSEQ"),                   //需求合并前的单据分录序号
		__MERGE_REQQTY_("ENTRYENTITY.SRCDEMANDQTY"),                                  //需求合并前的数量
		
		EXCEPTIONMESSAGE("ENTRYENTITY.EXCEPTION"),
		PLAN_STRATEGY("ENTRYENTITY.PLANSTRATEGY"),//计划策略
		DEFAULT_PLAN_STRATEGY,
		EXCEPTIONNUMBER("ENTRYENTITY.EXCEPTIONNUMBER"),
		REQUIREOPERAOTR("ENTRYENTITY.REQUIREOPERAOTR"), //修改人
		ADJUSTMENT_STRATEGY,
		ADVANCE_ADJUST_PERIOD,
		DELAY_ADJUST_PERIOD,
		TOLER_OF_FORWARD,
		TOLER_OF_DELAY,
		ISDIRECTTRANSPORT,
		ISCANNOTTHROW,
		
		BOMID,
		PARENT_BOMNUMBER,
		BOMTYPE,
		
		/**
		 * Passes the same path and label key as BOMField.REPLACEPLAN, so both enums report the
		 * same alias text for this column.
		 */
		REPLACEPLAN("ENTRYENTITY.ENTRYREPLACEPLAN",new MultiLangEnumBridge("替代方案", "DefaultField_67", "mmc-mrp-mservice")),    //子件的替代属性
		ISREPLACEPLANMM("ENTRYENTITY.ENTRYISREPLACEPLANMM",new MultiLangEnumBridge("替代主料", "DefaultField_68", "mmc-mrp-mservice")),
		ISREPLACE("ENTRYENTITY.ENTRYISREPLACE",new MultiLangEnumBridge("替代件", "DefaultField_69", "mmc-mrp-mservice")),
		REPLACEPRIORITY("ENTRYENTITY.ENTRYPRIORITY",new MultiLangEnumBridge("替代优先级", "DefaultField_70", "mmc-mrp-mservice")),
		REPLACESTRA("ENTRYENTITY.REPLACESTRA",new MultiLangEnumBridge("替代策略", "DefaultField_71", "mmc-mrp-mservice")),
		REPLACEMETHOD("ENTRYENTITY.REPLACEMETHOD",new MultiLangEnumBridge("替代方式", "DefaultField_72", "mmc-mrp-mservice")),
		__REPLACE_STRUCT__(false),//替代结构ID
		__PARENT_MATERIAL__(false),//父项物料ID
		__REPLACE_KEY__(false),//替代关键字
		__BOM_ENTRYID__(false),//BOM行ID
		__REPLACE_MATERIAL__(false),//替代子件物料ID
		__REPLACE_QTY__(false),//替代子件数量
		__REAL_PARENT_MATERIAL__(false),//真实父件物料ID
		
		/**
		 * Maps to the DEMANDSOURCETYPE column, so getAlias4Name must be given
		 * "ENTRYENTITY.DEMANDSOURCETYPE" to reach it.
		 */
		REQUIRETYPE("ENTRYENTITY.DEMANDSOURCETYPE"), //需求来源
		PLANMODE("ENTRYENTITY.PLANMODE"),
		
		SAFEINVTYPE("ENTRYENTITY.SAFEINVTYPE"),
		SAFEINVDAYS("ENTRYENTITY.SAFEINVDAYS"),
		WORKPROCD("ENTRYENTITY.WORKPROCD",new MultiLangEnumBridge("工序", "DefaultField_50", "mmc-mrp-mservice")),
		WORKCENTER("ENTRYENTITY.WORKCENTER",new MultiLangEnumBridge("工作中心", "DefaultField_51", "mmc-mrp-mservice")),
		WORKSTATION("ENTRYENTITY.WORKSTATION",new MultiLangEnumBridge("工位", "DefaultField_52", "mmc-mrp-mservice")),
		__SCRAPRATIO__(false),                          //预先获取好的损耗策略
		__DYNAMICSCRAPRATIO__(false),                   //缓存根据损耗公式计算出的变动损耗率
		__FIXSCRAP__(false),            //固定损耗
		__DYNAMICSCRAPFORMULA__(false),     //变动损耗公式
		__DEPENDENT_UNIT_QTY__(false),       // 单台用量视图取出来的用量
		__UNUSED_REC_QTY__(false), 		//记录预留后初始计划中未使用的供应
		RECQTY("ENTRYENTITY.RECQTY"),//收货数量
		SUPPLYBILLID("ENTRYENTITY.SUPPLYBILLID"), //需求保留的供应单据ID
		__ISONWORK__(false),//记录需求是否已领料 或在制，不允许取消
		__LEADTIME__(false),//记录初始提前期
		__COPTYPE__(false),			//联副产的需求类型
		__COPOPERATION__(false),			//产生副产品的工序
		/**
		 * BILLTYPE has no path, so its getName is "BILLTYPE"; the column "ENTRYENTITY.BILLTYPE"
		 * belongs to ENTRYENTITYBILLTYPE further down.
		 */
		BILLTYPE,
		BIZTYPE,
		PROJECTPLANMODEL,
		PERIOD,
		PRODUNIT,
		VEHICLETYPE,

		ISINDEPENDENTREQ,
		/**
		 * getAlias4Name("ENTRYENTITY.BILLTYPE") resolves here, while getAlias4Name("BILLTYPE")
		 * resolves to the path-less BILLTYPE constant above.
		 */
		ENTRYENTITYBILLTYPE("ENTRYENTITY.BILLTYPE"),
		//弹性维度相关字段
		FLEXMETRICID("ENTRYENTITY.FLEXMETRICID",new MultiLangEnumBridge("弹性维度ID", "DefaultField_107", "mmc-mrp-mservice")),
		FLEXMETRICVALUE("ENTRYENTITY.FLEXMETRICVALUE",new MultiLangEnumBridge("弹性维度值", "DefaultField_108", "mmc-mrp-mservice")),
		/**
		 * The constant name differs from its column, ISDEPENDENTREQ; the separate ISINDEPENDENTREQ
		 * constant has no path, so its getName is "ISINDEPENDENTREQ".
		 */
		ISDEPENTREQ("ENTRYENTITY.ISDEPENDENTREQ"),
		BILLSTATUSFIELD("ENTRYENTITY.BILLSTATUSFIELD"),  //需求来源单据状态
		WAREHOUSE("ENTRYENTITY.WAREHOUSE"),
		
		PLANSCOPE("ENTRYENTITY.PLANSCOPE"),	//新的计划范围
		
		/**
		 * Boolean-constructed like the water-level and virtual-demand constants below, so each has
		 * no path and isNeedCheck false.
		 */
		MATERIALPLAN_CREATEORG(false), 		//物料计划创建组织
		DEMANDPLANSCOPE("ENTRYENTITY.DEMANDPLANSCOPE"),
		REORDERPOINT(false),
		MAX(false),
		MIN(false),
		IS_INV_WATER_LEVEL(false),
		DEMAND_PLANMODE(false),
		DEMAND_MAX(false),
		DEMAND_MIN(false),
		IS_VIRTUAL_REQUIRE(false),			//标识虚拟需求
		
		ORIGIN_BILLENTITY(false),				//原始单据分录标识
		ORIGIN_BILLID(false),					//原始单据ID
		ORIGIN_BILLNUMBER(false),				//原始单据编号
		ORIGIN_BILLENTRYID(false),				//原始单据分录ID
		ORIGIN_BILLENTRYSEQ(false),				//原始单据分录序号
		
		SUPPLY_NETWORK("ENTRYENTITY.SUPPLY_NETWORK"),
		DEMAND_SUPPLY_STRATEGY("ENTRYENTITY.DEMAND_SUPPLY_STRATEGY"),
		SUPPLY_STRATEGY("ENTRYENTITY.SUPPLY_STRATEGY"),
		MATERIALMFTINFO(false),
		MFTVERSION(false),
		ISSTOCKALLOT(false),
		IN_STORAGE_ORG("ENTRYENTITY.IN_STORAGE_ORG"),
		IN_STORAGE_WAREHOUSE("ENTRYENTITY.IN_STORAGE_WAREHOUSE"),
		IN_STORAGE_SHIPPING("ENTRYENTITY.IN_STORAGE_SHIPPING"),
		SUPPLIER_ORG(false),
		SUPPLIER_WAREHOUSE(false),
		SUPPLIER_SHIPPING(false),
		
		//批量政策
		BATCHPOLICY,
		/**
		 * The batch-policy keys here use the no-argument constructor, so each getName is the
		 * constant name, e.g. "FIXATIONBATCHQTY", and isNeedCheck is true.
		 */
		FIXATIONBATCHQTY,
		BATCHINCREMENT,
		ISMAXBATCHMETHOD,
		MAXBATCHQTY,
		INTERVAL,
		ISMINBATCHMETHOD,
		MINBATCHQTY,
		ISROUNDUPMULTIPLE,
		ROUNDUPMULITPLEQTY,
		ISBATCHINCMETHOD,
		BATCHINCQTY,
		BATCHCYCLE,
		PARTITIONQTY,
		PARTITIONTYPE,
		FIXEDPERIOD,
		DYNAMICCYCLE,
		SPECIFIEDPERIOD,
		
		//提前期
		LEADTIMETYPE,
		/**
		 * Lead-time keys are path-less as well; getName returns the constant name, e.g.
		 * "RECEIVELEADTIME".
		 */
		RECEIVELEADTIME,
		PRODUCELEADTIME,
		FORWARDPROCESSTIME,
		BACKWARDPROCESSTIME,
		CHANGELEADTIME,
		YIELD,
		CHANGEBATCH,
		BASECONVSRATE,
		QTYPRECISION,
		
		//冲销
		WRITTENOFFPRIORITYMODE,
		WRITTENOFFMODE,
		WRITTENOFFFORWARD,
		WRITTENOFFBACKWARD,
		ISWRITTENOFF,
		ISMERGESIGN,
		PLANSTARTDATE,
		SEPARATORSYMBOL,
		INTERVALPERIOD,
		
		//预留
		RESERVEDTYPE,
		RESERVE_BILLNO,
		RESERVE_BILLID,
		RESERVE_BILLENTRYID,
		RESERVE_BILLENTRYSEQ,
		/**
		 * One of the few reservation keys with a column path; getName returns
		 * "ENTRYENTITY.ISGENRESERVE" while its neighbours return their own names.
		 */
		IS_GEN_RESERVE("ENTRYENTITY.ISGENRESERVE"),
		MSISRESERVATION,
		MRPRESERVATIONSTRATEGY,
		BILL_ENTITY,
		/**
		 * Uses the no-argument constructor, so isNeedCheck stays true even though the name has the
		 * double-underscore form.
		 */
		__IS_JUMP__,
		IS_NULL_SUPPLY_MATCH("ENTRYENTITY.IS_NULL_SUPPLY_MATCH"),
		PROJECTNUMBER("ENTRYENTITY.PROJECTNUMBER"),
		SUPPLIER("ENTRYENTITY.SUPPLIER"),
		__QUOTA_SUPPLIER__(false),
		MATERIALNAME("ENTRYENTITY.MATERIALNAME"),
		MATERIALNUMBER("ENTRYENTITY.MATERIALNUMBER"),
		PRODUCTORGNAME("ENTRYENTITY.PRODUCTORGNAME"),
		PRODUCTORGNUMBER("ENTRYENTITY.PRODUCTORGNUMBER"),
		__IS_EXPANDABLE__(false),
		__REQUIRE_SOURCE__(false),
		__LLC__(false),
		__NEW_PO_ENTRY_ID__(false),
		__NEW_PO_ID__(false),
		__NEW_PARENT_PO_ID_(false),
		__NEW_PO_NUMBER__(false),
		__NEW_PO_HEAD_NUMBER__(false),
		__PRIORITY_LEVEL__(false),
		__PARENT_ID__(false),
		__PARENT_BOM_STORAGE_ORG_UNIT_ID__(false),
		__PLAN_TAG__(false),
		__PLAN_USER__(false),
		__REQUIRE_ORG_CHAIN__(false),
		__ISCENTERTRANS__(false),
		__ORIGIN_DEMAND_DATE__(false),
		__SUPPLY_QTY__(false),
		__INV_PO_QTY__(false),
		__IS_DIRECT_TRANS_REQUIRE__(false),
		__PO_ID__(false),
		__ORIGIN_REQUIRE_ORG__(false),
		__INVLEVEL_REQUIRE__(false)
		;

		private MultiLangEnumBridge alias;	
		private boolean isNeedCheck = true;
		/**
		 * Column path given to the constructor; null for constants built without a string, in
		 * which case getName uses name() instead.
		 */
		private String name;
		
		/**
		 * Path-only constructor: alias stays null and isNeedCheck keeps true.
		 */
		private RequireField(String name){
			this.name = name;
		}
		private RequireField(){
		}
		
		/**
		 * Path plus label: getAlias returns "path(label)", e.g. "ENTRYENTITY.MATERIAL(label)".
		 */
		private RequireField(String name,MultiLangEnumBridge alias){
			this.name = name;
			this.alias = alias;
		}
		
		/**
		 * Flag-only constructor: name and alias stay null, so getName falls back to name().
		 */
		private RequireField(boolean isNeedCheck){
			this.isNeedCheck = isNeedCheck;
		}
		
		/**
		 * Label without a path: getAlias would give "CONSTANT(label)", since getName falls back to
		 * name().
		 */
		private RequireField(MultiLangEnumBridge alias,boolean isNeedCheck){
			this.alias = alias;
			this.isNeedCheck = isNeedCheck;
		}
		
		/**
		 * Never returns null, because name() is used whenever no path was set: ISSTOCK gives
		 * "ENTRYENTITY.ISTOCK", BILLTYPE gives "BILLTYPE".
		 */
		public String getName(){
			return name==null?name():name;
		}
		
		/**
		 * Loads the label on each call, so the text follows the language active when called rather
		 * than when the enum was initialised.
		 */
		public String getAlias(){
			if(alias == null){
				return getName();
			}
			return getName() + "(" + alias.loadKDString() + ")";
		}
		
		public boolean isNeedCheck() {
			return isNeedCheck;
		}
		
		/**
		 * Scans values() in declaration order and returns the alias of the first constant whose
		 * getName equals the argument; only that match loads its label. It returns null when
		 * nothing matches, including a null argument, since String.equals(null) is false.
		 * getAlias4Name("ENTRYENTITY.ISTOCK") returns "ENTRYENTITY.ISTOCK" because ISSTOCK has no
		 * label.
		 */
		public static String getAlias4Name(String name){
			String alias = null;
			for(RequireField field:RequireField.values()){
				if(field.getName().equals(name)){
					alias = field.getAlias();
					break;
				}
			}
			return alias;
		}
  
	}
	
	/**
	 * 供应侧中间表字段
	 *
	 */
	public enum SupplyField{
		/**
		 * Supply-side keys follow the same path-or-name and label scheme as RequireField, with
		 * their own constants and lookup.
		 */
		MATERIAL("ENTRYENTITY.MATERIAL",new MultiLangEnumBridge("物料", "DefaultField_60", "mmc-mrp-mservice")),
		MATERIALATTR("ENTRYENTITY.MATERIALATTR"),
		BILLNUMBER("ENTRYENTITY.BILLNUMBER",new MultiLangEnumBridge("单据编码", "DefaultField_73", "mmc-mrp-mservice")),
		BILLID("ENTRYENTITY.BILLID",new MultiLangEnumBridge("单据ID", "DefaultField_61", "mmc-mrp-mservice")),
		BILLENTRYID("ENTRYENTITY.BILLENTRYID",new MultiLangEnumBridge("单据分录ID", "DefaultField_62", "mmc-mrp-mservice")),
		BILLENTRYSEQ("ENTRYENTITY.BILLENTRYSEQ"),
		/**
		 * Unlike RequireField.QTY, which reads DEMANDQTY, the supply quantity is the QTY column,
		 * so getName is "ENTRYENTITY.QTY".
		 */
		QTY("ENTRYENTITY.QTY",new MultiLangEnumBridge("预计入库基本数量", "DefaultField_53", "mmc-mrp-mservice")),
		ORIGINQTY("ENTRYENTITY.ORIGINQTY",new MultiLangEnumBridge("原预计入库基本数量", "DefaultField_106", "mmc-mrp-mservice")),			//原数量  
		USABLESTOQTY("ENTRYENTITY.USABLESTOQTY"),				//可用库存数量 (满足供需）
		BASEUNIT("ENTRYENTITY.BASEUNIT"),							//入库基本单位
		SUPPLYORGUNIT("ENTRYENTITY.SUPPLYORGUNIT",new MultiLangEnumBridge("供应组织", "DefaultField_63", "mmc-mrp-mservice")),
		/**
		 * Same path as RequireField.ISSTOCK under a different constant name, so code must pick the
		 * enum matching the table side it reads.
		 */
		ISSTORAGEDATA("ENTRYENTITY.ISTOCK"),  //ISTOCK 是库存还是需求
		DATE("ENTRYENTITY.BILLDATE",new MultiLangEnumBridge("供应日期", "DefaultField_54", "mmc-mrp-mservice")),                       //供应日期
		BILL_ENTITY,
		YIELD("ENTRYENTITY.YIELD"),
		__IS_REPLACE__(false), // 是否是替代解析出来的供应
		INV_IS_TRACK_MATCH,// 预留结果，来源于库存
		IS_TRACK_MATCH, // 预留结果，来源于采购申请、计划订单
		CONFIGPROPERTIES("ENTRYENTITY.CONFIGPROPERTIES"),
		/**
		 * Maps to the STOCK column, whereas RequireField.WAREHOUSE maps to
		 * "ENTRYENTITY.WAREHOUSE"; the same constant name gives different paths per enum.
		 */
		WAREHOUSE("ENTRYENTITY.STOCK"),
		STOCKLOT("ENTRYENTITY.STOCKINDEX"),
		STOCKTYPE("ENTRYENTITY.STOCKTYPE"),
		STOCKSTATUS("ENTRYENTITY.STOCKSTATUS"),
		POSTPROCESSTIME("ENTRYENTITY.POSTPROCESSTIME"),
		SUPPLYORGNAME("ENTRYENTITY.SUPPLYORGNAME"),
		WAREHOUSENAME("ENTRYENTITY.WAREHOUSENAME"),
		LOCATIONNAME("ENTRYENTITY.LOCATIONNAME"),
		WAREHOUSENUMBER("ENTRYENTITY.WAREHOUSENUMBER"),
		TRACKNUMBER("ENTRYENTITY.TRACKNUMBER"),
		CONFIGUREDCODE("ENTRYENTITY.CONFIGUREDCODE"),
		MATERIALFLEXPROPS("ENTRYENTITY.MATERIALFLEXPROPS"),
		OWNER("ENTRYENTITY.OWNER"),
		STOCKORG("ENTRYENTITY.STOCKORG"),  // 库存组织
		SUPPLYOPERATOR("ENTRYENTITY.SUPPLYOPERATOR"),//供应修改人
		SUPPLANTAG("ENTRYENTITY.SUPPLANTAG"), //供应有效状态
		COPSUPPLY("ENTRYENTITY.COPSUPPLY"),//标记是否为联副产物料
		//弹性维度相关字段
		FLEXMETRICID("ENTRYENTITY.FLEXMETRICID",new MultiLangEnumBridge("弹性维度ID", "DefaultField_107", "mmc-mrp-mservice")),
		FLEXMETRICVALUE("ENTRYENTITY.FLEXMETRICVALUE",new MultiLangEnumBridge("弹性维度值", "DefaultField_108", "mmc-mrp-mservice")),
		ONWORKQTY("ENTRYENTITY.ONWORKQTY"),
		PICKEDQTY("ENTRYENTITY.PICKEDQTY"),
		ISONWORK("ENTRYENTITY.ISONWORK"),
		FINISHQTY("ENTRYENTITY.FINISHQTY"),
		/**
		 * Reads the REQUIREORG column; PURCHASEORGUNIT below has no path, so its getName is just
		 * "PURCHASEORGUNIT".
		 */
		PRODUCTIONORGUNIT("ENTRYENTITY.REQUIREORG"),
		PURCHASEORGUNIT,
		
		BOMID,//供应BOMID
		BOMTYPE,//供应BOM类型
		BILLTYPE,
		PLANSCOPE("ENTRYENTITY.PLANSCOPE"),	//新的计划范围
		/**
		 * Boolean-constructed, so it has no path and isNeedCheck false, unlike PLANSCOPE above,
		 * which has a column.
		 */
		DYNAMIC_PLANSCOPE(false),//动态计划范围
		SUPPLY_STRATEGY("ENTRYENTITY.SUPPLY_STRATEGY"),  
		BILLSTATUSFIELD("ENTRYENTITY.BILLSTATUSFIELD"),
		__EXCEPTIONMESSAGE__(false),//暂存供应结果表异常信息
		__EXCEPTIONNUMBER__(false),
		PROJECTNUMBER("ENTRYENTITY.PROJECTNUMBER"), //项目编号
		BEGINDATE,
		ENDDATE,
		BIZTYPE,
		__IS_COP_SUPPLY__(false),
		__MANUAL_CREATE_COP__(false),
		__PRIORITY_LEVEL__(false), //供应优先级
		__ISCENTERTRANS__(false),
		SUPPLIER("ENTRYENTITY.SUPPLIER"), // 供应商
		
		__INV_CHANGED__(false),
		__HAS_WHOLE_ADJUST__(false),
		
		__WASTE_STORAGE_DEAL_TIME__(false),
		__WASTE_STORAGE_RATIO__(false),
		__WASTE_CHANGED__(false),
		__WASTE_RESERVE_(false),
		
		__IS_ADJUST__(false),// 标识该供应是否为调整货源产生的
		__ADJUST_FLAG__(false),//标识 该供应是否需要做调整
		__ADJUST_QTY__(false),//记录货源调整时预留 所用的数量
		__ADJUST_PLAN_DATE__(false),//记录调整货源后计划日期
		
		__IS_NEW_PLANORDER__(false),
		
		__IS_SPLITED__(false),// 拆分后供应的进行切分的
		__IS_OCCUPIED__(false),// 拆分后供应未占用部分
		__SPLIT_SRC_ID__(false),// 拆分来源ID
		__SUPPLY_PRIORITY__(false),// 供应优先级
		
		__INV_TAG__(false),//  标识是否库存结果

		__REQUIRE_IDX__(false),// 需求序号用来 存取结果，修改供应
		
		_IS_INV_LEVEL_OCCUPIED_(false), //是否库存分层占用
		
		_IS_RESERVE_SUPPLY_(false), //标识是否为预留供应
		;

		private MultiLangEnumBridge alias;	
		private boolean isNeedCheck = true;
		private String name;
		
		/**
		 * Path-only constructor; alias null, flag true.
		 */
		private SupplyField(String name){
			this.name = name;
		}
		
		private SupplyField(){
		}
		
		/**
		 * Path plus label; getAlias gives "path(label)", e.g. "ENTRYENTITY.QTY(label)".
		 */
		private SupplyField(String name,MultiLangEnumBridge alias){
			this.name = name;
			this.alias = alias;
		}
		
		/**
		 * Flag-only; getName falls back to name().
		 */
		private SupplyField(boolean isNeedCheck){
			this.isNeedCheck = isNeedCheck;
		}
		
		private SupplyField(MultiLangEnumBridge alias,boolean isNeedCheck){
			this.alias = alias;
			this.isNeedCheck = isNeedCheck;
		}
		
		/**
		 * Same fallback as RequireField.getName: WAREHOUSE gives "ENTRYENTITY.STOCK", BEGINDATE
		 * gives "BEGINDATE".
		 */
		public String getName(){
			return name==null?name():name;
		}
		
		/**
		 * The label is loaded on every call; constants without one return getName unchanged.
		 */
		public String getAlias(){
			if(alias == null){
				return getName();
			}
			return getName() + "(" + alias.loadKDString() + ")";
		}
		
		public boolean isNeedCheck() {
			return isNeedCheck;
		}
		
		/**
		 * Linear scan; the first match in declaration order wins and null means no match.
		 * getAlias4Name("ENTRYENTITY.STOCK") returns "ENTRYENTITY.STOCK", since WAREHOUSE has no
		 * label, while getAlias4Name("WAREHOUSE") returns null.
		 */
		public static String getAlias4Name(String name){
			String alias = null;
			for(SupplyField field:SupplyField.values()){
				if(field.getName().equals(name)){
					alias = field.getAlias();
					break;
				}
			}
			return alias;
		}
  
	}
	
	/**
	 * BOM获取中间表字段
	 *
	 */
	public enum BOMField{
		//共有字段
		MATERIAL("ENTRYENTITY.MATERIAL",new MultiLangEnumBridge("物料", "DefaultField_60", "mmc-mrp-mservice")),          //母项物料
		/**
		 * BOM-fetch keys: parent-item fields map to plain columns, and CHILD-prefixed fields
		 * mostly map to MODULE* or ENTRY* columns, so constant names and paths often differ.
		 */
		MATERIALATTR("ENTRYENTITY.MATERIALATTR",new MultiLangEnumBridge("物料属性", "DefaultField_74", "mmc-mrp-mservice")),
		PRODUCTORGUNIT("ENTRYENTITY.PRODUCTIONORGUNIT",new MultiLangEnumBridge("需求组织", "DefaultField_64", "mmc-mrp-mservice")),
		SUPPLYORGUNIT("ENTRYENTITY.SUPPLYORGUNIT",new MultiLangEnumBridge("供货组织", "DefaultField_75", "mmc-mrp-mservice")),
		BOMVERSION("ENTRYENTITY.BOMVERSION",new MultiLangEnumBridge("BOM版本", "DefaultField_76", "mmc-mrp-mservice")),
		ECN("ENTRYENTITY.ECNVERSION",new MultiLangEnumBridge("ECN版本", "DefaultField_77", "mmc-mrp-mservice")),
		PROCUCELEADTIME("ENTRYENTITY.MANUPERIOD",new MultiLangEnumBridge("生产偏置期", "DefaultField_78", "mmc-mrp-mservice")),
		UNIT("ENTRYENTITY.UNIT",new MultiLangEnumBridge("计量单位", "DefaultField_79", "mmc-mrp-mservice")),                      //母项计量单位
		/**
		 * getName is "ENTRYENTITY.COMBOXMATERIEL", so lookups must use that spelling, not
		 * "CHILDMATERIAL".
		 */
		CHILDMATERIAL("ENTRYENTITY.COMBOXMATERIEL",new MultiLangEnumBridge("组件物料", "DefaultField_80", "mmc-mrp-mservice")),        //子件物料
		CHILDMATERIALATTR("ENTRYENTITY.COMBOXMATERIELATTR",new MultiLangEnumBridge("组件物料属性", "DefaultField_81", "mmc-mrp-mservice")),   //子件物料属性
		CHILDPRODUCTORGUNIT("ENTRYENTITY.MODULEPROORG",new MultiLangEnumBridge("组件需求组织", "DefaultField_82", "mmc-mrp-mservice")),    //子件的需求组织
		CHILDSUPPLYORGUNIT("ENTRYENTITY.MODULESUPPLYORG",new MultiLangEnumBridge("组件供应组织", "DefaultField_83", "mmc-mrp-mservice")),   //子件的供货组织
		CHILDBOMVERSION("ENTRYENTITY.MODULEVERSION",new MultiLangEnumBridge("组件BOM版本", "DefaultField_84", "mmc-mrp-mservice")),                //子件的bom版本
		CHILDVALIDDATE("ENTRYENTITY.VALIDDATE",new MultiLangEnumBridge("组件生效日期", "DefaultField_85", "mmc-mrp-mservice")),                   //子件的生效日期
		CHILDINVALIDDATE("ENTRYENTITY.INVALIDDATE",new MultiLangEnumBridge("组件失效日期", "DefaultField_86", "mmc-mrp-mservice")),                  //子件的失效日期
		CTRLSTRATEGY("ENTRYENTITY.CTRLSTRATEGY",new MultiLangEnumBridge("管控策略", "DefaultField_87", "mmc-mrp-mservice")),                //管控策略
		CONFIGUREDCODE("ENTRYENTITY.CONFIGUREDCODE"),// 配置编码
		ENTRYCONFIGUREDCODE("ENTRYENTITY.ENTRYCONFIGUREDCODE"),               
		CHILDPRODUCEDELAYTIME("ENTRYENTITY.BALANCEPERIOD",new MultiLangEnumBridge("组件提前期偏置时间", "DefaultField_88", "mmc-mrp-mservice")),      //子件的偏置时间   
		CHILDINSPECTLEADDAYS("ENTRYENTITY.PRECHECKDAYS"),           //子件的入检天数
		CHILDLEADTYPE("ENTRYENTITY.LEADTYPE"),                   //子件的提前期策略
		CHILDFIXEDLEADDAYS("ENTRYENTITY.FIXLEADDAYS"),              //子件的固定天数
		CHILDDYNAMICLEADDAYS("ENTRYENTITY.DYNAMICLEADDAYS"),  //子件的变动公式提前期
		CHILDPREPROCESSDAYS("ENTRYENTITY.PREPROCESSDAYS"),       //子件的预处理天数
		CHILDPOSTPROCESSDAYS("ENTRYENTITY.POSTPROCESSDAYS"),     //子件的后处理天数
		CHILDDYNAMICBATCH("ENTRYENTITY.DYNAMICBATCH"),
		CHILDECN("ENTRYENTITY.MODULEECNVERSION",new MultiLangEnumBridge("组件ECN版本", "DefaultField_89", "mmc-mrp-mservice")),                        //子件的ECN版本
		/**
		 * Shares the path "ENTRYENTITY.QTY" with SupplyField.QTY; each enum resolves it through
		 * its own getAlias4Name, so the results differ only by label.
		 */
		CHILDQTY("ENTRYENTITY.QTY",new MultiLangEnumBridge("消耗定额", "DefaultField_90", "mmc-mrp-mservice")),      
		CHILDUNIT("ENTRYENTITY.MODULEUNIT",new MultiLangEnumBridge("组件计量单位", "DefaultField_91", "mmc-mrp-mservice")),                //子件计量单位
		BOMID("ENTRYENTITY.BOMID",new MultiLangEnumBridge("BOMID", "DefaultField_104", "mmc-mrp-mservice")), 
		/**
		 * The constant ENTRYID reads the BOMENTRYID column; BOMENTRYSEQ below keeps a matching
		 * name and path suffix.
		 */
		ENTRYID("ENTRYENTITY.BOMENTRYID",new MultiLangEnumBridge("BOM分录ID", "DefaultField_92", "mmc-mrp-mservice")),
		BOMNUMBER("ENTRYENTITY.BOMNUMBER",new MultiLangEnumBridge("BOM编码", "DefaultField_93", "mmc-mrp-mservice")),
		BOMENTRYSEQ("ENTRYENTITY.BOMENTRYSEQ"),
		__SUPER_BOMID__(false), //上级的BOM ID
		CHILDWAREHOUSE("ENTRYENTITY.ENTRYWAREHOUSE"),					//领用仓库
		CHILDLOCATION("ENTRYENTITY.ENTRYLOCATION"),						//默认货位
		FEATURETYPE("ENTRYENTITY.FEATURETYPE"),
		CHILDTYPE("ENTRYENTITY.MODULETYPE",new MultiLangEnumBridge("组件类型", "DefaultField_94", "mmc-mrp-mservice")),
		CHILDAMTTYPE("ENTRYENTITY.MODULECUSTYPE",new MultiLangEnumBridge("组件用量类型", "DefaultField_95", "mmc-mrp-mservice")),
		CHILDNUMERATOR("ENTRYENTITY.MODULENUMERATOR",new MultiLangEnumBridge("组件用量：分子", "DefaultField_96", "mmc-mrp-mservice")),
		CHILDDENOMINATOR("ENTRYENTITY.MODULEDENOMINATOR",new MultiLangEnumBridge("组件用量：分母", "DefaultField_97", "mmc-mrp-mservice")),
		CHILDFIXEDSCRAP("ENTRYENTITY.MODULELOSS",new MultiLangEnumBridge("组件固定损耗", "DefaultField_98", "mmc-mrp-mservice")),
		CHILDSCRAPRATE("ENTRYENTITY.MODULEWASTE",new MultiLangEnumBridge("组件变动损耗率", "DefaultField_99", "mmc-mrp-mservice")),
		CHILDSUPPLYTYPE("ENTRYENTITY.MODULESUPPLYTYPE",new MultiLangEnumBridge("组件供应类型", "DefaultField_100", "mmc-mrp-mservice")),
		ISJUMP("ENTRYENTITY.ISJUMP",new MultiLangEnumBridge("是否跳层", "DefaultField_101", "mmc-mrp-mservice")),
		PLANMODE("ENTRYENTITY.PLANMODE"),
		YIELD("ENTRYENTITY.YIELD"),
		WASTAGERATE("ENTRYENTITY.WASTAGERATE"),
		WASTAGERATEFORMULA("ENTRYENTITY.WASTAGERATEFORMULA"),
		REPLACEPLAN("ENTRYENTITY.ENTRYREPLACEPLAN",new MultiLangEnumBridge("替代方案", "DefaultField_67", "mmc-mrp-mservice")),    //子件的替代属性
		ISREPLACEPLANMM("ENTRYENTITY.ENTRYISREPLACEPLANMM",new MultiLangEnumBridge("替代主料", "DefaultField_68", "mmc-mrp-mservice")),
		ISREPLACE("ENTRYENTITY.ENTRYISREPLACE",new MultiLangEnumBridge("替代件", "DefaultField_69", "mmc-mrp-mservice")),
		REPLACEPRIORITY("ENTRYENTITY.ENTRYPRIORITY",new MultiLangEnumBridge("替代优先级", "DefaultField_70", "mmc-mrp-mservice")),
		REPLACESTRA("ENTRYENTITY.REPLACESTRA",new MultiLangEnumBridge("替代策略", "DefaultField_71", "mmc-mrp-mservice")),
		REPLACEMETHOD("ENTRYENTITY.REPLACEMETHOD",new MultiLangEnumBridge("替代方式", "DefaultField_72", "mmc-mrp-mservice")),
		PLANTAG("ENTRYENTITY.PLANTAG",new MultiLangEnumBridge("计划标识", "DefaultField_102", "mmc-mrp-mservice")),               //计划标识
		OPERATOR("ENTRYENTITY.OPERATOR"),               //操作人
		MATERIALFLEXPROPS("ENTRYENTITY.MATERIALFLEXPROPS"),             //辅助属性
		ENTRYMATERIALFLEXPROP("ENTRYENTITY.ENTRYMATERIALFLEXPROP",new MultiLangEnumBridge("组件物料辅助属性", "DefaultField_105", "mmc-mrp-mservice")),
		ISPASSREQ("ENTRYENTITY.ISPASSREQ",new MultiLangEnumBridge("是否传递", "DefaultField_103", "mmc-mrp-mservice")),              //是否传递
		/**
		 * PARENT, BOMTYPE and BALANCEPERIOD have no path; getName returns the constant name.
		 * BALANCEPERIOD is distinct from CHILDPRODUCEDELAYTIME, which reads the BALANCEPERIOD
		 * column.
		 */
		PARENT,
		BOMTYPE,
		BALANCEPERIOD,
		COPTYPE("ENTRYENTITY.COPTYPE",new MultiLangEnumBridge("产品类型", "DefaultField_55", "mmc-mrp-mservice")),
		COPOPERATION("ENTRYENTITY.COPOPERATION",new MultiLangEnumBridge("产出工序", "DefaultField_56", "mmc-mrp-mservice")),
		ISCOPDATA("ENTRYENTITY.ISCOPDATA",new MultiLangEnumBridge("是否联副产品数据", "DefaultField_57", "mmc-mrp-mservice")),
		REMARK("ENTRYENTITY.REMARK",new MultiLangEnumBridge("备注", "DefaultField_59", "mmc-mrp-mservice")),                 //备注 
		ISSUPERBOM("ENTRYENTITY.ISSUPERBOM"),                 //是否超级BOM
		PURPOSE("ENTRYENTITY.PURPOSE"),
		/**
		 * The CHILD keys from here on use the no-argument constructor, so each getName is the
		 * constant name and isNeedCheck is true.
		 */
		CHILDRECEIVELEADTIME,
		CHILDFORWARDPROCESSTIME,
		CHILDBACKWARDPROCESSTIME,
		CHILDBASEUNIT,
		CHILDQUOTACONTROL,
		CHILDISSINHIGHTLIMIT,
		CHILDISSINLOWLIMIT,
		CHILDPROVIDETYPE,
		CHILDISSMODE,
		CHILDDEFAULTWAREHOUSE,
		CHILDTRANSFERORGUNIT,
		CHILDTRANSFERWAREHOUSE,
		CHILDBACKFLUSH,
		CHILDISSTOCKTRANSFER,
		CHILDORIGINALPLANQTY,
		CHILDNEWNETWEIGHT,
		CHILDBLKSIZE,
		CHILDSPECIFIEDLENGTH,
		CHILDDISPATCHORGUNIT,
		CHILDPLANSTRATEGY,
		CHILDISOLATEDRULE,
		BEGINTRACKNUMBER,
		ENDTRACKNUMBER,
		CHILDMSISRESERVATION,
		CHILDMRPRESERVATIONSTRATEGY,
		WRITTENOFFPRIORITYMODE,
		WRITTENOFFMODE,
		WRITTENOFFFORWARD,
		WRITTENOFFBACKWARD,
		ISWRITTENOFF,
		CHILDBATCHPOLICY,
		CHILDFIXATIONBATCHQTY,
		CHILDMAXBATCHQTY,
		CHILDINTERVAL,
		CHILDMINBATCHQTY,
		CHILDROUNDUPMULITPLEQTY,
		CHILDBATCHINCQTY,
		CHILDBATCHCYCLE,
		CHILDPARTITIONQTY ,
		BASEUNIT,
		PRODUNIT,
		ADMINORGUNIT,
		PRODUCTTRANTYPE,
		
		/**
		 * Boolean-constructed keys: no path, no label, isNeedCheck false.
		 */
		__TRACKNUMBER__(false),
		__METRICS_KEY__(false),
		__BILL_ENTITY__(false),
		__CHILDMATERIALPLAN__(false),

		;

		private MultiLangEnumBridge alias;
		/**
		 * Column path, or null when the constructor took none; getName then uses name().
		 */
		private String name;
		private boolean isNeedCheck = true;

		private BOMField(){
		}
		
		/**
		 * Path-only constructor; alias null, flag true.
		 */
		private BOMField(String name){
			this.name = name;
		}
		
		/**
		 * Path plus label; getAlias gives "path(label)".
		 */
		private BOMField(String name,MultiLangEnumBridge alias){
			this.name = name;
			this.alias = alias;
		}
		
		/**
		 * Flag-only constructor, used by the double-underscore constants above.
		 */
		private BOMField(boolean isNeedCheck){
			this.isNeedCheck = isNeedCheck;
		}
		
		/**
		 * Label without a path; getAlias would yield "CONSTANT(label)".
		 */
		private BOMField(MultiLangEnumBridge alias,boolean isNeedCheck){
			this.alias = alias;
			this.isNeedCheck = isNeedCheck;
		}
		
		/**
		 * Returns the path when set, else name(): CHILDUNIT gives "ENTRYENTITY.MODULEUNIT", PARENT
		 * gives "PARENT".
		 */
		public String getName(){
			return name==null?name():name;
		}
		
		/**
		 * The label is loaded per call; without a label the result equals getName.
		 */
		public String getAlias(){
			if(alias == null){
				return getName();
			}
			return getName() + "(" + alias.loadKDString() + ")";
		}
		
		public boolean isNeedCheck() {
			return isNeedCheck;
		}
		
		/**
		 * Returns the first match in declaration order, or null.
		 * getAlias4Name("ENTRYENTITY.COMBOXMATERIEL") returns "ENTRYENTITY.COMBOXMATERIEL(label)"
		 * with the label loaded for CHILDMATERIAL.
		 */
		public static String getAlias4Name(String name){
			String alias = null;
			for(BOMField field:BOMField.values()){
				if(field.getName().equals(name)){
					alias = field.getAlias();
					break;
				}
			}
			return alias;
		}
	}
	
	/**
	 * 创建物料计划依赖的组织间关系的字段
	 *
	 */
	public enum OrgRelationField{
		/**
		 * A plain enum with no fields, paths or labels; callers get only the constant names and
		 * ordinals.
		 */
		FROM_ORG_UNIT,
		TO_ORG_UNIT
	}
	
	/**
	 * 创建物料计划直接将master内容中间表化的字段，与user中的辅助资料合为 userAndMaster的关系
	 *
	 */
	public enum MaterialExField{
		/**
		 * A plain enum without paths or labels, so any column key is the constant name, e.g.
		 * "DISPATCH_ORG_UNIT".
		 */
		DISPATCH_ORG_UNIT,
		STORAGE_ORG_UNIT,
		MATERIAL_ATTR
	}
}
