/*
 * Lifecycle contract for calculation plug-ins: setup with the environment, then execute, then
 * tearDown.
 */
package kd.mmc.mrp.framework.plugin;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public interface IMRPCalculatePlugIn {
	void setup(IMRPEnvProvider ctx);

	void execute();

	void tearDown();
}
