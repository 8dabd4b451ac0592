// Stand-in for the platform app starter: started by the host when the app starts.
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
	void start();
}
