/*
 * Mutable record of one adjustment suggestion: whether to adjust, an int adjustment flag and the
 * adjusted plan date. Until set, these read false, 0 and null.
 */
package kd.mmc.mrp.model.table;

import java.sql.Timestamp;

public class AdjustSuggestTable {
    private boolean isAdjust; //	是否执行调整
    private int adjustFlag; // 调整标志
    /**
     * A java.sql.Timestamp that may be null.
     */
    private Timestamp adjustPlanDate; /// 调整后的日期。
	public boolean isAdjust() {
		return isAdjust;
	}
	public void setAdjust(boolean isAdjust) {
		this.isAdjust = isAdjust;
	}
	
	public int getAdjustFlag() {
		return adjustFlag;
	}
	public void setAdjustFlag(int adjustFlag) {
		this.adjustFlag = adjustFlag;
	}
	public Timestamp getAdjustPlanDate() {
		return adjustPlanDate;
	}
	public void setAdjustPlanDate(Timestamp adjustPlanDate) {
		this.adjustPlanDate = adjustPlanDate;
	}
    
    
}
