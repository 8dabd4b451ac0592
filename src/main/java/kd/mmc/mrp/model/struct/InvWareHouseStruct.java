/*
 * Mutable, serializable bean for one warehouse entry: warehouse and location ids as strings, a
 * BigDecimal priority and a boolean flag. Fields start null or false, and no setter checks its
 * input.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 库存供应参数的一个仓库（仓位）明细：供应优先级和是否三品仓
 */
public class InvWareHouseStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	private String warehouseId;
	private String locationId;
	/**
	 * Null until set; nothing in this class compares or orders by it.
	 */
	private BigDecimal priority;
	private boolean wasteWH;

	public String getWarehouseId() {
		return warehouseId;
	}

	public void setWarehouseId(String warehouseId) {
		this.warehouseId = warehouseId;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public BigDecimal getPriority() {
		return priority;
	}

	public void setPriority(BigDecimal priority) {
		this.priority = priority;
	}

	public boolean isWasteWH() {
		return wasteWH;
	}

	public void setWasteWH(boolean wasteWH) {
		this.wasteWH = wasteWH;
	}
}
