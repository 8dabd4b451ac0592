// Stand-in for the platform service life cycle: what a started service offers its host.
package kd.bos.framework.lifecycle;

public interface Service {
	String getName();

	void start();

	void stop();

	boolean isStarted();
}
