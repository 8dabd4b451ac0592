// Stand-in for the platform mutex factory: hands out the in-process data mutex.
package kd.bos.mutex;

public class MutexFactory {
	public static DataMutex createDataMutex() {
		return new DataMutex();
	}
}
