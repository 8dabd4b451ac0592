/*
 * Adds scheme and order model loading, a cycle, a QFilter setter and a scheme id.
 */
package kd.mmc.mrp.framework;

import kd.bos.orm.query.QFilter;

public abstract interface IPLSEnvProvider extends IMRPEnvProvider{
	
	public int getOrderModelData();
	public int initSchemeModel();
	
	public int getCycle();
	
	public void setFilter(QFilter qf);
	
	public long getPlsSchemeId();

}
