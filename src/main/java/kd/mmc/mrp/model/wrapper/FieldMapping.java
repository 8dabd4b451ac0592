/*
 * Describes how one source field is projected onto a target field of a row. It holds the source
 * and target names, a validity expression and a value expression, flags marking the field as a
 * metric, a low-level-code metric or a requirement-merge metric, a conversion type, the configured
 * formula and flexible-metric texts, and whether empty values count as a match. It only stores
 * these settings; callers read and apply them.
 */
package kd.mmc.mrp.model.wrapper;

import kd.mmc.mrp.framework.fomula.Expr;

/**
 * 行投影字段匹配
 *
 */
public class FieldMapping {

	/**
	 * 源字段
	 */
	private String from;

	/**
	 * 目标字段
	 */
	private String to;

	/**
	 * 验证表达式
	 */
	private Expr validFormula;

	/**
	 * 值表达式
	 */
	private Expr valueFormula;

	/**
	 * 是否指标
	 */
	private boolean isMetrics;

	/**
	 * 低阶码指标
	 */
	private boolean isLLCMetrics;

	/**
	 * 需求汇总指标
	 */
	private boolean isRequireMergeMetrics;
	/**
	 * 转换类型
	 */
	private String converttype;

	/**
	 * 字段配置的值表达式
	 */
	private String formulaValue;

	/**
	 * 字段配置的灵活指标
	 */
	private String flexMetricValue;


	/**
	 * 空值是否匹配
	 */
	private boolean isNullValueMatch = false;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * The two Expr fields are set separately from the formulaValue text, and nothing here keeps
	 * the expression and the text in step.
	 */
	public Expr getValidFormula() {
		return validFormula;
	}

	public void setValidFormula(Expr validFormula) {
		this.validFormula = validFormula;
	}

	public Expr getValueFormula() {
		return valueFormula;
	}

	public void setValueFormula(Expr valueFormula) {
		this.valueFormula = valueFormula;
	}

	public boolean isMetrics() {
		return isMetrics;
	}

	public void setMetrics(boolean metrics) {
		isMetrics = metrics;
	}

	public boolean isLLCMetrics() {
		return isLLCMetrics;
	}

	public void setLLCMetrics(boolean LLCMetrics) {
		isLLCMetrics = LLCMetrics;
	}

	public boolean isRequireMergeMetrics() {
		return isRequireMergeMetrics;
	}

	public void setRequireMergeMetrics(boolean requireMergeMetrics) {
		isRequireMergeMetrics = requireMergeMetrics;
	}

	public String getConverttype() {
		return converttype;
	}

	public void setConverttype(String converttype) {
		this.converttype = converttype;
	}

	public String getFormulaValue() {
		return formulaValue;
	}

	public String getFlexMetricValue() {
		return flexMetricValue;
	}

	public void setFlexMetricValue(String flexMetricValue) {
		this.flexMetricValue = flexMetricValue;
	}

	public void setFormulaValue(String formulaValue) {
		this.formulaValue = formulaValue;
	}

	/**
	 * This is false unless setNullValueMatch is called.
	 */
	public boolean isNullValueMatch() {
		return isNullValueMatch;
	}

	public void setNullValueMatch(boolean nullValueMatch) {
		isNullValueMatch = nullValueMatch;
	}
}
