// Stand-in for the platform instance info: light-weight deploy (no redis) when the setting lightweightdeploy is true.
package kd.bos.instance;

public class Instance {
	public static boolean isLightWeightDeploy() {
		return Boolean.getBoolean("lightweightdeploy");
	}
}
