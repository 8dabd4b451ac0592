/*
 * Reads MRP run settings from mrp_runconfig into a map keyed by EnvCfgItem. It parses each
 * matching row's param text by the item's value type. When there are no rows with a number, every
 * item is given its default. getCfgValue returns the stored value, or the item default when the
 * stored value is null or the item was never loaded.
 */
package kd.mmc.mrp.integrate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPSysConfigProvider;
import kd.mmc.mrp.model.enums.ConfigItemDataType;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * 
 * 金蝶云星空 系统配置信息获取、缓存
 * 
 */
public class KDCloudSysConfigProvider implements IMRPSysConfigProvider {

	private HashMap<EnvCfgItem, Object> sysConfig = new HashMap<>();

	public KDCloudSysConfigProvider() {
	}

	@Override
	public void load() {

		// With no numbered config rows, the defaults are loaded and the method returns early.
		if (!QueryServiceHelper.exists("mrp_runconfig", new QFilter[] {new QFilter("number", "is not null", "")})) {

			EnvCfgItem [] env = EnvCfgItem.values();

			for (int i = 0; i < env.length; i ++) {
				this.sysConfig.put(env[i], env[i].getDefaultValue());
			}

			return;
		}

		EnvCfgItem [] env = EnvCfgItem.values();
		// Enum names are collected so that rows with unknown numbers are skipped, since valueOf
		// would throw IllegalArgumentException for them.
		Set<String> set = new HashSet<>(env.length);
		for (int i = 0; i < env.length; i ++) {
			set.add(env[i].name());
		}

		DynamicObjectCollection col = QueryServiceHelper.query("mrp_runconfig", "id,number,name,paramtype,param", new QFilter[]{new QFilter("number", "is not null", "")});

		for(int i = 0; i < col.size(); i++) {
			DynamicObject obj = (DynamicObject)col.get(i);
			if (set.contains(obj.getString("number"))) {
				EnvCfgItem item = EnvCfgItem.valueOf(obj.getString("number"));
				Object val;
				if(item.getValueType() == ConfigItemDataType.VT_INT) {
					// A non-numeric param throws NumberFormatException here and stops the load;
					// Boolean.valueOf below yields false for any text other than "true" in any
					// case.
					val = Integer.valueOf(obj.getString("param"));
				} else if(item.getValueType() == ConfigItemDataType.VT_LONG) {
					val = Long.valueOf(obj.getString("param"));
				} else if(item.getValueType() == ConfigItemDataType.VT_STRING) {
					val = obj.getString("param");
				} else if(item.getValueType() == ConfigItemDataType.VT_BOOLEAN) {
					val = Boolean.valueOf(obj.getString("param"));
				} else {
					// A value type without a reader here stores null, which getCfgValue turns
					// into the item default.
					val = null;
				}
				this.sysConfig.put(item, val);
			}
		}
	}

	@Override
	public <T> T getCfgValue(EnvCfgItem item) {

		if(this.sysConfig != null && this.sysConfig.containsKey(item)) {
			// The cast is unchecked, so a caller that asks for the wrong type fails at its own
			// assignment.
			return (T) (this.sysConfig.get(item) == null ? item.getDefaultValue() : this.sysConfig.get(item));
		}
		return (T) item.getDefaultValue();
	}
}
