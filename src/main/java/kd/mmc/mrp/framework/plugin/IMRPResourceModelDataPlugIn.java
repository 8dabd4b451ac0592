/*
 * Plug-in contract: setup receives the environment, resolveDatas reads a JDBC ResultSet against a
 * DynamicObject, and tearDown ends the plug-in's use.
 */
package kd.mmc.mrp.framework.plugin;

import java.sql.ResultSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;

public interface IMRPResourceModelDataPlugIn {
	void setup(IMRPEnvProvider mainContext);

	void resolveDatas(ResultSet rst, DynamicObject srcData);

	void tearDown();
}
