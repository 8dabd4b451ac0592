// Stand-in for the release plug-in interface: the change-bill field values (path -> value) for an adjust type
package kd.mpscmm.msplan.mservice.mrp.algoregister.api;

import java.util.Map;

public interface IDropDataCtrlService {
	Map<String, String> getChangeType(String changeType, String changeBill);
}
