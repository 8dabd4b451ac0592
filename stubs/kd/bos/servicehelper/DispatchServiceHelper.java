// Stand-in for the platform service dispatcher: finds the service class in the registry resources and calls the method by reflection.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import com.google.common.primitives.Primitives;

public class DispatchServiceHelper {
	private static Properties registry;

	/** All keys of the classpath resources META-INF/kd-registry.properties and META-INF/kd-registry-stubs.properties. */
	public static synchronized Properties getRegistry() {
		if (registry == null) {
			Properties props = new Properties();
			try {
				for (String name : new String[] { "META-INF/kd-registry.properties", "META-INF/kd-registry-stubs.properties" }) {
					Enumeration<URL> urls = DispatchServiceHelper.class.getClassLoader().getResources(name);
					while (urls.hasMoreElements()) {
						try (InputStream in = urls.nextElement().openStream()) {
							props.load(in);
						}
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			registry = props;
		}
		return registry;
	}

	/** Calls the public method of that name and argument count on a new instance of the class registered as service.cloud.app.service. */
	public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
		String key = "service." + cloud + '.' + app + '.' + service;
		String className = getRegistry().getProperty(key);
		if (className == null) {
			throw new IllegalStateException("no service registered as " + key);
		}
		try {
			Class<?> cls = Class.forName(className.trim());
			for (Method m : cls.getMethods()) {
				if (m.getName().equals(method) && fits(m.getParameterTypes(), args)) {
					return m.invoke(cls.getDeclaredConstructor().newInstance(), args);
				}
			}
			throw new IllegalStateException("no method " + method + " with " + args.length + " arguments in " + className);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null ? types[i].isPrimitive() : !Primitives.wrap(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
