/*
 * Shared helpers for an MRP run. convert, toBigDecimal and toBoolean call one another to turn
 * loosely typed values (DynamicObjects, strings, numbers, dates) into the type a caller expects,
 * and the map getters and property conversion build on them. Further helpers handle day-level
 * dates, list set operations and the separated strings that hold exception numbers and messages,
 * and read runtime switches from system properties. The rest work on requirement rows and
 * RSMappings through IMRPEnvProvider: bill numbering, collaborative supply rows, date shifting and
 * yield rounding. The only mutable shared state is the NUMBER_SEQ counter used for fallback bill
 * numbers.
 */
package kd.mmc.mrp.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.framework.fomula.ParseException;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.model.wrapper.FieldMapping;

/**
 * MRP 运算的通用工具：取值转换、日期、异常标记、运行开关和计划订单辅助
 */
public class MRPUtil {

	/**
	 * 不可修改的空 Map，用作“没有信息”的缓存值
	 */
	public static final Map<String, Object> emptyMapNotModify = Collections.emptyMap();

	/**
	 * 只作提示、不算异常的异常号（需求被预留部分不参与计算）
	 */
	private static final String NOTE_EXCEPTION_NUMBER = "100";

	/**
	 * Ten to the 13th, so a quantity is flagged once its integer part needs 14 digits:
	 * 9999999999999 passes, 10000000000000 does not.
	 */
	private static final BigDecimal MAX_QTY = BigDecimal.TEN.pow(13);

	/**
	 * Atomic so that concurrent threads get distinct suffixes; it starts at 0, so the first
	 * fallback number ends in "-1".
	 */
	private static final AtomicLong NUMBER_SEQ = new AtomicLong();

	/**
	 * 单位精度：小数位数和舍入方式
	 */
	public static class UnitPrecisionParam {
		/**
		 * Number of decimal places used when dividing.
		 */
		public int scale;
		public RoundingMode roundingMode;
	}

	/**
	 * 把 val 转成与 def 同类型的值（Long、Integer、BigDecimal、Boolean、String 等）；val 为空或无法转换时返回 def
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convert(Object val, T def) {
		// Without a def there is no target type to convert to, so def (null) is returned.
		if (val == null || def == null) {
			return def;
		}
		// A DynamicObject stands for its primary key; a null key falls back to def.
		if (val instanceof DynamicObject) {
			val = ((DynamicObject) val).getPkValue();
			if (val == null) {
				return def;
			}
		}
		// A value already of def's exact class is returned as is; an Integer with a Long def still
		// goes through the numeric branch.
		if (def.getClass().isInstance(val)) {
			return (T) val;
		}
		Object ret = null;
		if (def instanceof String) {
			// Any value becomes a String, so the String branch never falls back to def.
			ret = String.valueOf(val);
		} else if (def instanceof Boolean) {
			// toBoolean gives null for text it does not recognise, which makes the result def.
			ret = toBoolean(val);
		} else {
			// Numeric defs go through BigDecimal; longValue and intValue drop the fraction, so
			// "12.9" with def 0L gives 12.
			BigDecimal num = toBigDecimal(val);
			if (num != null) {
				if (def instanceof Long) {
					ret = num.longValue();
				} else if (def instanceof Integer) {
					ret = num.intValue();
				} else if (def instanceof BigDecimal) {
					ret = num;
				}
			}
		}
		// For defs outside the handled types, such as Date, def is returned unless val already had
		// def's class.
		return ret == null ? def : (T) ret;
	}

	/**
	 * 按属性的类型转换值；基础资料属性转成主键（数字串转为 Long）
	 */
	public static Object convert(Object value, IDataEntityProperty property) {
		if (value == null) {
			return null;
		}
		// A base data value becomes its key: a DynamicObject gives its primary key, "123" gives
		// 123L, and non-numeric text such as "abc" is returned unchanged.
		if (property instanceof BasedataProp) {
			if (value instanceof DynamicObject) {
				return ((DynamicObject) value).getPkValue();
			}
			BigDecimal num = toBigDecimal(value);
			return num == null ? value : Long.valueOf(num.longValue());
		}
		// The zero, false or empty defaults mean that unconvertible input becomes 0, false or ""
		// here, never null.
		Class<?> type = property.getPropertyType();
		if (type == Long.class || type == long.class) {
			return convert(value, 0L);
		} else if (type == Integer.class || type == int.class) {
			return convert(value, 0);
		} else if (type == BigDecimal.class) {
			return convert(value, BigDecimal.ZERO);
		} else if (type == Boolean.class || type == boolean.class) {
			return convert(value, Boolean.FALSE);
		} else if (type == String.class) {
			return convert(value, "");
		} else if (type == Date.class && value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		return value;
	}

	/**
	 * 空和空白串返回 null；日期取毫秒；布尔为 1/0；不是数字的返回 null
	 */
	public static BigDecimal toBigDecimal(Object val) {
		// Integer types use longValue and are exact; Double and Float fall through to the string
		// route, so 1.5 becomes exactly 1.5 instead of the binary expansion that new
		// BigDecimal(double) would give.
		if (val == null) {
			return null;
		} else if (val instanceof BigDecimal) {
			return (BigDecimal) val;
		} else if (val instanceof Date) {
			return BigDecimal.valueOf(((Date) val).getTime());
		} else if (val instanceof Boolean) {
			return ((Boolean) val) ? BigDecimal.ONE : BigDecimal.ZERO;
		} else if (val instanceof Long || val instanceof Integer || val instanceof Short || val instanceof Byte) {
			return BigDecimal.valueOf(((Number) val).longValue());
		}
		String s = val.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			// Text such as "1e3" parses (to 1E+3); anything else unparseable gives null, not an
			// exception.
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Numbers count as true when non-zero; text accepts only true/false in any case, or "1"/"0",
	 * and gives null otherwise.
	 */
	private static Boolean toBoolean(Object val) {
		if (val instanceof Number) {
			BigDecimal num = toBigDecimal(val);
			return num == null ? null : num.signum() != 0;
		}
		String s = val.toString().trim();
		if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
			return Boolean.TRUE;
		} else if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
			return Boolean.FALSE;
		}
		return null;
	}

	/**
	 * 空值按 0 计
	 */
	public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
		// A null on either side gives zero, not the other operand.
		if (a == null || b == null) {
			return BigDecimal.ZERO;
		}
		return a.multiply(b);
	}

	/**
	 * 当天零点
	 */
	public static Date normalize(Date date) {
		// Works in a Calendar in the JVM default time zone; the time fields are cleared by
		// OrgBasedCalendarModel.nomalize.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		OrgBasedCalendarModel.nomalize(cal);
		return cal.getTime();
	}

	/**
	 * 加减自然日
	 */
	public static Date addDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Adds calendar days, so month and year ends roll over, and a negative count moves back.
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}

	/**
	 * 精确到天的格式 yyyy-MM-dd
	 */
	public static SimpleDateFormat createSimpleDateFormat() {
		// A new instance on each call, because SimpleDateFormat is not thread-safe and must not be
		// shared.
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	/**
	 * 公式结果是否成立：布尔值；数组取第一个元素；"true"/"1"
	 */
	public static boolean isTrue(Object result) {
		// Formula results: a Boolean as is, an array by its first element (empty is false), null
		// is false, and other values go through toBoolean, so "yes" counts as false.
		if (result instanceof Boolean) {
			return (Boolean) result;
		} else if (result instanceof Object[]) {
			Object[] arr = (Object[]) result;
			return arr.length > 0 && isTrue(arr[0]);
		} else if (result == null) {
			return false;
		}
		return Boolean.TRUE.equals(toBoolean(result));
	}

	/**
	 * 取 Map 中的值并转换；没有值时返回 null
	 */
	public static Integer getInt(Map<String, ?> map, String key) {
		// A null map or a missing key gives null; a value that does not parse gives 0 through
		// convert's default, so "abc" returns 0.
		Object v = map == null ? null : map.get(key);
		return v == null ? null : convert(v, 0);
	}

	public static Long getLong(Map<String, ?> map, String key) {
		Object v = map == null ? null : map.get(key);
		return v == null ? null : convert(v, 0L);
	}

	public static String getString(Map<String, ?> map, String key) {
		Object v = map == null ? null : map.get(key);
		return v == null ? null : convert(v, "");
	}

	public static BigDecimal getBigDecimal(Map<String, ?> map, String key) {
		Object v = map == null ? null : map.get(key);
		// Unlike the other getters, unparseable text gives null here because toBigDecimal is used
		// directly.
		return v == null ? null : toBigDecimal(v);
	}

	/**
	 * 交集，保持 a 的顺序；null 当作空集
	 */
	public static <T> List<T> and(List<T> a, List<T> b) {
		// Keeps duplicates from a: a [1,2,2,3] with b [2] gives [2,2].
		List<T> ret = new ArrayList<>();
		if (a == null || b == null) {
			return ret;
		}
		Set<T> set = new HashSet<>(b);
		for (T t : a) {
			if (set.contains(t)) {
				ret.add(t);
			}
		}
		return ret;
	}

	/**
	 * 并集，先 a 后 b 中没有的，去重；null 当作空集
	 */
	public static <T> List<T> or(List<T> a, List<T> b) {
		// LinkedHashSet also drops repeats within a: [1,1,2] with [2,3] gives [1,2,3].
		Set<T> set = new LinkedHashSet<>();
		if (a != null) {
			set.addAll(a);
		}
		if (b != null) {
			set.addAll(b);
		}
		return new ArrayList<>(set);
	}

	public static <T> Set<T> array2Set(Collection<T> values) {
		return values == null ? new HashSet<>() : new HashSet<>(values);
	}

	/**
	 * 数字串集合转为 Long 集合
	 */
	public static Set<Long> setStringParseLong(Collection<String> values) {
		// A null collection, a null element or non-numeric text throws; elements are trimmed
		// first, so " 7" gives 7.
		Set<Long> ret = new HashSet<>(values.size());
		for (String v : values) {
			ret.add(Long.valueOf(v.trim()));
		}
		return ret;
	}

	public static boolean isEmpty(List<FieldMapping> mappings) {
		return mappings == null || mappings.isEmpty();
	}

	/**
	 * 把关系的计算公式解析到 mapping 的取值公式；解析失败时把字段和原因追加到 message
	 */
	public static void parseFormula(FieldMapping mapping, String condition, StringBuilder message) {
		// Blank conditions leave any formula already set on the mapping in place.
		if (condition == null || condition.trim().isEmpty()) {
			return;
		}
		try {
			mapping.setValueFormula(new Expr(condition));
		} catch (ParseException | RuntimeException e) {
			message.append(mapping.getFrom()).append("->").append(mapping.getTo()).append(": ")
					.append(e.getMessage()).append(';');
		}
	}

	/**
	 * 追加异常信息，已有的不重复，用“;”分隔
	 */
	public static String appendExceptionMsg(Object oldMsg, String msg) {
		return append(oldMsg, msg, ";");
	}

	/**
	 * 追加异常号，已有的不重复，用“,”分隔
	 */
	public static String appendExceptionNumber(Object oldNumber, String number) {
		return append(oldNumber, number, ",");
	}

	private static String append(Object old, String value, String separator) {
		// A stored value whose text is "null" is treated as empty.
		String o = old == null || "null".equals(String.valueOf(old)) ? "" : String.valueOf(old);
		if (value == null || value.isEmpty()) {
			return o;
		}
		if (o.isEmpty()) {
			return value;
		}
		// Both separators are literal characters in split's regex; "1,5" plus "5" stays "1,5" and
		// plus "7" becomes "1,5,7", and parts must match exactly, so " 5" does not match "5".
		for (String part : o.split(separator)) {
			if (part.equals(value)) {
				return o;
			}
		}
		return o + separator + value;
	}

	/**
	 * 异常号中有提示（100）以外的号即为异常
	 */
	public static boolean hasException(String exceptionNumber) {
		if (exceptionNumber == null) {
			return false;
		}
		// Blank parts, "null" and the note number are skipped: "100" and "100,null" give false,
		// while "100,3" gives true.
		for (String part : exceptionNumber.split(",")) {
			String p = part.trim();
			if (!p.isEmpty() && !"null".equals(p) && !NOTE_EXCEPTION_NUMBER.equals(p)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 带异常的需求不参与平衡
	 */
	public static boolean removeException(String exceptionNumber) {
		return hasException(exceptionNumber);
	}

	public static String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * 是否分布式运算（事件经消息队列、数据放 Redis），系统参数 mmc.mrp.calc.byMQ，缺省 true
	 */
	public static boolean isByMQ() {
		// A missing property means true; any value other than "true" in any case means false.
		return Boolean.parseBoolean(System.getProperty("mmc.mrp.calc.byMQ", "true"));
	}

	/**
	 * 缓存是否压缩，系统参数 mmc.mrp.cache.zip，缺省 false
	 */
	public static boolean isZipEnabled() {
		return Boolean.parseBoolean(System.getProperty("mmc.mrp.cache.zip", "false"));
	}

	/**
	 * 列表缓存每段的条数，系统参数 mmc.mrp.cache.splitSize，缺省 1000
	 */
	public static int getCacheSplitSize() {
		// Integer.getInteger falls back to 1000 when the property is missing or not an integer.
		return Integer.getInteger("mmc.mrp.cache.splitSize", 1000);
	}

	/**
	 * 输出单据是否计划订单（含模拟计划订单）
	 */
	public static boolean isPlanOrderExtendEntity(String entityNumber) {
		return "mrp_planorder".equals(entityNumber) || "mrp_simulateorder".equals(entityNumber);
	}

	/**
	 * 数量整数位超过 13 位
	 */
	public static boolean isExceededQty(BigDecimal qty) {
		// Compares the absolute value, so large negative quantities are flagged too; null is never
		// exceeded.
		return qty != null && qty.abs().compareTo(MAX_QTY) >= 0;
	}

	public static Long genLongId() {
		return ID.genLongId();
	}

	/**
	 * 输出单据（计划订单）的单号：按编码规则取号，没有规则时为“运算记录号-序号”
	 */
	public static String genPONum(IMRPEnvProvider provider, String orgId) {
		// The output bill entity is taken from the run's RequireDataModel.
		RequireDataModel require = provider.getService(RequireDataModel.class);
		return genNumber(provider, require.getOutputType(), orgId);
	}

	/**
	 * 协同单据的单号，规则同 genPONum
	 */
	public static String genCollaborateTemplateNum(IMRPEnvProvider provider, String orgId) {
		RequireDataModel require = provider.getService(RequireDataModel.class);
		return genNumber(provider, require.getOutputCollaborativeorder(), orgId);
	}

	private static String genNumber(IMRPEnvProvider provider, String entityNumber, String orgId) {
		// Asks the code rule for one number for a new, empty object of the entity in the given
		// org.
		String[] numbers = CodeRuleServiceHelper.getBatchNumber(entityNumber, ORM.create().newDynamicObject(entityNumber),
				orgId, 1);
		if (numbers != null && numbers.length > 0 && numbers[0] != null) {
			return numbers[0];
		}
		// Used when the code rule gives nothing; the suffix is unique only within this JVM and
		// restarts at 1 after a restart.
		return provider.getRunLogNumber() + "-" + NUMBER_SEQ.incrementAndGet();
	}

	/**
	 * 由需求生成协同单据的供给行（不放进供给表）：按需求-供给字段关系带值，单据为协同单据
	 */
	public static RowData createCollaborateSupplyByRequire(IMRPEnvProvider env, RequireRowData require, Object billId,
			Object billNo) {
		// The supply is built from the requirement's full quantity by the requirement-to-supply
		// field mapping, then its bill and unit fields are overwritten.
		RowData supply = DataMatchUtils.requireToSupply(env, require, require.getValue(RequireField.QTY.getName()));
		RequireDataModel requireModel = env.getService(RequireDataModel.class);
		supply.update(SupplyField.BILL_ENTITY.getName(), requireModel.getOutputCollaborativeorder());
		supply.update(SupplyField.BILLID.getName(), billId);
		supply.update(SupplyField.BILLNUMBER.getName(), billNo);
		supply.update(SupplyField.BASEUNIT.getName(), require.getValue(RequireField.BASEUNIT.getName()));
		supply.update(SupplyField.SUPPLYORGUNIT.getName(), require.getValue(RequireField.SUPPLYORGUNIT.getName()));
		// Marked as not occupied.
		supply.update(SupplyField.__IS_OCCUPIED__.getName(), Boolean.FALSE);
		return supply;
	}

	/**
	 * 把关系挂到被引用关系（富余单）的单据上：单号、单据 id，并带出扩展属性、配额供应商、
	 * 富余单的供应日期和跟踪号
	 */
	public static void batchRichUpdateFields(RSMapping target, RSMapping source, String poNum, Long poId) {
		// Copies run from source to target only; the target's supply date becomes the source
		// requirement's date.
		RequireRowData t = target.getRequire();
		RequireRowData s = source.getRequire();
		t.update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
		t.update(RequireField.__PO_ID__.getName(), poId);
		t.update(RequireField.MATERIALFLEXPROPS.getName(), s.getValue(RequireField.MATERIALFLEXPROPS.getName()));
		t.update(RequireField.__QUOTA_SUPPLIER__.getName(), s.getValue(RequireField.__QUOTA_SUPPLIER__.getName()));
		t.update(RequireField.BATCHPOLICYRICHDATE.getName(), s.getValue(RequireField.DATE.getName()));
		t.update(RequireField.SUPPLY_TRACKNUMBER.getName(), s.getValue(RequireField.TRACKNUMBER.getName()));
	}

	/**
	 * 把 child 加为 parent 的子关系；initialCapacity 为新建子关系列表的初始容量
	 */
	@SuppressWarnings("deprecation")
	public static void addChildMapping(RSMapping parent, RSMapping child, int initialCapacity) {
		// The child list is created on first use with the given capacity.
		if (parent.getChildMappings() == null) {
			parent.setChildMappings(new ArrayList<>(initialCapacity));
		}
		parent.getChildMappings().add(child);
	}

	/**
	 * 需求日期改为 date 落到日历上的日期，开工、完工、下达日期随之平移相同天数。
	 * 第 index 批的 date 已由调用方按批量间隔顺延。
	 */
	public static void updateDates(int index, Date date, int intervalPeriod, RSMapping mapping, IMRPEnvProvider provider) {
		RequireRowData require = mapping.getRequire();
		// The shift delta is taken only when the old date is stored as a Long, otherwise it is 0
		// and the other dates stay put; if the old date is day 10 and the calendar gives day 8,
		// start, end and order dates each move back two days.
		long newDate = getDateByCalendar(date, mapping, provider).getTime();
		Object old = require.getValue(RequireField.DATE.getName());
		long delta = old instanceof Long ? newDate - (Long) old : 0L;
		require.update(RequireField.DATE.getName(), newDate);
		String[] cols = { RequireField.__START_DATE__.getName(), RequireField.__END_DATE__.getName(),
				RequireField.__ORDER_DATE__.getName() };
		for (String col : cols) {
			Object v = require.getValue(col);
			// Dates not stored as Long are left unchanged.
			if (v instanceof Long) {
				require.update(col, (Long) v + delta);
			}
		}
	}

	/**
	 * 按需求的供应组织（其次生产组织）的计划日历，取当天或之前最近的工作日
	 */
	public static Date getDateByCalendar(Date date, RSMapping mapping, IMRPEnvProvider provider) {
		RequireRowData require = mapping.getRequire();
		String supplyOrg = String.valueOf(require.getValue(RequireField.SUPPLYORGUNIT.getName()));
		String productOrg = String.valueOf(require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
		// dateManager chooses the calendar from the supply org and the production org, both passed
		// as strings.
		return provider.dateManager().get(supplyOrg, productOrg).getDate(date, true).getTime();
	}

	/**
	 * BOM 展开时间：计划日期加计划时间戳（与 BOM 版本取用的基准时间相同）
	 */
	public static Long getExpendBomTime(IMRPEnvProvider provider, RequireRowData require) {
		// A null timestamp leaves just the plan date.
		Long ts = provider.getPlanTs();
		return provider.getPlanDate().getTime() + (ts == null ? 0L : ts.longValue());
	}

	/**
	 * 按成品率折算数量：qty / yield，小数位取单位精度；yield 为空或不大于 0 时按 1。
	 * useUnitRounding 为 true 时按单位的舍入方式，否则四舍五入。
	 */
	public static BigDecimal calcYield(BigDecimal yield, Object unitId, BigDecimal qty, IMRPEnvProvider ctx,
			boolean useUnitRounding) {
		// A null or non-positive yield counts as 1, so qty is only rescaled; qty 10 with yield 0.8
		// at scale 2 gives 12.50, and 10 / 0.3 gives 33.33 with HALF_UP or 33.34 with UP.
		BigDecimal y = yield == null || yield.signum() <= 0 ? BigDecimal.ONE : yield;
		UnitPrecisionParam p = getUnitPrecisionParam(unitId, ctx);
		return qty.divide(y, p.scale, useUnitRounding ? p.roundingMode : RoundingMode.HALF_UP);
	}

	/**
	 * 计量单位的精度（precision，缺省 4）和舍入方式（precisionaccount：1 四舍五入，2 舍位，3 进位）
	 */
	public static UnitPrecisionParam getUnitPrecisionParam(Object unitId, IMRPEnvProvider ctx) {
		// The unit map holds the precision under key 1 and the rounding code under key 2; a
		// missing or unparseable precision gives 4.
		HashMap<Integer, String> unit = ctx.getUnit(unitId);
		UnitPrecisionParam p = new UnitPrecisionParam();
		p.scale = convert(unit.get(1), 4);
		String account = unit.get(2);
		// Codes other than "2" and "3", including null, give HALF_UP.
		p.roundingMode = "2".equals(account) ? RoundingMode.DOWN
				: "3".equals(account) ? RoundingMode.UP : RoundingMode.HALF_UP;
		return p;
	}

	/**
	 * 计划方式为再订货点或最大最小库存的物料，记入按库存计划的物料（物料 id）
	 */
	public static void addInvPlanMaterial(CalEnv env, Long org, Long material, String planMode,
			Set<String> invPlanMaterials) {
		// The plan mode is compared ignoring case, and the material id is stored as its string
		// form.
		if (MaterialPlanMode.REORDERPOINT.getValue().equalsIgnoreCase(planMode)
				|| MaterialPlanMode.MAXANDMININV.getValue().equalsIgnoreCase(planMode)) {
			invPlanMaterials.add(String.valueOf(material));
		}
	}
}
