// Stand-in for the push result: per source bill reports, a message, and the target bills built (not yet saved)
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
	private final List<SourceBillReport> billReports = new ArrayList<>();
	private final List<DynamicObject> targets = new ArrayList<>();
	private String message;

	public List<SourceBillReport> getBillReports() {
		return billReports;
	}

	public List<DynamicObject> getTargets() {
		return targets;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
		return targets;
	}
}
