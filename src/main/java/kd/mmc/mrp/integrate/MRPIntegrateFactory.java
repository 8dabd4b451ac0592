/*
 * Creates the MRP environment for a run log by mapping its runtype to a provider class and calling
 * that class's public constructor whose only parameter is DynamicObject. It falls back to
 * KDCloudMRPEnv when the runtype is unmapped, no such constructor exists, or construction throws.
 */
package kd.mmc.mrp.integrate;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 
 * MRP 与外部云集成工厂类（用于创建不同大云的运行环境对象）
 * 
 */
public class MRPIntegrateFactory {
	
	/**
	 * Filled only in the static block; "H" and "I" both map to RESEnv.
	 */
	private static final Map<String, Class<? extends IMRPEnvProvider>> envProviders = new HashMap<>(4);
	
	private static final Log logger = LogFactory.getLog(MRPIntegrateFactory.class);
	
	static {
		envProviders.put("A", KDCloudMRPEnv.class);
		envProviders.put("H", RESEnv.class);
		envProviders.put("I", RESEnv.class);
		envProviders.put("P", PLSEnv.class);
		envProviders.put("B", KDCloudCPSEnv.class);
	}
	
	/**
	 * 创建MRP计算运行环境
	 */
	public static IMRPEnvProvider createMRPEnv(DynamicObject runlog) {
		return initEnv(runlog);
	}
	
	public static IMRPEnvProvider initEnv(DynamicObject runlog) {
		
		try {
			// 如果需要定制其他环境，请在上面集成表中添加实现的类的引用。
			// 实现类需要提供以runlog为唯一参数的公共构造方法，否则使用默认环境
			String runtype = runlog.getString("runtype");
			// A null or unmapped runtype selects KDCloudMRPEnv.
			Class<? extends IMRPEnvProvider> clazz = envProviders.getOrDefault(runtype, KDCloudMRPEnv.class);
			
			Constructor<?> [] constructors = clazz.getConstructors();
			Constructor<?> con = null;
			for(Constructor<?> constructor:constructors) {
				// The parameter type must be exactly DynamicObject; a constructor taking a subtype
				// or supertype is not chosen.
				if(constructor!=null && constructor.getParameterTypes().length==1&& constructor.getParameterTypes()[0]==DynamicObject.class) {
					con = constructor;
					break;
				}
			}
			if(con!=null) {
				return (IMRPEnvProvider) con.newInstance(runlog);
			}
			
		} catch (Exception e) {
			logger.error("initEnv error", e);
		}
		// Reached when no matching constructor was found or any step above threw.
		return new KDCloudMRPEnv(runlog);
	}

}
