package kd.mmc.mrp.pls.model;

import java.math.BigDecimal;

import kd.bos.algo.Row;

/**
 * 产能计算结果: one capacity row of a work center for a material or material group (工时类型,
 * 工时单位, 精度, 完工结果).
 */
public class AbilityItemCalcResult {

	private final String worksType;
	private final String workUnits;
	private final Integer precision;
	private final BigDecimal completeResult;

	/**
	 * The row must have these four columns. precision stays boxed, so it can be null.
	 */
	public AbilityItemCalcResult(Row row) {
		this.worksType = row.getString("workstype");
		this.workUnits = row.getString("workunits");
		this.precision = row.getInteger("precision");
		this.completeResult = row.getBigDecimal("completeresult");
	}

	@Override
	public String toString() {
		return worksType + ',' + workUnits + ',' + precision + ',' + completeResult;
	}
}
