/*
 * Plain mutable holder for four int settings named for advance and delay adjustment and for delay
 * and forward tolerance. All default to 0 and carry no validation, so any range check falls to the
 * callers.
 */
package kd.mmc.mrp.model.table;

public class AdjustParameter {
    private int  advanceAdjust;
    private int delayAdjust;
    private int  tolerOfDelay;
    private int tolerOfForward;
	public int getAdvanceAdjust() {
		return advanceAdjust;
	}
	public void setAdvanceAdjust(int advanceAdjust) {
		this.advanceAdjust = advanceAdjust;
	}
	public int getDelayAdjust() {
		return delayAdjust;
	}
	public void setDelayAdjust(int delayAdjust) {
		this.delayAdjust = delayAdjust;
	}
	public int getTolerOfDelay() {
		return tolerOfDelay;
	}
	public void setTolerOfDelay(int tolerOfDelay) {
		this.tolerOfDelay = tolerOfDelay;
	}
	public int getTolerOfForward() {
		return tolerOfForward;
	}
	public void setTolerOfForward(int tolerOfForward) {
		this.tolerOfForward = tolerOfForward;
	}
    
    
}
