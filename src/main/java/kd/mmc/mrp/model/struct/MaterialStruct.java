/*
 * Mutable, serializable bean with the same warehouse, location and priority fields as
 * InvWareHouseStruct, plus a BigDecimal ratio. Fields start null and every setter accepts any
 * value, null included.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 库存供应参数中指定物料的仓库、仓位、优先级和可用比例
 */
public class MaterialStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	private String warehouseId;
	private String locationId;
	private BigDecimal priority;
	/**
	 * The setter checks neither range nor scale.
	 */
	private BigDecimal ratio;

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

	public BigDecimal getRatio() {
		return ratio;
	}

	public void setRatio(BigDecimal ratio) {
		this.ratio = ratio;
	}
}
