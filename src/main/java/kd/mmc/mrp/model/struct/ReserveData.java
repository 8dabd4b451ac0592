/*
 * Tracks hard and soft reserved quantities for a stock summary, along with the original amounts
 * reserved. init sets current and original values together. addReserveQty raises the current
 * value, and raises the original only for positive amounts. subReserveQty uses up hard reservation
 * before soft. The supply surplus, original total minus current total, is computed on first
 * request and cached, so it reflects the state at that moment.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 库存表汇总的预留数量
 */
public class ReserveData implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private BigDecimal reserveQty = BigDecimal.ZERO;// 硬预留数
	private BigDecimal weakReserveQty = BigDecimal.ZERO;// 软预留数
	// 原始的预留供给占用量
	private BigDecimal origReserveQty = BigDecimal.ZERO;// 硬预留原始量
	private BigDecimal origWeakReserveQty = BigDecimal.ZERO;// 软预留原始量
	/**
	 * Null means not yet computed; once set it is never recomputed, so later add or subtract calls
	 * do not change it.
	 */
	private BigDecimal supplySurplusQty = null;// 供给占用差异

	/**
	 * Overwrites both current and original values; passing null leaves later arithmetic to fail.
	 */
	public void init(BigDecimal reserveQty, BigDecimal weakReserveQty) {
		this.reserveQty = reserveQty;
		this.weakReserveQty = weakReserveQty;
		this.origReserveQty = reserveQty;
		this.origWeakReserveQty = weakReserveQty;
		
	}

	public BigDecimal getReserveQty() {
		return reserveQty;
	}

	public BigDecimal getWeakReserveQty() {
		return weakReserveQty;
	}

	public BigDecimal getAllQty() {
		return reserveQty.add(weakReserveQty);
	}
	
	public BigDecimal getOrigWeakReserveQty() {
		return origWeakReserveQty;
	}

	public BigDecimal getAllOrigQty() {
		return origReserveQty.add(origWeakReserveQty);
	}
	
	public BigDecimal getOrigReserveQty() {
		return origReserveQty;
	}

	/**
	 * 优先减少硬预留,如果硬预留减完，则减少软预留
	 */
	public BigDecimal subReserveQty(BigDecimal qty) {
		// Example: hard 5, soft 3, subtract 7 gives hard 0, soft 1 and returns 1; subtract 10 sets
		// both to zero but still returns the negative total -2.
		if (reserveQty.compareTo(qty) >= 0) {
			reserveQty = reserveQty.subtract(qty);
		} else {
			qty = qty.subtract(reserveQty);
			reserveQty = BigDecimal.ZERO;
			weakReserveQty = weakReserveQty.subtract(qty);
		}
		BigDecimal allQty = getAllQty();
		if (allQty.compareTo(BigDecimal.ZERO)<0){
			this.reserveQty=BigDecimal.ZERO;
			this.weakReserveQty=BigDecimal.ZERO;
		}
		return allQty;
	}

	public void addReserveQty(BigDecimal qty, boolean isWeak) {
		if (isWeak) {

			weakReserveQty = weakReserveQty.add(qty);
			// Negative amounts lower the current value but never the original, which keeps the
			// surplus from counting them.
			if (qty.compareTo(BigDecimal.ZERO ) > 0) {
				origWeakReserveQty = origWeakReserveQty.add(qty);
			}

		} else {
			reserveQty = reserveQty.add(qty);
			if (qty.compareTo(BigDecimal.ZERO ) > 0) {
				origReserveQty = origReserveQty.add(qty);

			}
		}
	}
	
	public void calculateSupplySurplusQty() {
		if (supplySurplusQty==null){
			supplySurplusQty=getAllOrigQty().subtract(getAllQty());
		}
	}
	
	public BigDecimal getSupplySurplusQty() {
		if (supplySurplusQty==null){
			calculateSupplySurplusQty();
		}
		return supplySurplusQty;
	}
}
