// Stand-in for the platform configuration: a system property, else the environment variable of that name.
package kd.bos.util;

public class ConfigurationUtil {
	public static String getString(String key) {
		return System.getProperty(key, System.getenv(key));
	}
}
