/*
 * Carries the fields of a plan order that is being adjusted: id, current and old numbers,
 * exception number and message, quantity, adjust and supply dates, an adjust flag, and several
 * dimension values typed as Object. clone gives a separate holder, so setting a field on one copy
 * leaves the other copy's fields as they were.
 */
package kd.mmc.mrp.model.wrapper;

import java.math.BigDecimal;

public class SimplePlanOrder implements Cloneable {
	private String id;
	private String number;
	private String oldNumber;
	private String exceptionNumber;
	private String exceptionMsg;
	private BigDecimal qty;
	/**
	 * The dates and the flag are boxed types, and nothing here supplies a default, so each one
	 * stays null until it is set.
	 */
	private Long adjustDate;
	private Long supplyDate;
	private Integer adjustFlag;
	/**
	 * Dimension values are stored as Object, so whatever value the caller sets is returned as it
	 * is.
	 */
	private Object auxProperty;
	private Object productOrgUnit;
	private Object trackNumber;
	private Object project;
	private Object supplier;
	private Object planScope;

	public Object getSupplier() {
        return supplier;
    }

    public void setSupplier(Object supplier) {
        this.supplier = supplier;
    }

    public Object getPlanScope() {
        return planScope;
    }

    public void setPlanScope(Object planScope) {
        this.planScope = planScope;
    }

    public Object getAuxProperty() {
		return auxProperty;
	}

	public void setAuxProperty(Object auxProperty) {
		this.auxProperty = auxProperty;
	}

	public Object getProductOrgUnit() {
		return productOrgUnit;
	}

	public void setProductOrgUnit(Object productOrgUnit) {
		this.productOrgUnit = productOrgUnit;
	}

	public Object getTrackNumber() {
		return trackNumber;
	}

	public void setTrackNumber(Object trackNumber) {
		this.trackNumber = trackNumber;
	}

	public Object getProject() {
		return project;
	}

	public void setProject(Object project) {
		this.project = project;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getExceptionNumber() {
		return exceptionNumber;
	}

	public void setExceptionNumber(String exceptionNumber) {
		this.exceptionNumber = exceptionNumber;
	}

	public String getExceptionMsg() {
		return exceptionMsg;
	}

	public void setExceptionMsg(String exceptionMsg) {
		this.exceptionMsg = exceptionMsg;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public Long getAdjustDate() {
		return adjustDate;
	}

	public void setAdjustDate(Long adjustDate) {
		this.adjustDate = adjustDate;
	}

	public Integer getAdjustFlag() {
		return adjustFlag;
	}

	public void setAdjustFlag(Integer adjustFlag) {
		this.adjustFlag = adjustFlag;
	}

	public String getOldNumber() {
		return oldNumber;
	}

	public void setOldNumber(String oldNumber) {
		this.oldNumber = oldNumber;
	}

	public Long getSupplyDate() {
		return supplyDate;
	}

	public void setSupplyDate(Long supplyDate) {
		this.supplyDate = supplyDate;
	}

	@Override
	public SimplePlanOrder clone() {
		// The copy is built through the constructor rather than super.clone, so no
		// CloneNotSupportedException has to be handled.
		SimplePlanOrder ret = new SimplePlanOrder();
		// All fifteen fields are copied one by one, so a field added to the class must also be
		// copied here or clones will hold null for it. The copy is shallow: qty, the dates and the
		// Strings are immutable, but the Object fields are shared with the original.
		ret.id = id;
		ret.number = number;
		ret.oldNumber = oldNumber;
		ret.adjustDate = adjustDate;
		ret.adjustFlag = adjustFlag;
		ret.exceptionMsg = exceptionMsg;
		ret.exceptionNumber = exceptionNumber;
		ret.supplyDate = supplyDate;
		ret.auxProperty = auxProperty;
		ret.productOrgUnit = productOrgUnit;
		ret.trackNumber = trackNumber;
		ret.project = project;
		ret.qty = qty;
		ret.supplier = supplier;
		ret.planScope = planScope;

		return ret;
	}
}
