// Stand-in for the platform log factory: one java.util.logging logger per class name.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> cls) {
		return new Log(cls.getName());
	}
}
