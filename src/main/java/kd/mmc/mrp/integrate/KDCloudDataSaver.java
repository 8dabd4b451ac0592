/*
 * Builds one planned-order header, a map from field key to value, for each balanced
 * requirement-supply mapping of an MRP run. resolveMapping drives the work: it picks a
 * production-style order with BOM child entries, a purchase-style order or a bare model header,
 * registers a SimplePlanOrder on the mapping, applies the configured output field mappings, then
 * adds co-/by-product supply rows to the supply table and matching entries to the header. The
 * isSwap field links createPurPO to resolveMapping: the first swaps the origin requirement org
 * into the production org field of the row, and the second swaps it back once the header is done.
 * Conditional output mappings are evaluated in memory against the requirement row by checkQFilter,
 * not run as database queries.
 */
package kd.mmc.mrp.integrate;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.select.PlanOrderGenType;
import kd.mmc.mrp.model.enums.status.PlanOrderStatus;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Keeps per-mapping swap state in a field, so each instance processes one mapping at a time, from
 * header creation through resolveMapping's restore step.
 */
public class KDCloudDataSaver extends AbstractKDCloudDataSaver {

	//是否发生了数据交换
	private boolean isSwap = false;

	@Override
	protected Map<String, Object> resolveMapping(IMRPEnvProvider provider, DataBalanceTable.RSMapping mapping,
			List<FieldMapping> outputMappings) {
		// The material attribute falls back to code 10040 when the row has none, and it selects
		// the order branch below.
		MaterialAttribute materialAttr = MaterialAttribute.valueOf(MRPUtil .convert(mapping.getRequire().getValue(
						DefaultField.RequireField.MATERIALATTR.getName()), Integer.valueOf(10040))
						.intValue());
		HashMap<String, Object> poHeader = null;
		RequireDataModel require = provider.getService(RequireDataModel.class);
		String outputType = require.getOutputType();
		boolean planOrderExtend = require.isPlanOrderExtendEntity();
		// With the extend entity on, fabricated, phantom, external-process and storage parts go
		// through toFabPO, and purchased parts through createPurPO; any other attribute leaves
		// poHeader null, so nothing else is built and null is returned.
		if (planOrderExtend) {
			switch (materialAttr) {
				case FABRICATEDPART:
				case PHANTOMPART:
					// toFabPO registers its own SimplePlanOrder, which is why this branch has no
					// addPo call.
					poHeader = toFabPO(provider, mapping);
					// Phantom parts are stamped with the fabricated order type, not a phantom one.
					poHeader.put("ordertype", MaterialAttribute.FABRICATEDPART.getValue());
					// Every branch chooses between the same two fixed bill type ids, depending
					// only on whether the output entity is mrp_simulateorder.
					if ("mrp_simulateorder".equals(outputType)) {
						poHeader.put("billtype", 1452156224815511552L);
					} else {
						poHeader.put("billtype", 1226619024197025792L);
					}
					break;
				case PURCHASEDPART:
					// createPurPO already sets ordertype to the purchased value, so only the bill
					// type is added here.
					mapping.addPo(toSimplePO(poHeader = createPurPO(provider, mapping)));
					if ("mrp_simulateorder".equals(outputType)) {
						poHeader.put("billtype", 1452156224815511552L);
					} else {
						poHeader.put("billtype", 1226619024197025792L);
					}
					break;
				case EXTERNALPROCESSINPART:
					poHeader = toFabPO(provider, mapping);
					poHeader.put("ordertype", MaterialAttribute.EXTERNALPROCESSINPART.getValue());
					if ("mrp_simulateorder".equals(outputType)) {
						poHeader.put("billtype", 1452156224815511552L);
					} else {
						poHeader.put("billtype", 1226619024197025792L);
					}
					break;
				case STORAGEPART:
					poHeader = toFabPO(provider, mapping);
					poHeader.put("ordertype", MaterialAttribute.STORAGEPART.getValue());
					if ("mrp_simulateorder".equals(outputType)) {
						poHeader.put("billtype", 1452156224815511552L);
					} else {
						poHeader.put("billtype", 1226619024197025792L);
					}
					break;
				default:
					break;
			}
		} else {
			// Without the extend entity, only the minimal header from createModelHeader is built
			// and registered, whatever the material attribute.
			mapping.addPo(toSimplePO(poHeader = createModelHeader(provider, outputType, mapping)));
		}

		// When the row carries an origin bill number, the origin and current bill fields are
		// exchanged before the output mappings and co-product rows read them, so both see the
		// origin bill under the main field names; the second call below restores the row.
		boolean isSwapOriginRequireBill = false;
		if (poHeader != null) {
			if (mapping.getRequire().getValue(DefaultField.RequireField.ORIGIN_BILLNUMBER.getName()) != null) {
				swapOriginRequireBill(mapping);
				isSwapOriginRequireBill = true;
			}
			printOrderModels(poHeader, provider, outputType, mapping, outputMappings);

			createCopSupplyData(poHeader, provider, mapping, outputType);
		}

		// Undoes the org swap that createPurPO made, so the requirement row leaves this method
		// with its own production org again.
		if (isSwap) {
			swapValue(mapping.getRequire(), DefaultField.RequireField.__ORIGIN_REQUIRE_ORG__.getName(), DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
			isSwap = false;
		}
		if (isSwapOriginRequireBill) {
			swapOriginRequireBill(mapping);
		}
		// The child requirement rows are dropped from the mapping once the entries have been built
		// from them.
		mapping.setChildren(null);
		return poHeader;
	}

	/**
	 * Exchanges five origin/current bill field pairs; calling it a second time restores the
	 * original values, which resolveMapping relies on.
	 */
	private void swapOriginRequireBill(DataBalanceTable.RSMapping mapping) {
		swapValue(mapping.getRequire(), DefaultField.RequireField.ORIGIN_BILLENTITY.getName(), DefaultField.RequireField.BILL_ENTITY.getName());
		swapValue(mapping.getRequire(), DefaultField.RequireField.ORIGIN_BILLID.getName(), DefaultField.RequireField.BILLID.getName());
		swapValue(mapping.getRequire(), DefaultField.RequireField.ORIGIN_BILLNUMBER.getName(), DefaultField.RequireField.BILLNUMBER.getName());
		swapValue(mapping.getRequire(), DefaultField.RequireField.ORIGIN_BILLENTRYID.getName(), DefaultField.RequireField.BILLENTRYID.getName());
		swapValue(mapping.getRequire(), DefaultField.RequireField.ORIGIN_BILLENTRYSEQ.getName(), DefaultField.RequireField.BILLENTRYSEQ.getName());
	}

	/**
	 * 处理联副产需求
	 *
	 * @param provider
	 * @param mapping
	 */
	public void createCopSupplyData(Map<String, Object> poHeader, IMRPEnvProvider provider,
			DataBalanceTable.RSMapping mapping, String outputType) {
		// Mappings without co-products add nothing, and the header gets no copentry list in that
		// case.
		List<RequireRowData> cops = mapping.getCops();
		if (cops == null) {
			return;
		}
		SupplymentDataTable supplyTbl = provider.supplyDatas();
		// Order quantity falls back to zero and the available date to 0 when the header lacks
		// them, so a missing quantity yields zero co-product supply.
		BigDecimal qty = MRPUtil.convert(poHeader.get("orderqty"), BigDecimal.ZERO);
		Long enableDate = MRPUtil.convert(poHeader.get("availabledate"), 0L);
		Object org = poHeader.get("proorpurorg");
		Object billNo = poHeader.get("billno");
		Object id = poHeader.get("id");
		// Each supply row is a positional array sized to the supply table's column count; columns
		// not set below stay null.
		int size = supplyTbl.getColIdx().size();
		List<Map<String, Object>> copEntrys = Lists.newArrayListWithCapacity(cops.size());
		// The list is attached to the header before the loop and filled in place.
		poHeader.put("copentry", copEntrys);
		// One counter serves both the supply row's BILLENTRYSEQ and the copentry seq, so the two
		// stay paired, 1, 2, 3 in cops order.
		int seq = 1;
		for (RequireRowData cop : cops) {
			BigDecimal quota = MRPUtil
					.toBigDecimal(cop.getValue(DefaultField.RequireField.__REAL_QUATA__.name()));

			Object[] data = new Object[size];
			int mAttr = MRPUtil.convert(cop.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
					MaterialAttribute.OTHER.getValue()).intValue();
			String bt = provider.getRelatedSupplyBillType(mAttr);
			// Uses the supply bill type the provider relates to the co-product's material
			// attribute, or a localized default label when it returns null.
			data[supplyTbl.getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name())] = bt == null
					? ResManager.loadKDString("新建计划建议", "KDCloudDataSaver_0", "mmc-mrp-mservice", new Object[0]) : bt;
			data[supplyTbl.getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName())] = org;
			data[supplyTbl.getColIdx().get(DefaultField.SupplyField.DATE.getName())] = enableDate;
			data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLNUMBER.getName())] = billNo;
			data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLID.getName())] = id;
			// Supply quantity scales the order: a quota of 0.5 on an order of 200 gives 100.
			data[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())] = MRPUtil.multiply(quota, qty);
			data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIAL.getName())] = cop.getValue(
					DefaultField.RequireField.MATERIAL.getName());
			// Both flags mark the row as a co-product supply created with this order, not a supply
			// taken from an existing bill.
			data[supplyTbl.getColIdx().get(DefaultField.SupplyField.__IS_COP_SUPPLY__.getName())] = Boolean.TRUE;
			/*
			 * 判断是否是联副产 内部供应单据 这里是: 标识  手动生成联副产 里面某行 存在副产 该标识为true
			 */
			data[supplyTbl.getColIdx().get(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName())] = Boolean.TRUE;
			data[supplyTbl
					.getColIdx()
					.get(DefaultField.SupplyField.BILL_ENTITY
							.getName())] = outputType;
			data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLENTRYSEQ.getName())] = seq;
			data[supplyTbl.getColIdx().get(DefaultField.SupplyField.TRACKNUMBER.getName())] = cop.getValue(
					DefaultField.RequireField.TRACKNUMBER.getName());
			data[supplyTbl.getColIdx().get(DefaultField.SupplyField.CONFIGUREDCODE.getName())] = cop.getValue(
					DefaultField.RequireField.CONFIGUREDCODE.getName());
			data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIALFLEXPROPS.getName())] = cop.getValue(
					DefaultField.RequireField.__ENTRYAUXPROPERTY__.getName());
			// The row gets index -1 and is filled into the shared supply table, so later balancing
			// can see the co-product output as available supply.
			RowData supply = new RowData(supplyTbl.getSrcDatas(), supplyTbl.getColIdx(), data, -1, ResType.SUPPLY);
			supplyTbl.fill(supply);

			// 创建需求关联的联副产数据
			Map<String, Object> entry = new HashMap<>(10);
			entry.put("copentrytype", cop.getValue(DefaultField.RequireField.__COPTYPE__.getName()));
			entry.put("copentrymaterial", cop.getValue(DefaultField.RequireField.MATERIAL.getName()));
			entry.put("copentryversion", cop.getValue(DefaultField.RequireField.__BOM_VERSION__.getName()));
			entry.put("copentryunit", cop.getValue(DefaultField.RequireField.BASEUNIT.getName()));
			entry.put("copentryqty", quota);
			entry.put("copentryallqty", MRPUtil.multiply(quota, qty));
			entry.put("copentryoperation", cop.getValue(DefaultField.RequireField.__COPOPERATION__.getName()));
			entry.put("copentryvaliddate", cop.getValue(DefaultField.RequireField.__CHILDVALIDDATE__.getName()));
			entry.put("copentryinvaliddate", cop.getValue(
					DefaultField.RequireField.__CHILDINVALIDDATE__.getName()));
			entry.put("copentryauxproperty", cop.getValue(
					DefaultField.RequireField.__ENTRYAUXPROPERTY__.getName()));
			entry.put("copentryremark", cop.getValue(DefaultField.RequireField.__REMARK__.getName()));
			entry.put("seq", seq++);
			copEntrys.add(entry);
		}
	}

	/**
	 * Only identity, status, quantity and audit fields are set; org, dates and demand links come
	 * solely from any output mappings applied later.
	 */
	public HashMap<String, Object> createModelHeader(IMRPEnvProvider provider, String outputType,
			DataBalanceTable.RSMapping mapping) {
		HashMap<String, Object> poHeader = new HashMap<>(16);
		String material = String.valueOf(mapping.getRequire().getValue(DefaultField.RequireField.MATERIAL.getName()));
		poHeader.put("material", material);

		// Reuses a preassigned __PO_ID__ when the row has one, so the order id stays stable across
		// reruns.
		poHeader.put("id", getPoId(mapping.getRequire()));
		// The production org is passed as a string for number generation; a missing org becomes
		// the text "null".
		poHeader.put("billno", getPoNum(provider, mapping.getRequire(),
				String.valueOf(mapping.getRequire().getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()))));
		// 单据保存
		poHeader.put("billstatus", 'A');
		// Order quantity is the mapping's balanced requirement quantity, with no yield applied.
		poHeader.put("orderqty", mapping.getrQty());
		poHeader.put("datasource", PlanOrderGenType.CALCCREATE.getValue());
		poHeader.put("planprogram", provider.getPlanId());
		poHeader.put("planoperatenum", provider.getRunLogNumber());
		// Creator and modifier are both the current request user, and the times are epoch
		// milliseconds.
		poHeader.put("creator", RequestContext.get().getCurrUserId());
		poHeader.put("createtime", System.currentTimeMillis());
		poHeader.put("modifier", RequestContext.get().getCurrUserId());
		poHeader.put("modifytime", System.currentTimeMillis());
		return poHeader;
	}

	/**
	 * Applies each configured output mapping to the header under its lower-cased target key; later
	 * mappings overwrite earlier ones that share a target.
	 */
	public void printOrderModels(Map<String, Object> poHeader, IMRPEnvProvider provider, String outputType,
			DataBalanceTable.RSMapping mapping, List<FieldMapping> outputMappings) {
		if (outputMappings == null || outputMappings.isEmpty()) {
			return;
		}
		RequireDataModel require = provider.getService(RequireDataModel.class);
		// Fields of the requirement bill entity are what F7 reference paths and condition filters
		// are resolved against.
		MainEntityType requireBillEntityType = MetadataServiceHelper
				.getDataEntityType(require.getRequireBillModelEntity());
		Map<String, IDataEntityProperty> allFields = requireBillEntityType.getAllFields();
		for (FieldMapping fieldMapping : outputMappings) {
			// Targets with a dot address entry-level fields and are skipped, so only header fields
			// are set here.
			if (fieldMapping.getTo().contains(".")) {
				continue;
			}
			// Type 0 copies the source: a basedata property path is tried first, then the raw row
			// value under the upper-cased source name.
			if ("0".equals(fieldMapping.getConverttype())) {
				Object v = getF7ReferPropertyValue(provider, fieldMapping.getFrom(), mapping.getRequire(), allFields);
				poHeader.put(fieldMapping.getTo().toLowerCase(Locale.ENGLISH), v != null ? v
						: mapping.getRequire().getValue(fieldMapping.getFrom().toUpperCase(Locale.ENGLISH)));
			} else if ("3".equals(fieldMapping.getConverttype())) {
				// Type 3 stores the configured value as-is, with no parsing.
				poHeader.put(fieldMapping.getTo().toLowerCase(Locale.ENGLISH), fieldMapping.getFormulaValue());
			} else if ("1".equals(fieldMapping.getConverttype())) {
				// Type 1 evaluates the expression through getFormValue and leaves the target
				// untouched when the expression is empty.
				if (!StringUtils.isEmpty(fieldMapping.getFormulaValue())) {
					poHeader.put(fieldMapping.getTo().toLowerCase(Locale.ENGLISH),
							getFormValue(mapping.getRequire(), fieldMapping.getFormulaValue(), provider, allFields));
				}

			} else if ("2".equals(fieldMapping.getConverttype())) {
				// Type 2 holds a JSON list of condition/formula pairs; the first pair that has a
				// formula and whose filter passes sets the target.
				String json = fieldMapping.getFormulaValue();
				CRValByConditions valByConditions = SerializationUtils.fromJsonString(json,
						CRValByConditions.class);
				List<CRValByCondition> conditionList = valByConditions.getItems();
				for (CRValByCondition condition : conditionList) {
					FilterCondition filterCondition = condition.getCondition().getFilterCondition();
					// The filter is built from the bill's entity metadata only to get its QFilter
					// tree, which checkQFilter then tests against the current row.
					FilterBuilder filterBuilder = new FilterBuilder(requireBillEntityType, filterCondition);
					UserService userService = new UserService();
					filterBuilder.setUserService(userService);
					filterBuilder.buildFilter(false);
					QFilter filterBuilderQFilter = filterBuilder.getQFilter();
					String expression = null;
					// Pairs without a formula expression are skipped entirely, even when their
					// condition would match.
					if (condition.getFormula() != null && !StringUtils.isEmpty(condition.getFormula().getExpression())) {

						expression = condition.getFormula().getExpression();

						// A condition that builds no QFilter counts as matched.
						if (filterBuilderQFilter != null && !checkQFilter(filterBuilderQFilter, provider,
								mapping.getRequire(), allFields)) {
							continue;
						}
						poHeader.put(fieldMapping.getTo().toLowerCase(Locale.ENGLISH),
								getFormValue(mapping.getRequire(), expression, provider, allFields));
						// The first match wins; later pairs are not checked.
						break;
					}

				}
			}
		}

	}

	/**
	 * Evaluates one QFilter node against the requirement row, then folds in its nested filters;
	 * unknown operators yield false.
	 */
	private boolean checkQFilter(QFilter qFilter, IMRPEnvProvider provider, RequireRowData require,
			Map<String, IDataEntityProperty> allFields) {
		boolean check;
		List<QFilter.QFilterNest> list = qFilter.getNests(false);
		String property = qFilter.getProperty();
		Object value = qFilter.getValue();
		// A value containing entryentity. is a field reference and is replaced by that row field's
		// value before comparing.
		if (value != null && value.toString().contains("entryentity.")) {
			value = getFormValue(require, value.toString(), provider, allFields);
		}
		// Dates become epoch milliseconds so they compare with the long date values held in the
		// row.
		if (value instanceof Timestamp) {
			value = ((Timestamp) value).getTime();
		} else if (value instanceof Date) {
			value = ((Date) value).getTime();
		}
		Object formValue = getFormValue(require, property, provider, allFields);
		if (StringUtils.equals("=", qFilter.getCP())) {
			// Equality compares string forms, so 5 equals "5" but not 5.0, and a null equals an
			// empty string.
			check = StringUtils.equals(objectValueToString(formValue), objectValueToString(value));
		} else if (StringUtils.equals("!=", qFilter.getCP()) || StringUtils.equals("<>", qFilter.getCP())) {
			check = !StringUtils.equals(objectValueToString(formValue), objectValueToString(value));
		} else if (StringUtils.equalsIgnoreCase("like", qFilter.getCP()) || StringUtils
				.equalsIgnoreCase("ftlike", qFilter.getCP())) {
			// Like and ftlike test plain substring containment: "ab" matches "xabc", and pattern
			// characters are matched literally.
			check = StringUtils.contains(objectValueToString(formValue), objectValueToString(value));
		} else if (StringUtils.equalsIgnoreCase("not like", qFilter.getCP())) {
			check = !StringUtils.contains(objectValueToString(formValue), objectValueToString(value));
		} else if (StringUtils.equalsIgnoreCase("is null", qFilter.getCP())) {
			// Null tests check the row value for blankness, so an empty string counts as null.
			check = StringUtils.isBlank(formValue);
		} else if (StringUtils.equalsIgnoreCase("is not null", qFilter.getCP())) {
			check = StringUtils.isNotBlank(formValue);
		} else if (StringUtils.equals(">", qFilter.getCP())) {
			// Ordering operators compare numbers (and epoch millis) by size, other values by their
			// string forms.
			check = compareValue(formValue, value) > 0;
		} else if (StringUtils.equals(">=", qFilter.getCP())) {
			check = compareValue(formValue, value) >= 0;
		} else if (StringUtils.equals("<", qFilter.getCP())) {
			check = compareValue(formValue, value) < 0;
		} else if (StringUtils.equals("<=", qFilter.getCP())) {
			check = compareValue(formValue, value) <= 0;
		} else if (StringUtils.equalsIgnoreCase("in", qFilter.getCP()) || StringUtils
				.equalsIgnoreCase("not in", qFilter.getCP())) {
			// In and not in need a collection value; any other value makes both false.
			if (value instanceof Collection) {
				boolean isIn = StringUtils.equalsIgnoreCase("in", qFilter.getCP());
				boolean isContains = false;
				for (Object v : (Collection) value) {
					if (StringUtils.equals(objectValueToString(formValue), objectValueToString(v))) {
						isContains = true;
						break;
					}
				}
				// Example: for in, a found value gives true == true, so check is true; for not in,
				// a found value gives false == true, so check is false.
				check = isIn == isContains;
			} else {
				check = false;
			}
		} else {
			check = false;
		}
		// Nested filters fold left to right with no precedence: an AND nest needs both sides, and
		// an OR nest is evaluated only while the result is still false, so A OR B AND C acts as (A
		// OR B) AND C.
		for (QFilter.QFilterNest qFilterNest : list) {
			if (qFilterNest.isAnd()) {
				check = check && checkQFilter(qFilterNest.getFilter(), provider, require, allFields);
			} else {
				if (check) {
					continue;
				}
				check = checkQFilter(qFilterNest.getFilter(), provider, require, allFields);
			}
		}
		return check;
	}

	/**
	 * Maps null to an empty string so the comparisons above never see null.
	 */
	private String objectValueToString(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * When both sides parse as numbers they compare by size ("10" > "9"); otherwise the strings
	 * compare lexically, so "10" < "9a".
	 */
	private int compareValue(Object left, Object right) {
		String l = objectValueToString(left);
		String r = objectValueToString(right);
		if (NumberUtils.isNumber(l) && NumberUtils.isNumber(r)) {
			return new BigDecimal(l).compareTo(new BigDecimal(r));
		}
		return l.compareTo(r);
	}

	/**
	 * Tries a basedata property path first and falls back to a field reference or literal when
	 * that gives null.
	 */
	private Object getFormValue(RequireRowData require, String expression, IMRPEnvProvider provider,
			Map<String, IDataEntityProperty> allFields) {
		if (expression == null) {
			return null;
		}
		Object v = getF7ReferPropertyValue(provider, expression, require, allFields);
		return v != null ? v : getExpressionValue(require, expression);
	}

	/**
	 * 该方法作为废代码处理
	 * @param expression
	 */
	@Deprecated
	public void setFormValueByType(Map<String, Object> poHeader, FieldMapping fieldMapping,
			DataBalanceTable.RSMapping mapping, String expression) {
		// Skips the basedata path lookup, so a dotted reference path such as material.name yields
		// null here.
		Object value = getExpressionValue(mapping.getRequire(), expression);
		poHeader.put(fieldMapping.getTo().toLowerCase(Locale.ENGLISH), value);
	}

	/**
	 * 根据配置的映射表达式进行取值
	 * @param require
	 * @param expression
	 * @return
	 */

	private Object getExpressionValue(RequireRowData require, String expression) {
		// Only the all-lower or all-upper prefix is recognised; the key is looked up upper-cased,
		// so entryentity.qty reads ENTRYENTITY.QTY.
		if (expression.startsWith("entryentity.") || expression.startsWith("ENTRYENTITY.")) {
			return require.getValue(expression.toUpperCase(Locale.ENGLISH));
		}
		// A value wrapped in quote characters returns its inner text, so 'abc' gives abc.
		if (expression.matches("^['|\"](.*?)['|\"]$")) {
			return expression.substring(1, expression.length() - 1);
		}
		// Plain digits give an Integer, or a Long from ten digits up: "123" gives Integer 123 and
		// "1234567890" gives Long 1234567890.
		if (expression.matches("[0-9]*")) {
			if (expression.length() >= 10) {
				return MRPUtil.convert(expression, 0L);
			}
			return MRPUtil.convert(expression, 0);
		}
		// Decimals such as "12.5" or ".5" give a BigDecimal.
		if (expression.matches("[0-9]*\\.?[0-9]+")) {
			return new BigDecimal(expression);
		}
		// Anything else, including negative numbers and mixed-case prefixes, gives null.
		return null;
	}

	/**
	 * 获取F7基础资料属性值
	 * @param provider
	 * @param scrFields
	 * @param require
	 * @param allFields
	 * @return
	 */
	private Object getF7ReferPropertyValue(IMRPEnvProvider provider, String scrFields, RequireRowData require,
			Map<String, IDataEntityProperty> allFields) {
		// Resolves a dotted basedata path: for "entryentity.material.name" the first segment,
		// material, names the field, ENTRYENTITY.MATERIAL holds the id, and name is read from the
		// basedata object loaded for that id.
		scrFields = scrFields.toLowerCase(Locale.ENGLISH);
		CacheDatas cacheDatas = provider.getService(CacheDatas.class);
		String[] splitField = scrFields.replaceAll("entryentity.", "").split("\\.");

		// Only the first segment is looked up in the bill's fields; the rest form the property
		// path on the referenced object.
		IDataEntityProperty pro = allFields.get(splitField[0]);
		String fieldName = "ENTRYENTITY." + splitField[0].toUpperCase(Locale.ENGLISH);
		Object realValue = null;
		Object F7Id = require.getValue(fieldName);

		// A single-segment path, a field that is not basedata, or an empty id gives null, letting
		// callers fall back to the plain lookups.
		if (splitField.length > 1 && pro instanceof BasedataProp && F7Id != null) {
			String F7key = ((BasedataProp) pro).getBaseEntityId();
			// Numeric ids are loaded as longs and all others as strings.
			if (NumberUtils.isNumber(F7Id.toString())) {
				F7Id = MRPUtil.convert(F7Id, 0L);
			} else {
				F7Id = F7Id.toString();
			}
			StringBuilder param = new StringBuilder();
			for (int i = 1; i < splitField.length; i++) {
				if (param.length() > 0) {
					param.append('.');
				}
				param.append(splitField[i]);
			}
			// Loading goes through the run's CacheDatas service, keyed by basedata entity, id and
			// property path.
			DynamicObject data = cacheDatas.reloadDataById(F7key, F7Id, param.toString());
			if (data != null) {
				realValue = data.get(param.toString());
			}
		}
		return realValue;
	}

	/**
	 * 转换至生产订单对象
	 * @param provider
	 * @param mapping
	 * @return
	 */
	private HashMap<String, Object> toFabPO(IMRPEnvProvider provider, DataBalanceTable.RSMapping mapping) {
		// With a BOM a production order is built; without one a purchase order is built instead
		// and the mapping is flagged as exception data.
		HashMap<String, Object> poHeader = null;
		// 创建生产订单，如果无法创建则创建采购订单，并且标记为异常数据。
		if (mapping.getBom() != null) {
			poHeader = createFabPO(provider, mapping);
			mapping.addPo(toSimplePO(poHeader));
		} else {
			mapping.setExceptionData(true);
			mapping.addPo(toSimplePO(poHeader = createPurPO(provider, mapping)));
		}
		// 设置BOM展开时间
		poHeader.put("unfoldbomdate", MRPUtil.getExpendBomTime(provider, mapping.getRequire()));
		return poHeader;
	}

	/**
	 * Id and bill number are stored as strings, so missing values become "null"; orderqty is cast,
	 * so the header must hold a BigDecimal or null there.
	 */
	private SimplePlanOrder toSimplePO(HashMap<String, Object> poHeader) {
		SimplePlanOrder poDetails = new SimplePlanOrder();
		poDetails.setId(String.valueOf(poHeader.get("id")));
		poDetails.setNumber(String.valueOf(poHeader.get("billno")));
		poDetails.setAuxProperty(poHeader.get("auxproperty"));
		poDetails.setProductOrgUnit(poHeader.get("proorpurorg"));
		poDetails.setTrackNumber(poHeader.get("tracknumber"));
		poDetails.setProject(poHeader.get("project"));
		poDetails.setSupplier(poHeader.get("supplier"));
		poDetails.setPlanScope(poHeader.get("planscope"));
		BigDecimal orderQty = (BigDecimal) poHeader.get("orderqty");
		poDetails.setQty(orderQty);
		return poDetails;
	}

	/**
	 * Both values are read before either update, so the fields exchange their values and a second
	 * call restores them.
	 */
	private void swapValue(RowData rowData, String fieldOne, String fieldTwo) {
		Object v1 = rowData.getValue(fieldOne);
		Object v2 = rowData.getValue(fieldTwo);
		rowData.update(fieldOne, v2);
		rowData.update(fieldTwo, v1);
	}

	private Long getPoId(RequireRowData require) {
		Long id = require.getLong(DefaultField.RequireField.__PO_ID__.getName());
		if (id == null) {
			id = ID.genLongId();
		}
		return id;
	}

	/**
	 * Reuses the inventory-level bill number, then the batch-policy one, and generates a new
	 * number for the org only when both are blank.
	 */
	private String getPoNum(IMRPEnvProvider provider, RequireRowData require, String org) {
		String order = require.getString(DefaultField.RequireField.__INVLEVEL_BILLNUMBER__.getName());
		if (StringUtils.isBlank(order)) {
			order = require.getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
		}
		return StringUtils.isNotBlank(order) ? order : MRPUtil.genPONum(provider, org);
	}

	/**
	 * Builds a purchase-style header; createFabPO starts from it as well, so every field set here
	 * also appears on production orders.
	 */
	private HashMap<String, Object> createPurPO(IMRPEnvProvider provider, DataBalanceTable.RSMapping mapping) {
		RequireRowData require = mapping.getRequire();
		HashMap<String, Object> po = new HashMap<>();
		Object originRequireOrg = require
				.getValue(DefaultField.RequireField.__ORIGIN_REQUIRE_ORG__.getName());
		// Example: with origin org 100 and production org 200, the order's org is 100 and the
		// row's PRODUCTIONORGUNIT reads 100 until resolveMapping swaps it back.
		if (originRequireOrg == null) {
			originRequireOrg = require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
		} else {
			swapValue(require, DefaultField.RequireField.__ORIGIN_REQUIRE_ORG__.getName(), DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
			isSwap = true;

		}
		po.put("id", getPoId(require));
		po.put("billno", getPoNum(provider, require, String.valueOf(originRequireOrg)));
		po.put("org", originRequireOrg);
		po.put("ordertype", MaterialAttribute.PURCHASEDPART.getValue());

		// The purchase or production org is the row's supply org when set, otherwise the resolved
		// org.
		if (require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()) == null) {
			po.put("proorpurorg", originRequireOrg);
		} else {
			po.put("proorpurorg", require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
		}
		String material = String.valueOf(require.getValue(DefaultField.RequireField.MATERIAL.getName()));
		po.put("material", material);

		String materialAttr = String.valueOf(require.getValue(DefaultField.RequireField.MATERIALATTR.getName()));
		po.put("materialattr", materialAttr);
		po.put("billstatus", PlanOrderStatus.SAVED.getValue());
		po.put("unit", require.getValue(DefaultField.RequireField.BASEUNIT.getName()));
		po.put("plantags", require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName()));
		po.put("materiallock", Boolean.TRUE);
		Object supplier = require.getValue(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName());
		// A quota-allocated supplier takes precedence over the row's own supplier.
		supplier = supplier == null
				? require.getValue(DefaultField.RequireField.SUPPLIER.getName())
				: supplier;
		po.put("supplier", supplier);
		// Yield stays 1 unless the plan enables yield; orderqty keeps the raw requirement
		// quantity, while endproqty holds the calcYield result.
		BigDecimal yield = BigDecimal.ONE;
		BigDecimal rQty = mapping.getrQty();
		if (provider.isYield()) {
			Object myield = require.getValue(DefaultField.RequireField.YIELD.getName());
			yield = MRPUtil.toBigDecimal(myield);
		}
		BigDecimal orderQty = MRPUtil.calcYield(yield, require.getValue(
						DefaultField.RequireField.BASEUNIT.getName()),
				rQty, provider, true);

		po.put("orderqty", rQty);
		po.put("dropqty", BigDecimal.ZERO);
		po.put("yield", yield);
		po.put("endproqty", orderQty);
		po.put("dropstatus", BillStatus.A.name());
		po.put("ecnversion", require.getValue(DefaultField.RequireField.ECN.getName()));
		po.put("planpersonid", require.getValue(DefaultField.RequireField.__PLAN_USER__.getName()));
		po.put("orderdate", require.getValue(DefaultField.RequireField.__ORDER_DATE__.getName()));
		po.put("startdate", require.getValue(DefaultField.RequireField.__START_DATE__.getName()));
		po.put("enddate", require.getValue(DefaultField.RequireField.__END_DATE__.getName()));
		// Each demand link prefers the origin bill value and otherwise uses the current bill
		// value; the row has not been swapped yet when this runs.
		po.put("demandbillentity", require.getValue(DefaultField.RequireField.ORIGIN_BILLENTITY.getName()) != null ? require.getValue(
				DefaultField.RequireField.ORIGIN_BILLENTITY.getName()) : require.getValue(DefaultField.RequireField.BILL_ENTITY.getName()));
		po.put("demandbill", require.getValue(DefaultField.RequireField.ORIGIN_BILLNUMBER.getName()) != null ? require.getValue(
				DefaultField.RequireField.ORIGIN_BILLNUMBER.getName()) : require.getValue(DefaultField.RequireField.BILLNUMBER.getName()));
		po.put("demandbillid", require.getValue(DefaultField.RequireField.ORIGIN_BILLID.getName()) != null ? require.getValue(
				DefaultField.RequireField.ORIGIN_BILLID.getName()) : require.getValue(DefaultField.RequireField.BILLID.getName()));
		po.put("demandseq", require.getValue(DefaultField.RequireField.ORIGIN_BILLENTRYSEQ.getName()) != null ? require.getValue(
				DefaultField.RequireField.ORIGIN_BILLENTRYSEQ.getName()) : require.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()));
		po.put("demandbillentryid", require.getValue(DefaultField.RequireField.ORIGIN_BILLENTRYID.getName()) != null ? require.getValue(
				DefaultField.RequireField.ORIGIN_BILLENTRYID.getName()) : require.getValue(DefaultField.RequireField.BILLENTRYID.getName()));
		// 通过判断方案确定是否允许在日期之前
		if (!provider.isAllowPast()) {
			// A missing end date counts as 0 and so always triggers the full clamp.
			Long finish = 0L;
			if (require.getValue(DefaultField.RequireField.__END_DATE__.getName()) != null) {
				finish = (Long) require.getValue(DefaultField.RequireField.__END_DATE__.getName());
			}
			// 再确定订单的下达日期已经超过 计划基准日期。
			if (finish < provider.getPlanDate().getTime()) {
				po.put("orderdate", provider.getPlanDate().getTime());
				po.put("startdate", provider.getPlanDate().getTime());
				po.put("enddate", provider.getPlanDate().getTime());
			} else {
				// 获取开工日期
				Long start = (Long) require.getValue(DefaultField.RequireField.__START_DATE__.getName());
				// 如果开工日期在计划基准日前，则调整开工日期
				if (start < provider.getPlanDate().getTime()) {
					po.put("orderdate", provider.getPlanDate().getTime());
					po.put("startdate", provider.getPlanDate().getTime());
				} else {
					Long plan = (Long) require.getValue(
							DefaultField.RequireField.__ORDER_DATE__.getName());
					if (plan == null) {
						po.put("orderdate", require.getValue(DefaultField.RequireField.__START_DATE__.getName()));
					} else if (plan < provider.getPlanDate().getTime()) {
						po.put("orderdate", provider.getPlanDate().getTime());
					}
				}
			}
		}
		// The available date is cast from the row's DATE field, so that field must hold a Long or
		// null.
		Long date = (Long) require.getValue(DefaultField.RequireField.DATE.getName());
		po.put("availabledate", date);
		po.put("datasource", PlanOrderGenType.CALCCREATE.getValue());
		po.put("planprogram", provider.getPlanId());
		po.put("planoperatenum", provider.getRunLogNumber());
		po.put("creator", RequestContext.get().getCurrUserId());
		po.put("createtime", System.currentTimeMillis());
		po.put("modifier", RequestContext.get().getCurrUserId());
		po.put("modifytime", System.currentTimeMillis());
		po.put("materialplanid", require.getValue(DefaultField.RequireField.__MATERIALPLAN__.getName()));
		po.put("configuredcode", require.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()));
		po.put("tracknumber", require.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
		po.put("project", require.getValue(DefaultField.RequireField.PROJECTNUMBER.getName()));
		po.put("auxproperty", require.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
		Long demandplanscope = MRPUtil.convert(require.getValue(
				DefaultField.RequireField.DEMANDPLANSCOPE.getName()), 0L);
		// The demand plan scope is used when positive, otherwise the row's own plan scope.
		po.put("planscope", demandplanscope > 0 ? demandplanscope : require.getValue(DefaultField.RequireField.PLANSCOPE.getName()));
		po.put("inwarorg", require.getValue(DefaultField.RequireField.IN_STORAGE_ORG.getName()));
		po.put("inwarehouse", require.getValue(DefaultField.RequireField.IN_STORAGE_WAREHOUSE.getName()));
		po.put("inwarelocation", require.getValue(DefaultField.RequireField.IN_STORAGE_SHIPPING.getName()));
		po.put("manuversion", require.getValue(DefaultField.RequireField.MFTVERSION.getName()));
		//需求单据供应规则优先使用要货单的供应着略，没有则使用需求单据的供应策略
		String supply_strategy = MRPUtil.convert(require.getValue(DefaultField.RequireField.DEMAND_SUPPLY_STRATEGY.getName()), "");
		// A non-blank demand supply strategy wins over the row's supply strategy.
		po.put("supplyrule", StringUtils.isNotBlank(supply_strategy) ? supply_strategy : require.getValue(DefaultField.RequireField.SUPPLY_STRATEGY.getName()));
		// A missing or non-positive inbound org is filled with the order's org under the inventory
		// strategy, and with the purchase or production org otherwise.
		if (MRPUtil.convert(po.get("inwarorg"), 0L) <= 0) {
			if (BillSupplyStrategy.INVENTORY.getValue().equals(po.get("supplyrule"))) {
				po.put("inwarorg", po.get("org"));
			} else {
				po.put("inwarorg", po.get("proorpurorg"));
			}
		}
		if (BillSupplyStrategy.INVENTORY.getValue().equals(po.get("supplyrule"))) {
			po.put("invCollaborateId", require.getValue(DefaultField.RequireField.BILLID.getName()));
		}

		// Plan-level mappings run after all defaults and can overwrite them; each target key is
		// used exactly as configured, and a formula, when present, replaces the copied value and
		// sees the row as require and the BOM as bom.
		List<FieldMapping> r2po = provider.r2po();
		if (r2po != null) {
			for (FieldMapping m : r2po) {
				Object value = require.getValue(m.getFrom());
				if (m.getValueFormula() != null) {
					ExprContext ctx = new ExprContext();
					ctx.addPreDefinedParam("require", require);
					ctx.addPreDefinedParam("bom", mapping.getBom());
					value = m.getValueFormula().execute(ctx);
				}
				po.put(m.getTo(), value);
			}
		}
		// The subclass hook runs last, after the plan mappings, so it sees and may change the
		// complete header.
		updatePoHead(po, require);
		return po;
	}

	/**
	 * 创建生产订单对象
	 * @param provider	计算引擎接口
	 * @param mapping	mapping对象
	 * @return
	 */
	private HashMap<String, Object> createFabPO(IMRPEnvProvider provider, DataBalanceTable.RSMapping mapping) {
		// Reuses the purchase header, so org, dates and demand links match; resolveMapping then
		// overwrites ordertype with the real attribute.
		HashMap<String, Object> poHeader = createPurPO(provider, mapping);
		// 加上生产订单的对象
		List<Map<String, Object>> entrys = new ArrayList<>();
		poHeader.put("entryentity", entrys);
		// 优先取超级BOM，没有则取BOM
		Long superBomId = MRPUtil.convert(mapping.getBom().getValue(DefaultField.BOMField.__SUPER_BOMID__.getName()), 0L);
		if(superBomId==null || superBomId<=0L){
			superBomId = MRPUtil.convert(mapping.getBom().getValue(
					DefaultField.BOMField.BOMID.getName()), 0L);
		}
		poHeader.put("bom", superBomId);
		// The replace key is copied under its field name only when present.
		if (mapping.getRequire().getValue(DefaultField.RequireField.__REPLACE_KEY__.getName()) != null){
			poHeader.put(DefaultField.RequireField.__REPLACE_KEY__.getName(),mapping.getRequire().getValue(DefaultField.RequireField.__REPLACE_KEY__.getName()));
		}
		// Entries are built from the mapping's children; the size given sets how many entry ids
		// are generated in advance.
		createFabPOEntry(provider, poHeader, entrys, mapping.getChildrenIterator(),
				mapping.getChildrenSize());
		return poHeader;
	}


	/**
	 * Works out, per replace plan, the share each priority group takes of the plan's total
	 * required quantity, then builds the entries with those shares.
	 */
	@Override
	public void createFabPOEntry(IMRPEnvProvider provider, Map<String, Object> poHeader,
			List<Map<String, Object>> entrys, List<RequireRowData> childs) {
	    Map<Object, BigDecimal> replaceplanQty = new HashMap<>(16);
		// 按替代方案汇总各替代优先级的需求数量：map<替代方案Id, map<替代优先级, 数量>>
		Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityQty = new HashMap<>(16);

		for (RequireRowData entry : childs) {
			Long replacePlan = MRPUtil
					.convert(entry.getValue(DefaultField.RequireField.REPLACEPLAN.getName()), 0L);
			boolean isreplaceplanmm = MRPUtil.convert(
            		entry.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()), false);
			// Only children with a positive replace plan that are flagged as replace-plan members
			// count toward the totals.
			if(replacePlan > 0 && isreplaceplanmm) {
				// The priority key is the string form, so a missing priority becomes "null", the
				// same key the entry builder looks up.
				String replacepriority = String.valueOf(entry.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
				Map<String,BigDecimal> replacepriorityQty = replaceplanReplacepriorityQty.computeIfAbsent(replacePlan,k->new HashMap<>());
				BigDecimal qty = replaceplanQty.get(replacePlan);
				if(qty == null) {
					qty = BigDecimal.ZERO;
				}
				BigDecimal priorityQty = replacepriorityQty.get(replacepriority);
				if(priorityQty == null) {
					priorityQty = BigDecimal.ZERO;
				}
				BigDecimal entryrequireqty = entry.getValue(DefaultField.RequireField.QTY.getName())==null?BigDecimal.ZERO: new BigDecimal(entry.getValue(DefaultField.RequireField.QTY.getName()).toString());
				priorityQty = priorityQty.add(entryrequireqty);
				qty = qty.add(entryrequireqty);
				replaceplanQty.put(replacePlan,qty);
				replacepriorityQty.put(replacepriority,priorityQty);
			}
		}

		Map<Long,Map<String,BigDecimal>> replaceplanReplacepriorityUseratio = new HashMap<>();
		for (Map.Entry<Long, Map<String, BigDecimal>> replaceplanReplacepriorityEnty : replaceplanReplacepriorityQty.entrySet()) {
			Long replaceplan = replaceplanReplacepriorityEnty.getKey();
			BigDecimal qtysum = replaceplanQty.getOrDefault(replaceplan,BigDecimal.ZERO);
			Map<String,BigDecimal> replacepriorityQty = replaceplanReplacepriorityEnty.getValue();
			Map<String,BigDecimal> replacepriorityUseratio = replaceplanReplacepriorityUseratio.computeIfAbsent(replaceplan, k->new HashMap<>(16));
			for (Map.Entry<String, BigDecimal> replacepriorityEntry : replacepriorityQty.entrySet()) {
				String replacepriority = replacepriorityEntry.getKey();
				BigDecimal qty = replacepriorityEntry.getValue();
				BigDecimal useratio = replacepriorityUseratio.get(replacepriority);
				// Example: plan 7 with priority 1 needing 30 and priority 2 needing 70 has a total
				// of 100, giving ratios 30.0000 and 70.0000; a zero total gives 0 for every
				// priority.
				if (qty != null && BigDecimal.ZERO.compareTo(qtysum) != 0) {
					// The percentage keeps 4 decimals with half-up rounding, so 1 of 3 gives
					// 33.3333.
					useratio = qty.multiply(BigDecimal.valueOf(100)).divide(qtysum, 4,4);
				} else {
					useratio = BigDecimal.valueOf(0);
				}
				replacepriorityUseratio.put(replacepriority,useratio);
			}
		}

		createFabPOEntry(provider, poHeader, entrys, childs.iterator(), childs.size(),replaceplanReplacepriorityUseratio);
	}

	@Override
	public void createFabPOEntry(IMRPEnvProvider provider, Map<String, Object> poHeader,
			List<Map<String, Object>> entrys, Iterator<RequireRowData> iter, int childrenSize) {
		// With an empty ratio map, every entry with a replace plan gets a use ratio of 0 and every
		// entry without one gets 100.
		createFabPOEntry(provider,poHeader,entrys,iter,childrenSize,new HashMap(0));

	}
	/**
	 * 按动态替代比例创建生产订单分录
	 *
	 * @param provider
	 * @param poHeader
	 * @param entrys
	 * @param iter
	 * @param childrenSize
	 * @param replaceplanReplacepriorityUseratio
	 */
	public void createFabPOEntry(IMRPEnvProvider provider, Map<String, Object> poHeader,
								 List<Map<String, Object>> entrys, Iterator<RequireRowData> iter,
								 int childrenSize, Map<Long,Map<String,BigDecimal>> replaceplanReplacepriorityUseratio) {
		// Appends one entry per iterated child row, numbering seq from after any entries already
		// in the list.
		PlanModel planModel = provider.getService(PlanModel.class);
		int seq = entrys.size() + 1;
		// Entry ids are taken from this array by position, so childrenSize must not be smaller
		// than the number of rows the iterator yields.
		long[] entryIds = ID.genLongIds(childrenSize);
		int i = 0;
		while (iter.hasNext()) {
			RequireRowData entry = iter.next();
			HashMap<String, Object> poe = new HashMap<>();
			// The entry is added before it is filled, and the list keeps the same map reference.
			entrys.add(poe);
			long entryid = entryIds[i];
			poe.put("id", entryid);
			poe.put("seq", seq);
			poe.put("entrymode", "B");
			poe.put("entrymaterial", String.valueOf(entry
					.getValue(DefaultField.RequireField.MATERIAL.getName())));
			poe.put("entryversion",
					entry.getValue(DefaultField.RequireField.__BOM_VERSION__.getName()));
			poe.put("entryauxproperty",
					entry.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
			poe.put("entryunit", entry.getValue(DefaultField.RequireField.BASEUNIT.getName()));
			poe.put("entrytype", entry.getValue(DefaultField.RequireField.__CHILDTYPE__.getName()));
			poe.put("entryqtytype",
					entry.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName()));
			poe.put("entryqtynumerator",
					entry.getValue(DefaultField.RequireField.__CHILDNUMERATOR__.getName()));
			poe.put("entryqtydenominator",
					entry.getValue(DefaultField.RequireField.__CHILDDENOMINATOR__.getName()));
			poe.put("entryrequireqty", entry.getValue(DefaultField.RequireField.QTY.getName()));
			poe.put("entryrequiredate",
					entry.getValue(DefaultField.RequireField.DATE.getName()));
			poe.put("entryfixscrap",
					entry.getValue(DefaultField.RequireField.__CHILDFIXSCRAP__.getName()));
			poe.put("entryscraprate",
					entry.getValue(DefaultField.RequireField.__DYNAMICSCRAPRATIO__.getName()));
			poe.put("entrystandqty",
					entry.getValue(DefaultField.RequireField.STAND_QTY.getName()));
			// Loss is required minus standard quantity: 105 required on a standard of 100 gives 5.
			BigDecimal lossQty = MRPUtil.toBigDecimal(entry.getValue(DefaultField.RequireField.QTY.getName())).subtract(MRPUtil.toBigDecimal(entry.getValue(DefaultField.RequireField.STAND_QTY.getName())));
			poe.put("entrylossqty",lossQty);
			poe.put("entrysupplyorg",
					entry.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
			poe.put("entrybomid", entry
					.getValue(DefaultField.RequireField.__PARENT_BOMID__.getName()));
			poe.put("entrybomentryid", entry
					.getValue(DefaultField.RequireField.__BOM_ENTRYID__.getName()));
			poe.put("entrymaterialplanid",
					entry.getValue(DefaultField.RequireField.__CHILDMATERIALPLAN__.getName()));
			Long replacePlan = MRPUtil.convert(
					entry.getValue(DefaultField.RequireField.REPLACEPLAN.getName()), 0L);
			poe.put("entryreplaceplan", replacePlan);
			poe.put("entryreplacematerial",
					entry.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
			poe.put("entryisreplace",
					entry.getValue(DefaultField.RequireField.ISREPLACE.getName()));
			poe.put("entryreplacepriority", entry
					.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
			poe.put("entryreplacestra",
					entry.getValue(DefaultField.RequireField.REPLACESTRA.getName()));
			poe.put("entryreplacemethod",
					entry.getValue(DefaultField.RequireField.REPLACEMETHOD.getName()));
			poe.put("entryrepmaterials",
					entry.getValue(DefaultField.RequireField.__REPLACE_MATERIAL__.getName()));
			poe.put("entryrepqty",
					entry.getValue(DefaultField.RequireField.__REPLACE_QTY__.getName()));
			poe.put("wastagerateformula", entry
					.getValue(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName()));
			poe.put("entryleadtime", entry
					.getValue(DefaultField.RequireField.__LEADTIME__.getName()));
			poe.put("entryconfiguredcode",
					entry.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()));
			poe.put("entrysupplyorgunitid",entry
					.getValue(DefaultField.RequireField.SUPPLIER_ORG.getName()));
			poe.put("entrywarehouse", entry
					.getValue(DefaultField.RequireField.SUPPLIER_WAREHOUSE.getName()));
			poe.put("entrylocation", entry
					.getValue(DefaultField.RequireField.SUPPLIER_SHIPPING.getName()));
			poe.put("entryisstockallot", entry.getValue(
					DefaultField.RequireField.ISSTOCKALLOT.getName()));
			poe.put("entryisjumplevel", entry.getValue(
					DefaultField.RequireField.IS_VIRTUAL_REQUIRE.getName()));
			poe.put("entryparentmaterial", entry.getValue(
							DefaultField.RequireField.__REAL_PARENT_MATERIAL__.getName()));
			// Entries in a replace plan take the ratio computed for their plan and priority, or 0
			// when none was computed; entries outside any plan take 100.
			if (replacePlan != null && replacePlan > 0) {
				Map<String,BigDecimal> replacepriorityUseratio = replaceplanReplacepriorityUseratio.get(replacePlan);
				String replacepriority = String.valueOf(entry.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
				if (replacepriorityUseratio == null){
					poe.put("entryuseratio", BigDecimal.ZERO);
				}else {
					BigDecimal useratio = replacepriorityUseratio.getOrDefault(replacepriority,BigDecimal.ZERO);
					poe.put("entryuseratio", useratio);
				}
			} else {
				poe.put("entryuseratio", BigDecimal.valueOf(100.0));
			}
			// When reservation is enabled, the child requirement row records this order's bill
			// number, id, entry id and seq, linking it to the entry just built.
			if (planModel.isReserve()) {
				entry.update(DefaultField.RequireField.RESERVE_BILLNO.getName(), poHeader.get("billno"));
				entry.update(DefaultField.RequireField.RESERVE_BILLID.getName(), poHeader.get("id"));
				entry.update(DefaultField.RequireField.RESERVE_BILLENTRYID.getName(), entryid);
				entry.update(DefaultField.RequireField.RESERVE_BILLENTRYSEQ.getName(), seq);
			}
			// The subclass hook runs after the standard fields are set, so it may change or add
			// any of them.
			updateFabPOEntry(poe, entry);
			i++;
			seq++;
		}
	}

	/**
	 * Empty extension hook, called once for each production order entry after its default fields
	 * are filled.
	 */
	protected void updateFabPOEntry(HashMap<String, Object> poe, RequireRowData entry) {

	}

	/**
	 * Empty extension hook, called at the end of createPurPO, so for production orders it runs
	 * before the bom and entries are added.
	 */
	protected void updatePoHead(HashMap<String, Object> po, RequireRowData require) {

	}
}
