// Stand-in for the planning app's conversion helper: the conversion rules from a source entity to a target entity
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.List;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class BOTPHelper {
	public static List<ConvertRuleElement> getRules(String source, String target) {
		return ConvertMetaServiceHelper.loadRules(source, target);
	}
}
