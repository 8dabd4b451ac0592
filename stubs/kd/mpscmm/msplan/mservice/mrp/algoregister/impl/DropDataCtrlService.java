// Stand-in for the planning app's release plug-in of adjust suggestions: the change-bill values of an adjust type (0 closes the line, others change it)
package kd.mpscmm.msplan.mservice.mrp.algoregister.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.mpscmm.msplan.mservice.mrp.algoregister.api.IDropDataCtrlService;

public class DropDataCtrlService implements IDropDataCtrlService {
	@Override
	public Map<String, String> getChangeType(String changeType, String changeBill) {
		boolean close = "0".equals(changeType);
		Map<String, String> values = new HashMap<>();
		values.put("changetype", close ? "close" : "change");
		for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(changeBill).getProperties()) {
			if (p instanceof EntryProp) {
				values.put(p.getName() + ".rowclosestatus", close ? "B" : "A");
			}
		}
		return values;
	}
}
