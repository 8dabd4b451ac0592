/*
 * Supplies calculation plug-ins for an environment; the factory method always returns an empty
 * array and ignores its argument.
 */
package kd.mmc.mrp.framework.plugin;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public class MRPMPlugInFactory {
	public static IMRPCalculatePlugIn[] createCalculatePlugins(IMRPEnvProvider ctx) {
		return new IMRPCalculatePlugIn[0];
	}
}
