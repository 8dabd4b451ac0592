/*
 * Immutable, serializable holder of three dates set only in the constructor. The Date references
 * are stored as given, so later changes to those objects show through.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.util.Date;

/**
 * 需求合并规则中自选周期的一行：开始日期、结束日期和合并到的日期
 */
public class ChooseCycleData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Date startDate;
	private final Date endDate;
	private final Date mergeDate;

	public ChooseCycleData(Date startDate, Date endDate, Date mergeDate) {
		this.startDate = startDate;
		this.endDate = endDate;
		this.mergeDate = mergeDate;
	}
}
