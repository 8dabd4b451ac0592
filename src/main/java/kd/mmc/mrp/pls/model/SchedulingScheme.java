/*
 * Mutable settings bean in which every field has a plain getter and setter with no checks.
 * schemeId is a boxed Long and stays null until set. The other ids and counts are primitives that
 * start at 0 and the flags start false, so a 0 id cannot be told apart from an unset one. The two
 * boolean getters use the get prefix, not is.
 */
package kd.mmc.mrp.pls.model;

/**
 * 排程方案: the head settings of the mrp_pls_scheme being run, and the number of orders to schedule.
 */
public class SchedulingScheme {

	private Long schemeId;
	private long workShiftId;
	private long classSystemId;
	/**
	 * No unit or range is enforced for cycle.
	 */
	private int cycle;
	private boolean considerPlanDate;
	private boolean acrossDayShift;
	private int plsOrderSize;

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public long getWorkShiftId() {
		return workShiftId;
	}

	public void setWorkShiftId(long workShiftId) {
		this.workShiftId = workShiftId;
	}

	public long getClassSystemId() {
		return classSystemId;
	}

	public void setClassSystemId(long classSystemId) {
		this.classSystemId = classSystemId;
	}

	public int getCycle() {
		return cycle;
	}

	public void setCycle(int cycle) {
		this.cycle = cycle;
	}

	public boolean getConsiderPlanDate() {
		return considerPlanDate;
	}

	public void setConsiderPlanDate(boolean considerPlanDate) {
		this.considerPlanDate = considerPlanDate;
	}

	public boolean getAcrossDayShift() {
		return acrossDayShift;
	}

	public void setAcrossDayShift(boolean acrossDayShift) {
		this.acrossDayShift = acrossDayShift;
	}

	public int getPlsOrderSize() {
		return plsOrderSize;
	}

	public void setPlsOrderSize(int plsOrderSize) {
		this.plsOrderSize = plsOrderSize;
	}
}
