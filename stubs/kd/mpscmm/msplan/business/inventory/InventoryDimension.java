// Stand-in for the dimension set of an inventory level plan: the base-data entities that key its entries
package kd.mpscmm.msplan.business.inventory;

import java.util.List;

public class InventoryDimension {
	private final List<String> entityNames;

	public InventoryDimension(List<String> entityNames) {
		this.entityNames = entityNames;
	}

	public List<String> getEntityNames() {
		return entityNames;
	}
}
