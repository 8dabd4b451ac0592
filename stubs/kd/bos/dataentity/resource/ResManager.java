// Stand-in for the platform resource manager: returns the given text, formatted with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String project, Object... args) {
		return text == null || text.isEmpty() || args == null || args.length == 0 ? text : String.format(text, args);
	}
}
