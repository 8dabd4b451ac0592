/*
 * Serializable holder for merge settings: merge fields, a split batch quantity, a cycle type with
 * dynamic, fixed or chosen cycles, a merge type, a date offset in days and a flag for merging by
 * requirement source. Values only pass through plain getters and setters, and nothing here checks
 * that the cycle fields match the cycle type.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 归并参数
 */
public class MergeDataTable implements Serializable {
	private static final long serialVersionUID = 1L;
	// 归并字段
	private Set<String> mergeFields = new HashSet<>();
	// 拆批量
	private BigDecimal splitBatch;
	// 归并周期类型
	private String cycleType;
	// 动态归并周期
	private Integer dynamicCycle;
	// 固定归并周期
	private Integer fixedCycle;
	// 指定归并周期
	private List<ChooseCycleData> chooseCycleDatas = new ArrayList<>();
	// 拆并类型
	private String mergeType;
	// 日期偏移天数
	private Integer dateOffsetDay;
	// 是否按需求来源归并
	private boolean IsRequireSource = false;

	/**
	 * Returns the live set, so adding to it changes this object directly.
	 */
	public Set<String> getMergeFields() {
		return mergeFields;
	}

	/**
	 * Stores the reference as given; passing null makes the getter return null instead of the
	 * default empty set.
	 */
	public void setMergeFields(Set<String> mergeFields) {
		this.mergeFields = mergeFields;
	}

	public BigDecimal getSplitBatch() {
		return splitBatch;
	}

	public void setSplitBatch(BigDecimal splitBatch) {
		this.splitBatch = splitBatch;
	}

	public String getCycleType() {
		return cycleType;
	}

	public void setCycleType(String cycleType) {
		this.cycleType = cycleType;
	}

	public Integer getDynamicCycle() {
		return dynamicCycle;
	}

	public void setDynamicCycle(Integer dynamicCycle) {
		this.dynamicCycle = dynamicCycle;
	}

	public Integer getFixedCycle() {
		return fixedCycle;
	}

	public void setFixedCycle(Integer fixedCycle) {
		this.fixedCycle = fixedCycle;
	}

	/**
	 * Returns the live list, so appended cycles become part of this object.
	 */
	public List<ChooseCycleData> getChooseCycleDatas() {
		return chooseCycleDatas;
	}

	public void setChooseCycleDatas(List<ChooseCycleData> chooseCycleDatas) {
		this.chooseCycleDatas = chooseCycleDatas;
	}

	public String getMergeType() {
		return mergeType;
	}

	public void setMergeType(String mergeType) {
		this.mergeType = mergeType;
	}

	public Integer getDateOffsetDay() {
		return dateOffsetDay;
	}

	public void setDateOffsetDay(Integer dateOffsetDay) {
		this.dateOffsetDay = dateOffsetDay;
	}

	/**
	 * The field is named IsRequireSource, but the bean accessors are isRequireSource and
	 * setRequireSource; it defaults to false.
	 */
	public boolean isRequireSource() {
		return IsRequireSource;
	}

	public void setRequireSource(boolean requireSource) {
		IsRequireSource = requireSource;
	}
}
