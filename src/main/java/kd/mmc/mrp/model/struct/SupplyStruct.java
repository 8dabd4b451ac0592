/*
 * Serializable container for supply-side inputs: inventory summaries keyed by string, a list of
 * priority settings, per-key SupplyOrgTypeStruct entries, stock type and status sets, a stock
 * setup string and two numeric settings. Getters hand back the live collection rather than a copy,
 * so callers fill and read the same instance. Setters replace the whole reference.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.model.PrioritySettingDatas;

/**
 * 供给数据结构
 */
public class SupplyStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled through the getter; replacing it with setInvSupplys drops every entry added to the
	 * old map.
	 */
	private HashMap<String, InvSupplyStruct> invSupplys = new HashMap<String, InvSupplyStruct>(); // 根据物料 + 辅助属性ID
																									// , 库存情况 汇总

	private ArrayList<PrioritySettingDatas> requirePrioritys = new ArrayList<PrioritySettingDatas>();// 计划优先级
	/**
	 * Declared as Map, unlike the HashMap and ArrayList fields above, so the setter accepts any
	 * Map implementation.
	 */
	private Map<String,SupplyOrgTypeStruct> orgSupplys= new HashMap<String,SupplyOrgTypeStruct>();// 供给组织

	/**
	 * Starts empty rather than null, so callers can add without a null check unless a setter later
	 * passes null.
	 */
	private Set<String> stockTypes = new HashSet<>();
	private Set<String> stockStatus = new HashSet<>();
	/**
	 * Defaults to an empty string rather than null.
	 */
	private String stockSetUp = "";	
	/**
	 * Primitive int, so it reads 0 until set and can never be null.
	 */
	private int bodtime = 0;
	
	/**
	 * Boxed Long defaulting to 0; setPlanScope accepts null, after which the getter returns null.
	 */
	private Long planScope = 0L;

	public Long getPlanScope() {
		return planScope;
	}

	public void setPlanScope(Long planScope) {
		this.planScope = planScope;
	}

	/**
	 * @return the invSupplys
	 */
	public HashMap<String, InvSupplyStruct> getInvSupplys() {
		return invSupplys;
	}

	/**
	 * @param invSupplys the invSupplys to set
	 */
	public void setInvSupplys(HashMap<String, InvSupplyStruct> invSupplys) {
		this.invSupplys = invSupplys;
	}

	/**
	 * @return the requirePrioritys
	 */
	public ArrayList<PrioritySettingDatas> getRequirePrioritys() {
		return requirePrioritys;
	}

	/**
	 * @param requirePrioritys the requirePrioritys to set
	 */
	public void setRequirePrioritys(ArrayList<PrioritySettingDatas> requirePrioritys) {
		this.requirePrioritys = requirePrioritys;
	}

	/**
	 * @return the orgSupplys
	 */
	public Map<String,SupplyOrgTypeStruct> getOrgSupplys() {
		return orgSupplys;
	}

	/**
	 * @param orgSupplys the orgSupplys to set
	 */
	public void setOrgSupplys(Map<String,SupplyOrgTypeStruct> orgSupplys) {
		this.orgSupplys = orgSupplys;
	}

	public Set<String> getStockTypes() {
		return stockTypes;
	}

	public void setStockTypes(Set<String> stockTypes) {
		this.stockTypes = stockTypes;
	}

	public Set<String> getStockStatus() {
		return stockStatus;
	}

	public void setStockStatus(Set<String> stockStatus) {
		this.stockStatus = stockStatus;
	}

	public String getStockSetUp() {
		return stockSetUp;
	}

	public void setStockSetUp(String stockSetUp) {
		this.stockSetUp = stockSetUp;
	}

	public int getBodtime() {
		return bodtime;
	}
	
	public void setBodtime(int bodtime) {
		this.bodtime = bodtime;
	}

}
