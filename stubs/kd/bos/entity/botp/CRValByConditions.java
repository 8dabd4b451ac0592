// Stand-in for the conditional-value setting of a conversion field: the list of condition/formula items (read from JSON)
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CRValByConditions {
	private List<CRValByCondition> items = new ArrayList<>();

	public List<CRValByCondition> getItems() {
		return items;
	}

	public void setItems(List<CRValByCondition> items) {
		this.items = items;
	}
}
