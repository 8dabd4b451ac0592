// Stand-in for the platform app parameters: the settings appparam.<appId>.<name> of the parameter's app, by name.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
	public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
		String prefix = "appparam." + param.getAppId() + '.';
		Map<String, Object> values = new HashMap<>();
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				values.put(key.substring(prefix.length()), System.getProperty(key));
			}
		}
		return values;
	}
}
