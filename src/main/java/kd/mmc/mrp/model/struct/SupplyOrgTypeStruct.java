/*
 * Serializable holder that pairs a Boolean default flag with a string-keyed map of OrgSupplyStruct
 * entries.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SupplyOrgTypeStruct implements Serializable{
	private static final long serialVersionUID = -21787747983955060L;
	/**
	 * Boxed, so it stays null until set.
	 */
	private Boolean isDefault;
    private Map<String,OrgSupplyStruct> map =new HashMap<String,OrgSupplyStruct>();
	
	public Boolean getIsDefault() {
		return isDefault;
	}
	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}
	/**
	 * Returns the live map, so callers edit it in place.
	 */
	public Map<String, OrgSupplyStruct> getMap() {
		return map;
	}
	public void setMap(Map<String, OrgSupplyStruct> map) {
		this.map = map;
	}
	
	
}
