// Stand-in for a conversion rule: its id and the field map (target field path <- source field path or 'constant')
package kd.bos.entity.botp;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConvertRuleElement {
	public String id;
	/** target path ("field" or "entry.field") -> source path ("field", "entry.field", "ref.field") or 'constant' */
	public Map<String, String> fields = new LinkedHashMap<>();

	public String getId() {
		return id;
	}
}
