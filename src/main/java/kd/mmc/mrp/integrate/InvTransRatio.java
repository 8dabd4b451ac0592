/*
 * Mutable pair of BigDecimal values, dealTime and ratio, both null until set, with no validation
 * or arithmetic.
 */
package kd.mmc.mrp.integrate;

import java.math.BigDecimal;

public class InvTransRatio {
  private BigDecimal dealTime;
  private BigDecimal ratio;
  
  public BigDecimal getDealTime() {
    return dealTime;
  }
  public void setDealTime(BigDecimal dealTime) {
    this.dealTime = dealTime;
  }
  public BigDecimal getRatio() {
    return ratio;
  }
  public void setRatio(BigDecimal ratio) {
    this.ratio = ratio;
  }

}
