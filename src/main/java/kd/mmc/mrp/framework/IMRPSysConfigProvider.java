/*
 * Loads system configuration and returns values by EnvCfgItem, typed by the caller.
 */
package kd.mmc.mrp.framework;

import kd.mmc.mrp.model.enums.EnvCfgItem;

public abstract interface IMRPSysConfigProvider {
	public abstract void load();

	public abstract <T> T getCfgValue(EnvCfgItem item);
}
